package valvadex.jobs;

import java.util.regex.Pattern;

import org.junit.Test;

import valvadex.util.DateUtil;

public class ServerRequestTest extends JobSupport {

	/** The collector asks for the configuration text, the log files and one log file; each is answered. */
	@Test
	public void answersCollectorRequests() throws Exception {
		// Today's log file. The requests are queued before the agent connects and answered with
		// ids 1 to 3 in this order.
		String log = "valvadex-" + DateUtil.yyyymmdd() + ".log";
		startCollector("conf_text", "log_files", "log_read file=" + log);
		home("counter_enabled=true");
		example(freePort());
		await("ParamPack .* id=1 data=\\{cmd=conf_text, text=valvadex.server.host=127.0.0.1", 60000);
		// The conf text is printed over several lines. This one is already there, so 1 s is
		// enough.
		await("^counter_enabled=true", 1000);
		await("ParamPack .* id=2 data=\\{cmd=log_files, files=\\{" + Pattern.quote(log) + "=[1-9]", 10000);
		await("ParamPack .* id=3 data=\\{cmd=log_read, text=", 10000);
		await("\\[TCP\\] connected to 127.0.0.1:" + collector.getLocalPort(), 10000);
	}
}
