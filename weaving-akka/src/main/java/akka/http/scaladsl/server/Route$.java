package akka.http.scaladsl.server;

import akka.dispatch.ExecutionContexts;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.http.scaladsl.settings.ParserSettings;
import akka.http.scaladsl.settings.RoutingSettings;
import akka.stream.Materializer;

import scala.Function1;
import scala.concurrent.ExecutionContextExecutor;
import scala.concurrent.Future;

import weaving.akkahttp.RequestWrapper;
import weaving.akkahttp.ResponseWrapper;
import weaving.akkahttp.TxEndHandler;
import weaving.akkahttp.TxStatHolder;

import valvadex.agent.api.trace.TxStat;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

// Method names match the Scala-generated lambda bodies of Route.asyncHandler
@Weaving
public class Route$ {

	 /**
	  * Claims the stat left by asyncHandler$1 on this thread and ends it even when the original
	  * call throws; stat is null when the marshaller took it or the route completes later.
	  */
	 static public final HttpResponse $anonfun$asyncHandler$2(RouteResult result){
		TxStat stat = TxStatHolder.getAndClear();
		try{
			HttpResponse res = (HttpResponse) OriginMethod.call();
			if(stat!=null)
				((ResponseWrapper) stat.response).status = res.status().intValue();
			return res;
		}finally{
			TxTrace.endHttpTx(stat, null);
		}
	}
	
	 /**
	  * Starts the HTTP transaction and parks its stat in a thread-local, where the response side
	  * picks it up with getAndClear while the route runs on this thread; a stat left there when the
	  * route returns is ended when its future completes.
	  */
	 static public final Future $anonfun$asyncHandler$1(RoutingSettings setting, Materializer mater, 
			 RoutingLog log, ExecutionContextExecutor exe, ParserSettings par, Function1 f, HttpRequest req) {
		 
		 RequestWrapper reqWrapper = new RequestWrapper(req);
		 ResponseWrapper resWrapper = new ResponseWrapper();
		 TxStat stat = TxTrace.startHttpTx(reqWrapper, resWrapper);
		 TxStatHolder.set(stat);
		 Future res = (Future) OriginMethod.call();
		 // Still there, the stat was not taken on this thread: the route completes later.
		 if (stat != null && TxStatHolder.getAndClear() == stat)
			 res.onComplete(new TxEndHandler(stat), ExecutionContexts.global());
		return res;
		
	}
	
	 /**
	  * Same as the overload above with the parameters in another order; both signatures are woven
	  * so either parameter layout of the lambda is matched.
	  */
	 static public final Future $anonfun$asyncHandler$1( Function1 f, RoutingLog log, RoutingSettings setting,
			 ParserSettings par, ExecutionContextExecutor exe, Materializer mater, HttpRequest req) {
		 
		 RequestWrapper reqWrapper = new RequestWrapper(req);
		 ResponseWrapper resWrapper = new ResponseWrapper();
		 TxStat stat = TxTrace.startHttpTx(reqWrapper, resWrapper);
		 TxStatHolder.set(stat);
		 Future res = (Future) OriginMethod.call();
		 // Still there, the stat was not taken on this thread: the route completes later.
		 if (stat != null && TxStatHolder.getAndClear() == stat)
			 res.onComplete(new TxEndHandler(stat), ExecutionContexts.global());
		return res;
		
	 }

	
}
