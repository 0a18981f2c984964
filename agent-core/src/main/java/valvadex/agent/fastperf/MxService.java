/*
 * addErr and addApdex add transaction count, elapsed time, errors and apdex values into the
 * current bucket. Each throughput call closes that bucket, stores it in the meter under its start
 * time together with its measured interval, then sums the valid buckets from a search of 30 slots.
 * From that sum it derives tps, mean response time, error rate and apdex figures. clear zeroes the
 * start time, so the next call only opens a fresh bucket.
 */
package valvadex.agent.fastperf;

import valvadex.agent.Logger;
import valvadex.lang.H1;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.MeteringUtil;

public class MxService {

	static class Bucket {
		boolean valid;
		int elapsed;
		int count;
		int apdex_value;
		int err;
		int interval;
		
		void add(Bucket other) {
			elapsed += other.elapsed;
			count += other.count;
			err += other.err;
			interval += other.interval;
			apdex_value += other.apdex_value;	
		}
	}
	
	static MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		protected void clear(Bucket bucket) {
			bucket.valid = false;
			bucket.count = 0;
			bucket.elapsed = 0;
			bucket.err = 0;
			bucket.interval = 0;
			bucket.apdex_value = 0;
		}

		@Override
		protected Bucket create() {
			return new Bucket();
		}
		
	};
	
	static long curTime = 0;
	static Bucket curBucket = new Bucket();

	public static void clear() {
		curTime = 0;
	}
	private static boolean update() {
		long oldTime = curTime;
		Bucket oldBucket = curBucket;
		
		curTime = System.currentTimeMillis();
		curBucket = new Bucket();
		
		//첫번째의 경우에는 실행하지 않습니다.
		if (oldTime == 0) {
			return false;
		}

		//마지막 데이터 처리
		try {
			oldBucket.valid = true;
			// The interval is the real time the bucket was open, so tps stays correct when rounds
			// drift from the configured interval.
			oldBucket.interval = (int) (curTime - oldTime);
			meter.reset(oldTime, oldBucket);
		} catch (Exception e) {
			Logger.println(MxService.class.getName(), 10, e);
		}
		return true;
	}

	static boolean throughput(TagCountPack p) {
		//update()를 여기서 호출한다.
		if (!update())
			return false;
		
		final Bucket sum = new Bucket();
		
		meter.search(30, new H1<Bucket>() {
			public void process(Bucket bucket) throws Exception {
				if (bucket.valid) {
					sum.add(bucket);
				}				
			}			
		});
		
		if (sum.count == 0 || sum.interval == 0) {
			// With no traffic only the three rates are zeroed, and the apdex keys are left out of
			// the pack.
			p.put("tps", 0.0f);
			p.put("resp_time", 0);
			p.put("error_rate", 0.0f);
		} else {
			// Example: 50 transactions over buckets summing 15000 ms give dur 15 s and tps 3.33.
			float dur = sum.interval / 1000.0f;
			p.put("tps", sum.count / dur);
			p.put("resp_time", sum.elapsed / sum.count);
			p.put("error_rate", sum.err * 100.0f / sum.count);
			p.put("apdex_total", sum.count * 2);
			p.put("apdex_value", sum.apdex_value);
		}
		return true;		
	}
	/**
	 * Synchronized on the class, so concurrent transactions do not lose increments to the same
	 * bucket.
	 */
	public static synchronized void addErr(int elapsed) {
		Bucket k = curBucket;		
		k.count++;
		k.elapsed += elapsed;
		k.err++;
	}
	public static synchronized void addApdex(int elapsed,int apdex) {
		Bucket k = curBucket;
		k.count++;
		k.elapsed += elapsed;
		k.apdex_value += apdex;		
	}

}
