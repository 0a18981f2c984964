/*
 * Woven into the actor cell so that each send, while a trace is active, records a profile step
 * naming sender, receiver and message class. Each message handled on an untraced thread runs
 * inside its own transaction named after the actor class.
 */
package akka.actor;

import akka.dispatch.Envelope;

import weaving.akkahttp.AkkaActorUtil;

import valvadex.TRACE;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class ActorCell {
	
	private Props props;

	public void sendMessage(Envelope env) {
		// Any tracing error is swallowed so that the original send below still runs.
		try {

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				// Props may be null, and the label then reads like "a->none (java.lang.String)".
				String receiver = props == null ? "none" : props.actorClass().getName();
				String messageClassName = env.message().getClass().getName();
				// Heartbeat messages and logger receivers add no profile step.
				if (!AkkaActorUtil.isHeartBeatMessage(messageClassName) && !AkkaActorUtil.isLogger(receiver)) {
					String sender = AkkaActorUtil.getActorName(env.sender());
					TRACE.profile("sendMessage", sender + "->" + receiver + " (" + messageClassName + ")", 0, 0);
				}
			}
		} catch (Throwable t) {
		}

		OriginMethod.call();

	}

	public abstract Actor actor();

	/**
	 * Starts a new transaction only when no trace is active; when one is already present, ctx
	 * stays null and the outer transaction is left to whoever started it.
	 */
	public final void invoke(Envelope env) {
		TraceContext ctx = null;
		try {

			if (TraceContextManager.getLocalContext() == null) {
				String actor = actor() == null ? null : actor().getClass().getName();
				String messageClassName = env.message().getClass().getName();
				if (actor != null && !AkkaActorUtil.isHeartBeatMessage(messageClassName) && !AkkaActorUtil.isLogger(actor)) {

					ctx = TxTrace.startTx(actor);
					TRACE.profile(ctx, "message", messageClassName, 0, 0);

				}
			}
		} catch (Throwable t) {
		}

		try {
			OriginMethod.call();
		} finally {
			// ctx is null when no transaction was started here; ending it in finally closes a
			// started one even if the original call throws.
			TxTrace.endTx(ctx, null);
		}
	}

	

}
