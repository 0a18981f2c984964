/*
 * Carries the trace context captured at construction into run() on whatever thread executes it,
 * timing the original body, reached through OriginMethod.call(), as a span named hystrix.
 */
package rx.internal.schedulers;

import rx.functions.Action0;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public class ScheduledAction {

    /**
     * Read on the creating thread; when null, run() does no tracing.
     */
    TraceContext ctx = TraceContextManager.getLocalContext();

    public ScheduledAction(Action0 action) {
    }

    static int _m_hash;

    public void run() {
        Object _stat_ = null;
        if (ctx != null) {
            ctx.thread = Thread.currentThread();
            TraceContextManager.attach(ctx);
            if (_m_hash == 0)
                _m_hash = TxMethod.addMethodName("hystrix");
            _stat_ = TxMethod.start(_m_hash, "hystrix");
        }
        try {
            OriginMethod.call();
        } finally {
            // End and detach run only when start ran after attach, and they still run if the
            // original body throws.
            if (_stat_ != null) {
                TxMethod.end(_stat_, null);
                TraceContextManager.detach();
            }
        }
    }
}
