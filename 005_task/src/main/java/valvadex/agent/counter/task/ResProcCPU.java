package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DateUtil;
import valvadex.util.SysJMX;

/**
 * process CPU 사용율을 사용한다.
 */
public class ResProcCPU implements ICounterTask {
    private long oldTimeMilli = 0;
    private long oldCpuNano = 0;

    @Override
    public void process(CounterPack1 pack) {
        if (SysJMX.isProcessCPU() == false)
            return;
        long now = DateUtil.nanoToMillis();
        long cpuNano = SysJMX.getProcessCPUnano();
        // The first reading only stores a baseline, so cputime stays unset until the second call.
        if (oldCpuNano <= 0) {
            oldTimeMilli = now;
            oldCpuNano = cpuNano;
            return;
        }
        long dTime = now - oldTimeMilli;
        long dCpu = cpuNano - oldCpuNano;
        oldCpuNano = cpuNano;
        oldTimeMilli = now;
        if(dTime <= 0) return;
        // CPU microseconds per elapsed millisecond: 500,000,000 ns over 1000 ms gives 500.
        pack.cputime = dCpu / 1000 / dTime;
    }

}
