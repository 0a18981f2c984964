/*
 * Expands ${name} system-property references in Properties values, reads an object's public
 * instance fields into an ordered map, and converts plain Java values into Value objects.
 */
package valvadex.lang.conf;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.DoubleValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

public class ConfigValueUtil {

	/**
	 * Returns a copy in which every ${name} in a value is replaced by the system property name.
	 * A placeholder without such a property is left as it is.
	 */
	public static Properties replaceSysProp(Properties p) {
		Properties out = new Properties();
		Enumeration<?> en = p.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			out.setProperty(key, replaceSysProp(p.getProperty(key)));
		}
		return out;
	}

	private static String replaceSysProp(String value) {
		int x = value.indexOf("${");
		if (x < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		while (x >= 0) {
			// The closing brace is searched for after "${", so "${a}${b}" gives two names; with no
			// closing brace the loop stops and the rest of the text is copied unchanged.
			int y = value.indexOf('}', x + 2);
			if (y < 0) {
				break;
			}
			String prop = System.getProperty(value.substring(x + 2, y));
			// With app.dir set to /opt/x, "${app.dir}/logs" becomes "/opt/x/logs": the text before
			// the placeholder is copied, then either the property or the placeholder itself.
			sb.append(value, from, x);
			sb.append(prop == null ? value.substring(x, y + 1) : prop);
			from = y + 1;
			x = value.indexOf("${", from);
		}
		sb.append(value, from, value.length());
		return sb.toString();
	}

	/**
	 * Public instance fields of o by name, in the order Class.getFields gives them.
	 */
	public static StringKeyLinkedMap<Object> getConfigDefault(Object o) {
		StringKeyLinkedMap<Object> map = new StringKeyLinkedMap<Object>();
		Field[] fields = o.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			// Static fields are skipped, and a field whose read throws is silently left out.
			if (Modifier.isStatic(fields[i].getModifiers())) {
				continue;
			}
			try {
				map.put(fields[i].getName(), fields[i].get(o));
			} catch (Exception e) {
			}
		}
		return map;
	}

	public static Value toValue(Object o) {
		if (o == null) {
			return new TextValue(null);
		}
		// Float and Double are tested before Number so they keep their fraction; any other Number
		// goes through longValue.
		if (o instanceof Float) {
			return new FloatValue((Float) o);
		}
		if (o instanceof Double) {
			return new DoubleValue((Double) o);
		}
		if (o instanceof Number) {
			return new DecimalValue(((Number) o).longValue());
		}
		// Arrays, primitive ones included through Array.get boxing, become a ListValue filled
		// element by element, so nested arrays become nested lists; anything else, Boolean
		// included, becomes its toString text.
		if (o.getClass().isArray()) {
			ListValue list = new ListValue();
			int len = Array.getLength(o);
			for (int i = 0; i < len; i++) {
				list.add(toValue(Array.get(o, i)));
			}
			return list;
		}
		return new TextValue(o.toString());
	}
}
