/*
 * Fetches instance id, availability zone and, when listed, instance tags from the configured
 * metadata URL, then publishes them as AgentMetaTags.cloudMetaAndTag. Attempts are spaced five
 * minutes apart and stop for good after five empty responses in a row.
 */
package valvadex.agent.tags;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfAgentTags;
import valvadex.agent.util.HttpClientUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class AwsTagHelper {
	static int remainFailAwsApi = 5;
	static long lastLoad = 0;
	static boolean isSuccMemory = false;
	
	static void loadCloudTags() {
		if (ConfAgentTags.agent_meta_tags_aws_enabled == false) {
			return;
		}
		// Reset to 5 on any non-empty response, so only five consecutive empty reads disable
		// loading.
		if (remainFailAwsApi <= 0) {
			return;
		}

		long now = System.currentTimeMillis();
		// lastLoad is stamped before the request, so failures are also spaced five minutes apart.
		if (now < lastLoad + 300000L){
			return;
		}
		
		lastLoad = now;
		String api = ConfAgentTags.aws_meta_data_url;
		int connectTimeout = 3000;
		String apiResult = StringUtil.trim(HttpClientUtil.read(api, connectTimeout));
		if(apiResult==null || apiResult.length()==0){
			remainFailAwsApi--;
			// Warns only if an earlier load succeeded; a host that never answered stays quiet.
			if(isSuccMemory){
				Logger.yellow("AWS meta-tags : fail to access " + api );
			}
			return;
		}
		
		remainFailAwsApi = 5;
		isSuccMemory = true;
		
		StringKeyLinkedMap<String> map = new StringKeyLinkedMap<String>();

		boolean hasTag = apiResult.indexOf("tags") >= 0;

		// Sub-paths are appended directly, so the configured URL must end with a slash.
		String instance_id = StringUtil.trim(HttpClientUtil.read(api + "instance-id", connectTimeout));
		if (instance_id != null && instance_id.length()>0)
			map.put("instance-id", instance_id);

		String zone = StringUtil.trim(HttpClientUtil.read(api + "placement/availability-zone", connectTimeout));
		if (zone != null && zone.length()>0)
			map.put("availability-zone", zone);
		
		if (hasTag) {
			// Tag names are split on spaces and newlines; each value comes from its own request
			// and may be null.
			String[] tagNames = StringUtil.tokenizer(HttpClientUtil.read(api + "tags/instance", connectTimeout), " \n");
			if (tagNames != null) {
				for (String tag : tagNames) {
					String tagValue = HttpClientUtil.read(api + "tags/instance/" + tag, connectTimeout);
					map.put(tag, tagValue);
				}
			}
		} else if(AgentMetaTags.cloudMetaAndTag==null){
			Logger.println("AWS", "skip load tags, may not be allowed to access the instance tag");
		}
		if(AgentMetaTags.cloudMetaAndTag==null){
			Logger.yellow("AWS meta-tags : " + map);			
		}

		// The whole map is replaced, never merged with the previous one.
		AgentMetaTags.cloudMetaAndTag = map;
	}
}
