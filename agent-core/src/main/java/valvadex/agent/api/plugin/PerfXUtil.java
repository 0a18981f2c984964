/*
 * Turns JMX readings into TagCountPack entries. setAttr dispatches on the value's runtime type and
 * recurses into CompositeData. addAttr walks composites the same way but merges each number into
 * the field already stored under that name, and hands any other value to setAttr. setObjProp adds
 * an ObjectName's key properties as tags, so it is usually called alongside the attribute methods
 * when filling one pack per MBean.
 */
package valvadex.agent.api.plugin;

import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.Value;
import valvadex.util.StringSet;

/**
 * Copies JMX attribute values and object-name properties into a TagCountPack. Numbers and
 * booleans (as 1/0) become fields; strings become tags, or fields when the object name already
 * supplies the tags; CompositeData is flattened as "name.key". Other values are skipped.
 */
public class PerfXUtil {

	public static void setAttr(TagCountPack p, String name, Object value) {
		setAttr(p, name, value, false, null);
	}

	public static void setAttr(TagCountPack p, String name, Object value, boolean tagFromObjectName,
			StringSet ignore) {
		// Null values and ignored names are dropped before any type test; inside a composite the
		// full dotted name, such as "HeapMemoryUsage.used", is what gets looked up in ignore.
		if (value == null || (ignore != null && ignore.hasKey(name)))
			return;
		if (value instanceof Number) {
			putNumber(p, name, (Number) value);
		} else if (value instanceof Boolean) {
			// true is stored as 1 and false as 0, so boolean states can be summed or averaged like
			// counters.
			p.put(name, ((Boolean) value).booleanValue() ? 1L : 0L);
		} else if (value instanceof String) {
			if (tagFromObjectName)
				p.put(name, (String) value);
			else
				p.putTag(name, (String) value);
		} else if (value instanceof CompositeData) {
			CompositeData cd = (CompositeData) value;
			// The key set comes from the composite type, and each nested value goes through the
			// same flags and ignore set, so composites within composites get names like "a.b.c".
			for (Object key : cd.getCompositeType().keySet()) {
				setAttr(p, name + "." + key, cd.get((String) key), tagFromObjectName, ignore);
			}
		}
	}

	public static void setObjProp(TagCountPack p, ObjectName o) {
		setObjProp(p, o, null);
	}

	public static void setObjProp(TagCountPack p, ObjectName o, StringSet ignore) {
		// Every key property of the name becomes a tag, e.g.
		// "java.lang:type=GarbageCollector,name=G1" yields tags type=GarbageCollector and name=G1,
		// less any key found in ignore.
		Iterator<Map.Entry<String, String>> it = o.getKeyPropertyList().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			if (ignore == null || !ignore.hasKey(e.getKey()))
				p.putTag(e.getKey(), e.getValue());
		}
	}

	/**
	 * Merge form: a number is added to the field already in the pack; other values are set as by
	 * setAttr.
	 */
	public static void addAttr(TagCountPack p, String name, Object value) {
		// Composites are handled first and recurse through addAttr, not setAttr, so their numeric
		// members are merged as well; this form takes no ignore set.
		if (value instanceof CompositeData) {
			CompositeData cd = (CompositeData) value;
			for (Object key : cd.getCompositeType().keySet()) {
				addAttr(p, name + "." + key, cd.get((String) key));
			}
			return;
		}
		// Strings, booleans and other non-numbers are set, not merged, with strings becoming tags;
		// a null value is dropped inside setAttr.
		if (!(value instanceof Number)) {
			setAttr(p, name, value);
			return;
		}
		Number n = (Number) value;
		// The kind of the stored value decides the arithmetic; with no stored field, or one of
		// another kind, the number is simply set.
		Value old = p.fields.get(name);
		// Long plus integral stays long: a stored 10 plus Integer 5 gives 15. A stored 10 plus
		// Double 0.5 gives 10.5 as a double, and stored doubles or floats always yield a double
		// sum.
		if (old instanceof DecimalValue && isIntegral(n)) {
			p.put(name, ((DecimalValue) old).value + n.longValue());
		} else if (old instanceof DecimalValue) {
			p.put(name, ((DecimalValue) old).value + n.doubleValue());
		} else if (old instanceof DoubleValue) {
			p.put(name, ((DoubleValue) old).value + n.doubleValue());
		} else if (old instanceof FloatValue) {
			p.put(name, ((FloatValue) old).value + n.doubleValue());
		} else {
			putNumber(p, name, n);
		}
	}

	private static void putNumber(TagCountPack p, String name, Number n) {
		if (isIntegral(n))
			p.put(name, n.longValue());
		else
			p.put(name, n.doubleValue());
	}

	private static boolean isIntegral(Number n) {
		// Only Double, Float and BigDecimal count as fractional; Integer, Long, Short, BigInteger
		// and any other Number are read through longValue.
		return !(n instanceof Double || n instanceof Float || n instanceof java.math.BigDecimal);
	}
}
