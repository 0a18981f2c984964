package valvadex.agent.conf;

import java.util.Iterator;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

public class ConfAgentTags {

	public static boolean agent_meta_tags_enabled = true;
	public static boolean agent_meta_tags_aws_enabled = true;
	public static boolean kic_enabled = false;
	/**
	 * Base of the EC2 instance metadata service that AwsTagHelper and KicCheck read; ends with '/'.
	 */
	public static String aws_meta_data_url = "http://169.254.169.254/latest/meta-data/";

	/**
	 * Parsed from a JSON object, for example {"team":"pay","zone":"a"}.
	 */
	public static StringKeyLinkedMap<String> agent_meta_tags = new StringKeyLinkedMap<String>();
	/**
	 * Changes whenever the configured text changes; 0 when no tags are set.
	 */
	public static long agent_meta_tags_hash = 0;
	private static String agent_meta_tags_str = "";

	public static void apply(Configure conf) {
		agent_meta_tags_enabled = conf.getBoolean("agent_meta_tags_enabled", true);
		agent_meta_tags_aws_enabled = conf.getBoolean("agent_meta_tags_aws_enabled", true);
		kic_enabled = conf.getBoolean("kic_enabled", false);
		String url = conf.getValue("aws_meta_data_url", "http://169.254.169.254/latest/meta-data/");
		// Example: ".../meta-data" becomes ".../meta-data/", so paths can be appended directly.
		aws_meta_data_url = url.endsWith("/") ? url : url + "/";

		String tags = conf.getValue("agent_meta_tags", "");
		// The flags above are updated on every call. Unchanged tag text returns here and keeps the
		// current map and hash.
		if (tags.equals(agent_meta_tags_str)) {
			return;
		}
		agent_meta_tags_str = tags;
		StringKeyLinkedMap<String> out = new StringKeyLinkedMap<String>();
		if (tags.length() > 0) {
			// Text that is not valid JSON leaves an empty map. The text is still recorded and
			// hashed, so it is not parsed again.
			try {
				JSONObject obj = new JSONObject(tags);
				Iterator itr = obj.keys();
				while (itr.hasNext()) {
					String key = (String) itr.next();
					Object value = obj.opt(key);
					if (value != null) {
						// Non-string values are stored by toString, so 5 becomes "5".
						out.put(key, value.toString());
					}
				}
			} catch (Throwable t) {
			}
		}
		// Swapped in whole, so readers see either the old or the new tags.
		agent_meta_tags = out;
		agent_meta_tags_hash = tags.length() == 0 ? 0 : HashUtil.hash64(tags);
	}
}
