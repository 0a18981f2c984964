/*
 * Collects a task's tags and typed fields into one TagCountPack, and each setter writes straight
 * into pack.
 */
package valvadex.v1;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lang.pack.TagCountPack;

@Weaving 
public class TaskResult {
	
	/**
	 * Created with the result, so the setters never see a null pack.
	 */
	public TagCountPack pack = new TagCountPack();
	
	public void tag(String key, String value) {
		pack.putTag(key, value);
	}
	
	public void field(String key, String  value) {
		pack.put(key, value);
	}
	
	public void field(String key, long  value) {
		pack.put(key, value);
	}
	
	public void field(String key, float  value) {
		pack.put(key, value);
	}
	
	public void field(String key, double  value) {
		pack.put(key, value);
	}	
	
	public boolean fastflush;
	
	/**
	 * Shows tags and fields only; fastflush is not included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("tags=").append(pack.tags);
		sb.append(",fields=").append(pack.fields);
		return sb.toString();
	}

}
