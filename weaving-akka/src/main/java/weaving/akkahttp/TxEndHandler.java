package weaving.akkahttp;

import akka.http.scaladsl.model.HttpResponse;

import scala.runtime.AbstractFunction1;
import scala.util.Try;

import valvadex.agent.api.trace.TxStat;
import valvadex.agent.api.trace.TxTrace;

/**
 * Ends the transaction of a route that completes later, when its response future completes.
 */
public class TxEndHandler extends AbstractFunction1<Try<HttpResponse>, Object> {

	private TxStat stat;

	public TxEndHandler(TxStat stat) {
		this.stat = stat;
	}

	/**
	 * A failed future leaves the status unset and passes its exception to endHttpTx; the result is
	 * always null.
	 */
	public Object apply(Try<HttpResponse> t) {
		if (t.isSuccess())
			((ResponseWrapper) stat.response).status = t.get().status().intValue();
		TxTrace.endHttpTx(stat, t.isSuccess() ? null : t.failed().get());
		return null;
	}
}
