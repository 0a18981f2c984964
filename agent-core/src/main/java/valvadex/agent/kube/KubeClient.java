package valvadex.agent.kube;

import java.net.URLEncoder;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.util.HttpClientUtil;
import valvadex.org.json.JSONObject;
import valvadex.util.ThreadUtil;

/**
 * Polls the master agent of the cluster for this container's CPU use. Request, once per
 * counter interval:
 * GET http://{master_agent_host}:{master_agent_port}/container?pod={POD_NAME}&container={container_id}
 * answered by a JSON object {"cpu": container CPU use in percent of its limit}.
 */
public class KubeClient extends Thread {
	/**
	 * Created and started on the first getInstance call; never replaced afterwards.
	 */
	private static KubeClient instance;

	public static synchronized KubeClient getInstance() {
		if (instance == null) {
			instance = new KubeClient();
			instance.setName("ValvaDex-KubeClient");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public volatile float cpu;
	/**
	 * Time of the last successful answer; 0 until the master agent has answered once.
	 */
	public volatile long last_update;

	private Configure conf = Configure.getInstance();

	public void run() {
		while (true) {
			// Sleeps before polling, so the first value arrives one counter interval after start.
			// While VALVADEX_MICRO_ENABLED is off, it keeps sleeping without polling.
			ThreadUtil.sleep(conf._counter_interval);
			if (conf.VALVADEX_MICRO_ENABLED == false)
				continue;
			try {
				process();
			} catch (Throwable t) {
				// Any failure is logged and the loop goes on. This includes a body without a "cpu"
				// key. cpu and last_update then keep their previous values.
				Logger.println("KubeClient", 60, "master agent " + conf.master_agent_host + ":"
						+ conf.master_agent_port + " " + t);
			}
		}
	}

	private void process() throws Exception {
		// The container id is loaded again on every poll, not cached here.
		KubeUtil.loadContainerId();
		String url = "http://" + conf.master_agent_host + ":" + conf.master_agent_port + "/container?pod="
				+ enc(Configure.POD_NAME) + "&container=" + enc(KubeUtil.container_id);
		String body = HttpClientUtil.read(url, conf.tcp_connection_timeout);
		// No answer leaves cpu and last_update unchanged.
		if (body == null) {
			Logger.println("KubeClient", 60, "no answer from " + url);
			return;
		}
		cpu = (float) new JSONObject(body).getDouble("cpu");
		last_update = System.currentTimeMillis();
	}

	/**
	 * A null value is sent as an empty parameter.
	 */
	private static String enc(String s) throws Exception {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}
}
