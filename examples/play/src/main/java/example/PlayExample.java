package example;

import play.mvc.Result;
import play.mvc.Results;
import play.routing.RoutingDsl;
import play.server.Server;

/**
 * An example Play 2.4 application to run the agent in, started from its own main: GET /hello
 * answers, GET /boom throws. Usage: PlayExample [port] (default 9000).
 */
public class PlayExample {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		// Only GET /hello and GET /boom are routed.
		Server.forRouter(new RoutingDsl()
				.GET("/hello").routeTo(PlayExample::hello)
				.GET("/boom").routeTo(PlayExample::boom)
				.build(), port);
		System.out.println("play example started on port " + port);
	}

	public static Result hello() {
		return Results.ok("hello");
	}

	/**
	 * Throws on every call, so each GET /boom ends in an error.
	 */
	public static Result boom() {
		throw new IllegalStateException("boom");
	}
}
