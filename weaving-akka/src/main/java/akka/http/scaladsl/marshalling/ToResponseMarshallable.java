/*
 * Wraps the response marshaller so that an HTTP transaction parked in TxStatHolder ends once the
 * response is built, with its status code recorded. Without a parked stat, the original marshaller
 * is returned unchanged.
 */
package akka.http.scaladsl.marshalling;

import akka.http.scaladsl.model.HttpResponse;

import scala.runtime.AbstractFunction1;

import weaving.akkahttp.ResponseWrapper;
import weaving.akkahttp.TxStatHolder;

import valvadex.agent.api.trace.TxStat;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving(match = "interface")

public abstract class ToResponseMarshallable {
	
	public Marshaller<Object, HttpResponse> marshaller(){
		// getAndClear takes the stat, so the route handler finds it gone and adds no completion
		// handler.
		TxStat stat = TxStatHolder.getAndClear();
		Marshaller<Object, HttpResponse> marshaller= (Marshaller<Object, HttpResponse>)OriginMethod.call();
		if(stat==null){
			return marshaller;
		}
		return marshaller.map(new TxPostHandler(stat));
	}

	static class TxPostHandler extends AbstractFunction1<HttpResponse, HttpResponse> {

		private TxStat stat;
		TxPostHandler(TxStat stat) {
			this.stat= stat;
		}
		/**
		 * Copies the status into the stat's ResponseWrapper, ends the transaction, then returns
		 * the response untouched.
		 */
		public HttpResponse apply(HttpResponse response) {
			((ResponseWrapper) stat.response).status = response.status().intValue();
			TxTrace.endHttpTx(stat, null);
			return response;
		}
	}
}
