/*
 * Polls a container metadata endpoint on a background daemon thread and keeps the latest CPU limit
 * and CPU and memory usage percentages in public fields for other code to read. getInstance
 * creates and starts the single instance. Its constructor picks the metadata base URI once from
 * environment variables. run then loops forever and, while aws_ecs_enabled is on, calls
 * getCpuLimit before process on each pass. Both calls share meta_uri, and getCpuLimit also keeps
 * millicore, last_milli_check and check from one pass to the next.
 */
package valvadex.agent.counter.task.res.util;

import java.net.URL;
import java.util.Iterator;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.util.HttpClientUtil;
import valvadex.org.json.JSONObject;
import valvadex.util.ThreadUtil;

public class AwsEcsClientThread extends Thread {

    private static AwsEcsClientThread instance = null;

    /**
     * @return the instance
     */
    public static final synchronized AwsEcsClientThread getInstance() {
        if (instance == null) {
            instance = new AwsEcsClientThread();
            instance.setDaemon(true);
            instance.setName("AwsEcsClient");
            instance.start();
        }
        return instance;
    }

    /**
     * Stays empty if no matching environment variable is found, and then run never polls.
     */
    String meta_uri = "";

    static final int CHECK_MAX = 3;

    /**
     * Runs once, inside getInstance, so meta_uri is fixed afterwards and is never re-read. With
     * the recent option off, only the exact key counts and the loop stops at it. An exception
     * while scanning is printed, and meta_uri keeps whatever was set before it.
     */
    private AwsEcsClientThread() {

        try {

            Iterator<String> keys = System.getenv().keySet().iterator();
            if (keys != null) {
                while (keys.hasNext()) {
                    String envKey = keys.next();

                    if (ConfSysMon.aws_ecs_metadata_uri_recent_enabled) {
                        // pick the lexicographically greatest metadata URI among the prefixed variables
                        if (envKey.startsWith("ECS_CONTAINER_METADATA_URI")) {
                            String tempUri = System.getenv(envKey);
                            // Starting from the empty string, any non-empty value compares
                            // greater, so the first match is taken and then replaced by each later
                            // value that sorts higher.
                            if (tempUri != null && meta_uri.compareTo(tempUri) < 0) {
                                meta_uri = tempUri;
                            }

                        }
                    } else {
                        if (envKey.equals("ECS_CONTAINER_METADATA_URI")) {
                            String tempUri = System.getenv(envKey);
                            if (tempUri != null) {
                                meta_uri = tempUri;
                            }
                            break;
                        }
                    }
                }
            }


        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public void run() {

        Configure.getInstance();

        while (true) {
            // The sleep comes first, so the first sample is taken one interval after start. While
            // disabled, each pass waits this interval plus 11 seconds.
            ThreadUtil.sleep(ConfSysMon.aws_ecs_stat_interval);
            try {
                if (!ConfSysMon.aws_ecs_enabled) {
                    ThreadUtil.sleep(1000 * 11);
                    continue;
                } else {
                    if (meta_uri != null && meta_uri.length() > 0) {

                        getCpuLimit(meta_uri);
                        process(meta_uri);
                    }
                }
            } catch (Throwable t) {
                // A failure in either call is printed and the loop goes on, leaving the fields
                // with their last values.
                t.printStackTrace();
            }
        }
    }


    /**
     * CPU limit where 1024 equals one core; 0 means not read yet or the last read failed.
     */
    public float millicore = 0f;
    long last_milli_check = 0;
    int check = CHECK_MAX;

    public float cpu = 0;
    public float cpu_sys = 0;
    public float cpu_user = 0;
    public float mem_pct = 0;

    /**
     * Stops for good after the fourth parse failure. check goes 3, 2, 1, 0 with each of the first
     * three failures logged, and the fourth takes it to -1, after which every call returns at
     * once. A failed HTTP read throws before the inner try and does not count down.
     */
    void getCpuLimit(String meta_uri) throws Exception {
        if (check < 0) {
            //체크는 3회에 한해서만 수행
            return;
        }

        long now = System.currentTimeMillis();
        // re-check the limit at most every 8 hours
        if (now - 28800000L < last_milli_check) {
            return;
        }

        String meta_uri_chk = meta_uri;
        if (ConfSysMon.aws_ecs_limits_uri_postfix_enabled && ConfSysMon.aws_ecs_limits_uri_postfix != null
                && ConfSysMon.aws_ecs_limits_uri_postfix.length() > 0) {
            meta_uri_chk = meta_uri_chk + ConfSysMon.aws_ecs_limits_uri_postfix;
        }

        String response = HttpClientUtil.read(new URL(meta_uri_chk), 3000);

        try {
            JSONObject json = new JSONObject(response);
            if (json.has("Limits")) {
                JSONObject Limits = json.getJSONObject("Limits");
                millicore = (float) Limits.getDouble("CPU");
                // Values under 64 are scaled by 1024. For example, 2 becomes 2048 and is logged as
                // 2.0 core, while 512 stays 512 and is logged as 0.5 core.
                if (millicore < 64f) {
                    millicore *= 1024;
                }
                Logger.println("SysCpu", 60, "ECS CPU Limits : " + millicore / 1024f + " core");
            }
        } catch (Throwable t) {
            millicore = 0f;
            if (--check >= 0) {
                Logger.green("ECS-ERR " + t.getMessage());
            }
        }
        // The timestamp moves only on a positive limit, so a zero or failed result is retried on
        // the next pass instead of after 8 hours.
        if (millicore > 0) {
            last_milli_check = System.currentTimeMillis();
        }
    }


    /**
     * Each CPU figure is the change in a counter between the previous and current sample of one
     * stats response, divided by the change in system_cpu_usage.
     */
    public void process(String meta_uri) throws Exception {
        String stats = HttpClientUtil.read(new URL(meta_uri + "/stats"), 3000);

        JSONObject statsJson = new JSONObject(stats);
        JSONObject precpu_stats = statsJson.getJSONObject("precpu_stats");
        JSONObject cpu_stats = statsJson.getJSONObject("cpu_stats");
        JSONObject memory_stats = statsJson.getJSONObject("memory_stats");

        long system_cpu_usage = delta(precpu_stats, cpu_stats, "system_cpu_usage");

        JSONObject precpu_usage = precpu_stats.getJSONObject("cpu_usage");
        JSONObject cpu_usage = cpu_stats.getJSONObject("cpu_usage");

        long usage_tot = delta(precpu_usage, cpu_usage, "total_usage");
        long usage_sys = delta(precpu_usage, cpu_usage, "usage_in_kernelmode");
        long usage_usr = delta(precpu_usage, cpu_usage, "usage_in_usermode");

        // For example, a total_usage change of 50,000,000 over a system_cpu_usage change of
        // 400,000,000 gives 12.5. The division is in float, so a zero system change gives NaN or
        // Infinity instead of an exception.
        cpu = usage_tot * 100f / system_cpu_usage;
        cpu_sys = usage_sys * 100f / system_cpu_usage;
        cpu_user = usage_usr * 100f / system_cpu_usage;

        long mem_usage = memory_stats.getLong("usage");
        long mem_limit = memory_stats.getLong("limit");
        // Memory uses the current usage and limit, not a delta. If a memory read throws, the cpu
        // fields are already updated while mem_pct keeps the previous pass's value.
        mem_pct = mem_usage * 100f / mem_limit;
    }


    /**
     * Returns the current value minus the previous one (j2 minus j1). A counter that restarted
     * between the samples gives a negative result.
     */
    private long delta(JSONObject j1, JSONObject j2, String key) {
        long v1 = j1.getLong(key);
        long v2 = j2.getLong(key);
        return v2 - v1;
    }

}
