package example;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * /spring/fail throws; its exception handler answers, so the request itself ends normally.
 */
@RestController
public class FailController {

	@GetMapping("/fail")
	public String fail() {
		// Caught by handle below, so the client gets status 200 with the message instead of an
		// error.
		throw new IllegalStateException("spring controller failed");
	}

	@ExceptionHandler(IllegalStateException.class)
	public String handle(IllegalStateException e) {
		return "handled: " + e.getMessage();
	}
}
