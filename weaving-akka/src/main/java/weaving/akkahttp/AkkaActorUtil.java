/*
 * Name tests that let the woven actor code skip remote heartbeat messages and logger actors, and
 * turn a sender reference into a short label.
 */
package weaving.akkahttp;

import akka.actor.ActorRef;

public class AkkaActorUtil {
	
	private static final String REMOTE_WATCHER ="akka.remote.RemoteActorRefProvider$RemotingTerminator";
	private static final String TEMP_ACTOR ="temp";
	private static final String HEARTBEAT ="akka.remote.RemoteWatcher$Heartbeat$";
	private static final String HEARTBEAT_TICK="akka.remote.RemoteWatcher$HeartbeatTick$" ; 
	private static final String UNREACH_TICK="akka.remote.RemoteWatcher$ReapUnreachableTick$";

	
	private static final String DEFAULT_LOGNAME ="akka.event.Logging";
	private static final String SLF4J_LOGNAME ="akka.event.slf4j.Slf4jLogger";

	
	/**
	 * Exact match on class names; the trailing $ marks a Scala object's class.
	 */
	public static boolean isHeartBeatMessage(String name ) {
		if ( 
				HEARTBEAT.equals(name)
				||HEARTBEAT_TICK.equals(name)
				|| UNREACH_TICK.equals(name)
				)
			return true;
		return false;
	}

	public static boolean isRemoteWatcher(String name) {
		return REMOTE_WATCHER.equals(name);
	}
	/**
	 * Prefix match, so "akka.event.Logging$DefaultLogger" counts too; receiver must be non-null.
	 */
	public static boolean isLogger(String receiver) {
		if(receiver.startsWith(DEFAULT_LOGNAME))
			return true;
		if(receiver.startsWith(SLF4J_LOGNAME))
			return true;
		return false;
	}
	
	
	public static boolean isTempActor(ActorRef actorRef ) {
		return actorRef.path().parent().name().equals(TEMP_ACTOR);
	}
	/**
	 * A null reference or path gives "". Actors whose parent is named "temp" collapse to "temp",
	 * and any other actor gives its own path name.
	 */
	public static String getActorName(ActorRef actorRef) {
		if(actorRef == null  || actorRef.path() == null)
			return  "";
		if(isTempActor(actorRef)) 
			return TEMP_ACTOR;
		return actorRef.path().name();
	}
}
