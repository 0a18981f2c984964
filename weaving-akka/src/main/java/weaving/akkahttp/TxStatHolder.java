package weaving.akkahttp;

import valvadex.agent.api.trace.TxStat;

/**
 * Passes a TxStat between woven methods on the same thread; asyncHandler$1 clears it when the route
 * returns, so no stat is left there for another request.
 */
public class TxStatHolder {

	public static ThreadLocal<TxStat> holder = new ThreadLocal<TxStat>();
	
	public static TxStat get(){
		return holder.get();
	}
	/**
	 * Clearing ensures only the first caller ends the transaction.
	 */
	public static TxStat getAndClear(){
		TxStat stat = holder.get();
		holder.set(null);
		return stat;
	}
	public static void set(TxStat stat) {
		holder.set(stat);
	}
}
