/*
 * Collects tags and typed fields for one ITask run into a TagCountPack.
 */
package valvadex.weaving.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lang.pack.TagCountPack;

@Weaving
public class TaskResult {
	public TagCountPack pack = new TagCountPack();

	/**
	 * Tags go through putTag; each field overload uses the pack's put for its value type.
	 */
	public void tag(String key, String value) {
		pack.putTag(key, value);
	}

	public void field(String key, String value) {
		pack.put(key, value);
	}

	public void field(String key, long value) {
		pack.put(key, value);
	}

	public void field(String key, float value) {
		pack.put(key, value);
	}

	public void field(String key, double value) {
		pack.put(key, value);
	}

	public boolean fastflush;


	@Override
	public String toString() {
		// Shows only tags and fields; fastflush is left out.
		StringBuffer sb = new StringBuffer();
		sb.append("tags=").append(pack.tags);
		sb.append(",fields=").append(pack.fields);
		return sb.toString();
	}
}
