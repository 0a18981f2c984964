package example;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.http.javadsl.ConnectHttp;
import akka.http.javadsl.Http;
import akka.http.javadsl.server.AllDirectives;
import akka.http.javadsl.server.Route;
import akka.stream.ActorMaterializer;
import akka.testkit.CallingThreadDispatcher;

/**
 * An example Akka HTTP application to run the agent in: GET /hello tells the Greeter actor, which
 * runs on the calling thread, one message and answers. Usage: AkkaExample [port] (default 8080).
 */
public class AkkaExample extends AllDirectives {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ActorSystem system = ActorSystem.create("example");
		ActorMaterializer mat = ActorMaterializer.create(system);
		// The greeter handles each message on the thread that tells it, inside the route's transaction.
		ActorRef greeter = system.actorOf(Props.create(Greeter.class).withDispatcher(CallingThreadDispatcher.Id()),
				"greeter");
		Route route = new AkkaExample().route(greeter);
		// get() blocks until the bind completes, so the start line prints only once the port is
		// bound; a failed bind throws here as an ExecutionException.
		Http.get(system).bindAndHandle(route.flow(system, mat), ConnectHttp.toHost("127.0.0.1", port), mat)
				.toCompletableFuture().get();
		// Each agent property prints as null when it was not set.
		System.out.println("akka example started on port " + port + " valvadex.akka.http="
				+ System.getProperty("valvadex.akka.http") + " valvadex.port=" + System.getProperty("valvadex.port"));
	}

	Route route(ActorRef greeter) {
		return path("hello", () -> get(() -> {
			// No sender, so the greeter cannot reply; the answer below never waits for it.
			greeter.tell("hello", ActorRef.noSender());
			return complete("hello");
		}));
	}

	/**
	 * Handles only String messages; any other type goes unhandled.
	 */
	public static class Greeter extends AbstractActor {
		public Receive createReceive() {
			return receiveBuilder().match(String.class, s -> System.out.println("greeter got " + s)).build();
		}
	}
}
