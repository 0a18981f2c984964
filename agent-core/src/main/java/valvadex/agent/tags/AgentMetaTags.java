/*
 * Builds a tag map from cloud metadata and configured agent tags and sends it as a ParamPack;
 * sendTags rate limits this and hands the cloud lookup and send to the AsyncRunner, so the caller
 * does not wait on them.
 */
package valvadex.agent.tags;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.AsyncRunner;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class AgentMetaTags {
	public static StringKeyLinkedMap<String> cloudMetaAndTag;
	
	protected static MapValue getMapValue() {
		MapValue m = new MapValue();
		
		// Configured tags are put after cloud tags, so on a shared key the configured entry is
		// written last.
		put(m, cloudMetaAndTag);
		put(m, ConfAgentTags.agent_meta_tags);

		return m;
	}

	protected static void put(MapValue m, StringKeyLinkedMap<String> o) {
		if (o == null) {
			return;
		}

		StringEnumer en = o.keys();
		String key;
		String value;
		while (en.hasMoreElements()) {
			key = en.nextString();
			value = o.get(key);
			// Null values are skipped; cloud tag reads can store null.
			if(value!=null){
				m.put(key,value);
			}
		}
	}
	
	private static long lastConfTagHash = 0;
	private static long lastSent = 0L;
	
	public static void sendTags() {
		long now = System.currentTimeMillis();
		
		// Both hashes start at zero; a changed configured hash forces a send even inside the
		// five-minute window.
		boolean confTagsChanged = lastConfTagHash != ConfAgentTags.agent_meta_tags_hash;
		
		// resend at most every 5 minutes unless the configured tags changed
		if (confTagsChanged == false && now < lastSent + 300000L) {
			return;
		}
		// Set before the async work, so a failed load or send still waits out the full interval.
		lastSent = now;
		lastConfTagHash = ConfAgentTags.agent_meta_tags_hash;
		AsyncRunner.getInstance().add(new Runnable() {
			public void run() {
				try {
					AwsTagHelper.loadCloudTags();
				} catch (Throwable t) {
					Logger.println(ThreadUtil.getStackTrace(t));
				}
				try {
					if (ConfAgentTags.agent_meta_tags_enabled) {
						sendData();
					}
				} catch (Throwable e) {
				}
			}
		});
	}
	
	protected static void sendData() {
		ParamPack p = new ParamPack();
		p.time = DateUtil.now();
		p.id = 450;
		p.put("tags", getMapValue());
		DataPackSender.send(p);
	}

}
