/*
 * Bundles a TraceContext with its Request and Response; the one-argument constructor leaves both
 * null.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

public class TxStat {

    public TraceContext ctx;
    public Request request;
    public Response response;

    public TxStat(TraceContext ctx, Request req, Response res) {
        this.ctx = ctx;
        this.request = req;
        this.response = res;
    }

    public TxStat(TraceContext ctx) {
        this.ctx = ctx;
    }

}
