/*
 * Runs one ITask handler and sends any pack it produced, tagged with agent identity. It also holds
 * the scheduling state that TaskExecutorThread reads and updates. Handler failures are counted and
 * logged, and running is cleared at the end so the task can be submitted again.
 */
package valvadex.weaving.v1.work;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.IPUtil;
import valvadex.util.StopWatch;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.weaving.v1.ITask;
import valvadex.weaving.v1.TaskResult;

/**
 * One scheduled task; scheduling fields are written by the executor thread, running is set by it
 * on submitting and cleared by the pool thread.
 */
public class TaskWrap implements Runnable {
	public long _start_time_;
	public long _next_time_;
	public long _interval_;
	public boolean exactTime;
	public boolean running;

	public String category;

	public ITask handler;
	public int error;
	public boolean debug_enabled;

	@Override
	public void run() {
		try {
			StopWatch sw = new StopWatch();
			TaskResult m = new TaskResult();
			handler.process(m);
			if (debug_enabled) {
				Logger.println("API-TASK",
						"name=" + category + " executed size=" + m.pack.size() + " " + sw.getTime() + "ms");
			}
			// Empty results are not sent; tags and time are set only on a pack that goes out.
			if (m.pack.size() > 0) {
				setTagAgentInfo(m.pack);
				DataPackSender.sendOneWay(m.pack, m.fastflush);
			}
		} catch (Throwable t) {
			// Only the first five failures are logged, each numbered; later ones are dropped
			// silently.
			if (error < 5) {
				error++;
				String msg = "<" + error + "> " + ThreadUtil.getStackTrace(t);
				log(msg);
			}
		} finally {
			synchronized (this) {
				running = false;
			}
		}

	}

	protected void log(String msg) {
		Logger.println("API-TASK", msg);
	}

	private void setTagAgentInfo(TagCountPack p) {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		// The pack time is _next_time_ as the executor thread set it when it submitted this task.
		p.time = _next_time_;
		p.category = category;
		p.putTag("oname", secu.ONAME);

		if (StringUtil.isNotEmpty(conf.ONODE_NAME)) {
			p.putTag("onodeName", conf.ONODE_NAME);
		}
		if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
			p.putTag("okindName", conf.OKIND_NAME);
		}

		String ip = IPUtil.toString(SecurityMaster.getInstance().IP);
		p.putTag("ip", ip);
		p.putTag("hostname", SysJMX.getHostName());
		p.putTag("pid", SysJMX.getProcessPID());

	}

	/**
	 * How many ms the current time is past _next_time_, or 0 if that time is not yet reached.
	 */
	public long delayedTime() {
		long now = System.currentTimeMillis();
		if (now > this._next_time_) {
			return now - _next_time_;
		}
		return 0;
	}
}
