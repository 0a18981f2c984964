/*
 * Collects public configuration field names and their values into one sorted map, then prints them
 * with a running number. With an argument, only the public static fields of that class in
 * valvadex.agent.conf are read. Without one, it reads Configure's statics, the public instance
 * fields of a Configure built with false, and the statics of each listed Conf class. All classes
 * write into the same map, so a later class overwrites an earlier key with the same name. Keys
 * starting with an underscore, or whose first four or fewer characters are all uppercase or
 * underscores, are not printed.
 */
package valvadex.agent.setup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.TreeMap;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfCollection;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfDiskUsage;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfLog;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfMethodStat;
import valvadex.agent.conf.ConfPerfX;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfWeaving;

/** 설정 클래스들의 public 필드와 기본값을 출력한다.
 */
public class PrintConf {
	
	public static void main(String[] args) throws Exception {
		TreeMap<String, String> m = new TreeMap<String, String>();
		Class c = null;
		if (args.length > 0) {
			// args[0] is a simple class name; an unknown name makes Class.forName throw out of
			// main.
			c = Class.forName("valvadex.agent.conf."+ args[0]);	
			printStaticFields(c, m);	
		} else {
			c = Configure.class;
			printStaticFields(c, m);	
			printFields(c, new Configure(false), m);
			printStaticFields(ConfAgentTags.class, m);
			printStaticFields(ConfApdex.class, m);
			printStaticFields(ConfCollection.class, m);
			printStaticFields(ConfDebug.class, m);
			printStaticFields(ConfDiskUsage.class, m);
			printStaticFields(ConfHook.class, m);
			printStaticFields(ConfLog.class, m);
			printStaticFields(ConfLogSink.class, m);
			printStaticFields(ConfMethodStat.class, m);
			printStaticFields(ConfMTrace.class, m);
			printStaticFields(ConfPerfX.class, m);
			printStaticFields(ConfPool.class, m);
			printStaticFields(ConfStat.class, m);
			printStaticFields(ConfSysMon.class, m);
			printStaticFields(ConfThrottle.class, m);
			printStaticFields(ConfWeaving.class, m);
		}
		
		
		
		
		// TreeMap keys iterate in sorted order, so the listing is alphabetical.
		Iterator<String> itr = m.keySet().iterator();
		int i = 0; 
		int x = 0; 
		while(itr.hasNext()) {
			String key = itr.next();
			String value = m.get(key); 
			// 내부용(_로 시작) 및 대문자 상수 이름은 출력하지 않는다.
			if (key.startsWith("_") || isUpper(key.toCharArray())) {				
			} else {
			    // x counts only printed entries, so the numbering has no gaps for skipped keys.
			    System.out.println(x++ + " " + key + " = " + value);
			}
			i++; 
		}
		
		
	}
	/**
	 * Only the first four characters are checked, e.g. "MAX_count" is true (M, A, X, _) and "Max"
	 * is false at 'a'; an empty array gives true.
	 */
	private static boolean isUpper(char[] chars) {
		for(int i=0; i<4 && i<chars.length;i++) {
			if (chars[i] != '_' && !Character.isUpperCase(chars[i])) {
				return false;
			}
		}
		return true; 
	}
	protected static void printStaticFields(Class c, TreeMap<String, String> out) throws Exception {
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && Modifier.isPublic(m)) {
				// Passing null to get is valid only because the field is static.
				out.put(f.getName(), toString(f.get(null)));
			}
		}
	}
	protected static void printFields(Class c, Object o, TreeMap<String, String> out) throws Exception {
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			int m = f.getModifiers();
			if (!Modifier.isStatic(m) && Modifier.isPublic(m)) {
				// Instance fields are read from the supplied object o, so their values are
				// whatever the Configure(false) constructor left.
				out.put(f.getName(), toString(f.get(o)));
			}
		}
	}
	/**
	 * null stays null and later prints as "null"; a String[] such as {"a","b"} becomes the quoted
	 * text "a,b"; anything else uses its own toString.
	 */
	private static String toString(Object o) {
		if(o == null) return null;
		if( o instanceof String[]){
			return "\"" + toString((String[]) o) + "\"";
		}
		return o.toString();
	}
	
	private static String toString(String[] o){
		final StringBuffer sb = new StringBuffer();
		for(int i=0;i<o.length;i++){
			if(i>0) sb.append(",");
			sb.append(o[i]);
		}
		return sb.toString();
	}
}
