/*
 * Runs one daemon thread that, once per configured interval, fills a TagCountPack with application
 * performance figures and sends it. getInstance creates and starts the thread on its first call
 * only. Each round adds tags first, then throughput, whose result decides whether the remaining
 * figures are added and the pack is sent.
 */
package valvadex.agent.fastperf;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.ThreadUtil;

public class FastPerfMain extends Thread {

	private static FastPerfMain instance = null;
	public static synchronized  FastPerfMain getInstance(){
		if (instance == null) {
			instance = new FastPerfMain();
			instance.setDaemon(true);
			instance.setName("FastPerfMain");
			instance.start();
		}
		return instance;
	}
	boolean bRun = true;

	public void run() {
		while (bRun) {
			// While disabled, throughput state is reset so the first enabled round only opens a
			// new bucket; the flag is checked again after 10 s.
			if(ConfFastPerf.fast_perf_enabled==false){
				MxService.clear();
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfFastPerf.fast_perf_interval);
			try {
				process();
			} catch (Throwable t) {
				Logger.println("FastMon",10,t);
			}
		}
	}

	private void process() {
		TagCountPack p = new TagCountPack();
		p.category = "app_fast_perf";
		// Truncated to whole seconds, so 12345 ms becomes 12000.
		p.time = System.currentTimeMillis()/1000*1000;

		TagProc.info(p);
		boolean ok = MxService.throughput(p);
		if(ok){
			MxActiveTx.active_tx(p);
			MxHeap.heap(p);

			if(ConfFastPerf.fast_perf_gc_enabled)
				MxGC.gcinfo(p);

			MxProcCpu.proc_cpu(p);
			if(ConfFastPerf.fast_perf_os_enabled)
				MxOS.process(p);
			DataPackSender.send(p);
		}
		if(ConfFastPerf.debug_fast_perf_enabled)
			Logger.println("FastPerf",p + " ok=" + ok);
	}

}
