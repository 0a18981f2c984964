/*
 * Runs as a standalone process that acts as two agents named agent1 and agent2 and sends them
 * made-up counter packs. It first sets valvadex.home from the jar location if that property is
 * unset, waits for configuration init, allows TCP sessions, prints the logo and seeds the key
 * generator. It then waits for the TCP connection and loops forever. Each pass aligns to an
 * interval boundary, registers both names as text, and sends one CounterPack1 per agent one second
 * apart.
 */
package valvadex.agent.setup;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.logo.Logo;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TestTwoAgent {
	public static void main(String[] args) {
		
		if (System.getProperty("valvadex.home") == null) {
			String home = JarUtil.getJarLocation(TestTwoAgent.class);

			System.setProperty("valvadex.home", home);
		}
		
		Configure conf = Configure.getInstance();
		Configure.getInstance().waitForInit();
		Configure.TCP_SESSION_ALLOWED = true;
		SecurityMaster.getInstance();
		System.setProperty("valvadex.name", "NET-PING-{pid}");

		String oname1 = "agent1";
		// The object id is the hash of the name, so the same name gives the same id on every run.
		int oid1 = HashUtil.hash(oname1);

		String oname2 = "agent2";
		int oid2 = HashUtil.hash(oname2);
		
		Logo.print();
		// 로고/버전정보 출력
		long seed = DateUtil.currentTime();
		// Putting the pid in the upper 32 bits keeps seeds apart for processes started in the same
		// millisecond.
		seed = seed ^ ((long) SysJMX.getProcessPID() << 32);
		KeyGen.setSeed(seed);

		TcpRequestMgr.getInstance();
		// TCP/IP를 초기화
		TcpSession.getInstance().waitForConnection();

		SecurityMaster secuMaster = SecurityMaster.getInstance();

		// The interval has a floor of 5000 ms: 3000 becomes 5000, while 10000 stays 10000.
		int sleepMs = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;

		for(;;){
			
			// Integer division gives whole seconds, e.g. 7500 ms becomes 7; the floor above keeps
			// this at least 5, so sleepx never divides by zero.
			sleepx(sleepMs / 1000);
			//Text
			DataTextAgent.getInstance().add((byte)0x0d,oid1,oname1);
			DataTextAgent.getInstance().add((byte)0x0d,oid2,oname2);
			//Data
			CounterPack1 pw = new CounterPack1();
			pw.pcode = secuMaster.PCODE;
			pw.oid = oid1;
			pw.time = System.currentTimeMillis();
			pw.duration = 5;
			pw.active_tx_slice = new short[] { 10, 10, 10 };
			pw.tps = 10;
			pw.resp_time = 100;
			pw.cpu = 50;
			DataPackSender.sendTest(pw);
			System.out.println(DateUtil.timestamp(pw.time)+" send data tps="+pw.tps+" oid="+pw.oid);
			
			ThreadUtil.sleep(1000); 
			pw = new CounterPack1();
			pw.pcode = secuMaster.PCODE;
			pw.oid = oid2;
			pw.time = System.currentTimeMillis();
			pw.duration = 5;
			pw.active_tx_slice = new short[] { 5, 5, 5 };
			pw.tps = 15;
			pw.resp_time = 100;
			// Only the second agent's cpu is scaled by the configured correction factor.
			pw.cpu = 30*ConfSysMon.correction_factor_cpu;
			DataPackSender.sendTest(pw);
			System.out.println(DateUtil.timestamp(pw.time)+" send data tps="+pw.tps+" oid="+pw.oid);
			

		}
		
	}
	// 최소 1초 쉰 뒤 sec 초 단위 경계까지 대기한다.
	private static void sleepx(int sec){
		// This fixed sleep guarantees at least one second between passes even if the boundary is
		// already reached.
		ThreadUtil.sleep(1000);
		for(;;){
			long now = DateUtil.currentTime()/1000L;
			// The test is true when epoch seconds are a multiple of sec, e.g. with sec 5 it
			// returns at seconds ending in 0 or 5, polling every 5 ms.
			if(now==(now/sec)*sec){
				return;
			}
			try {
				Thread.sleep(5);
			} catch(Exception e) {
			}
		}
	}

}
