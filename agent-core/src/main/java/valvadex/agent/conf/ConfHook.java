/*
 * Holds the agent's hook settings as static fields, which apply(Configure) overwrites from the
 * configuration, mostly with the same defaults as the field initializers. apply reads keys in an
 * order that matters: some defaults come from values read earlier, as with the JDBC statement
 * flags and hooklog_* flags. The master conf.enabled switch gates the _enable_* flags and the
 * default pool flag. apply also builds parsed forms (a prefix array and slash-form class sets)
 * that isIgnoreMethodPrefix and isIgnoreMethodClass query. It folds the pattern strings into an
 * int that getHookSignature returns.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class ConfHook {
	/**
	 * Read from "hook_reset" and used as the starting value of the signature, so changing only
	 * this number still changes getHookSignature.
	 */
	public static int hook_reset = 0;
	
	/**
	 * apply forces every _enable_* flag false whenever conf.enabled is false, whatever its own key
	 * says.
	 */
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_async = true;
	
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_emb_httpc = true;
	public static boolean _enable_emb_tools = true;

	/**
	 * Written only by updateHookSignature, so it stays 0 until apply has run once.
	 */
	private static int hook_signature;
	
    public static String hook_method_supers = "";
    public static String hook_method_interfaces = "";
    public static String hook_method_patterns = "";
    /**
     * Comma-separated; apply strips it with removeWhitespace and splits it into
     * _hook_method_ignore_prefix, which is what isIgnoreMethodPrefix actually reads.
     */
    public static String hook_method_ignore_prefixes = "get,set";
    public static String hook_method_ignore_classes = "";
    /**
     * Class names stored with '.' replaced by '/'. apply replaces this set only when the key has a
     * value or the set already holds entries.
     */
    public static StringSet hook_ignore_classes = new StringSet();

    /**
     * Slash-form copy of hook_method_ignore_classes, for example "a.b.C,d.E" becomes "a/b/C" and
     * "d/E"; isIgnoreMethodClass looks names up here.
     */
    private static StringSet _hook_method_ignore_classes = new StringSet();
    
    public static boolean hook_method_access_public_enabled = true;
    public static boolean hook_method_access_private_enabled = false;
    public static boolean hook_method_access_protected_enabled = true;
    public static boolean hook_method_access_none_enabled = true;

    public static String hook_method_error_supers = "";
    public static String hook_method_error_interfaces = "";
    public static String hook_method_error_patterns = "";
    
    public static String hook_service_patterns = "";
    public static String hook_service_supers = "";
    public static String hook_service_interfaces = "";
    public static String hook_mlog_supers = "";
    public static String hook_mlog_interfaces = "";
    public static String hook_mlog_patterns = "";
    
    public static String hook_custom_open_patterns = "";
    public static String hook_custom_close_patterns = "";
    
    public static boolean hook_service_access_public_enabled=true;
    public static boolean hook_service_access_private_enabled=true;
    public static boolean hook_service_access_protected_enabled=true;
    public static boolean hook_service_access_none_enabled=true;
    
    /**
     * Rebuilt as a whole on every apply from a comma-separated key.
     */
    public static StringLinkedSet hook_service_ignore_methods=new StringLinkedSet();

    public static boolean hook_http_default_enabled = true;
    public static String hook_http_filters = "";

    public static String hook_httpservlet_classes = "";
    public static String hook_httpc_patterns = "";
    public static String hook_httpc_supers = "";
    public static String hook_httpc_interfaces = "";
    public static boolean hook_httpc_sap3_enabled = false;

    public static boolean hook_connection_open_default_enabled = true;

    public static boolean hook_jdbc_default_enabled = true;
    public static boolean hook_jdbc_stmt_default_enabled = true;
    public static boolean hook_jdbc_pstmt_default_enabled = true;
    public static boolean hook_jdbc_cstmt_default_enabled = true;
    public static boolean hook_jdbc_rs_default_enabled = true;
    public static String hook_connection_open_patterns = "";
    public static String hook_jdbc_cstmt_classes = "";
    public static String hook_jdbc_pstmt_classes = "";
    public static String hook_jdbc_stmt_classes = "";
    public static String hook_jdbc_rs_classes = "";

    public static String hook_jsp_patterns = "";
    public static String hook_trace_helper_patterns = "";
    public static String hook_trace_helper_end_patterns = "";
    public static String hook_trace_helper_start_patterns = "";

    public static String hook_args_patterns = "";
    public static String hook_return_patterns = "";
    public static String hook_constructor_patterns = "";
    public static String hook_method_debug_patterns = "";
    public static boolean hook_method_debug_enabled=true;
    
    public static String hook_exception_handler="";
    public static StringLinkedSet hook_exception_classes = new StringLinkedSet();

	/**
	 * Each of these master flags is read in apply from its own key, falling back to an
	 * underscore-prefixed key and then to a default.
	 */
	public static boolean hook_http_enabled = true;
	public static boolean hook_serivce_enabled = true;
	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_dbopen_enabled = true;
	public static boolean hook_drivermanager_enabled = false;
	public static boolean hook_methods_enabled = true;
	public static boolean hook_socket_enabled = true;
	public static boolean hook_file_enabled = true;
	
	/**
	 * Kept next to its length so isIgnoreMethodPrefix can loop without a null check; a null array
	 * gives length 0 and therefore no matches.
	 */
	private static String[] _hook_method_ignore_prefix = null;
	private static int _hook_method_ignore_prefix_len = 0;
    
    public static boolean trace_thread_start_enabled = false;
    
    public static boolean hook_hikari_pool_enabled = true;
    public static boolean hook_dbcp_pool_enabled = true;
    public static boolean hook_tomcat_pool_enabled = true;
    public static boolean hook_weblogic_pool_enabled = true;
    public static boolean hook_jeus_pool_enabled = true;
    public static boolean hook_jboss_pool_enabled = true;
    public static boolean hook_jedis_pool_enabled = true;
    public static boolean hook_hybris_pool_enabled = true;
    public static boolean hook_c3p0_pool_enabled = true;
    public static boolean hook_druid_pool_enabled = false;
    public static String custom_pool_classes = "";
    public static boolean hook_default_pool_enabled = true;
    
    
    public static boolean hook_dump_enabled=false;
    
    
    public static boolean ojdbc6_enabled=false;
    public static boolean hooklog_enabled=false;
    /**
     * These initializers copy hooklog_enabled at class load, when it is false; apply derives them
     * again after reading hooklog_enabled.
     */
    public static boolean hooklog_logback_enabled=hooklog_enabled;
    public static boolean hooklog_tomcat_enabled=hooklog_enabled;
    public static String hooklog_custom_methods="";
    public static boolean hooklog_log4j_enabled=hooklog_enabled;

    /**
     * Read last in apply, after the signature update; they are not part of the signature.
     */
    public static boolean HttpURLConnection=true;
    public static boolean HttpURLConnection_weblogic=true;
 
	public static void apply(Configure conf) {
		hook_reset = conf.getInt("hook_reset",0);
		
		// Because of the && short-circuit, when conf.enabled is false the flag's own key is not
		// consulted and the result is false.
		_enable_asm_http      = conf.enabled && conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp   = conf.enabled && conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc      = conf.enabled && conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_method    = conf.enabled && conf.getBoolean("_enable_asm_method", true);
		_enable_asm_httpc     = conf.enabled && conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_etc       = conf.enabled && conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_async     = conf.enabled && conf.getBoolean("_enable_asm_async", true);
		_enable_emb_httpc     = conf.enabled && conf.getBoolean("_enable_emb_httpc", true);
		_enable_emb_tools     = conf.enabled && conf.getBoolean("_enable_emb_tools", true);

		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);
	    hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");

		hook_method_supers = conf.getValue("hook_method_supers", "");
		hook_method_interfaces = conf.getValue("hook_method_interfaces","");
		hook_method_patterns = conf.getValue("hook_method_patterns", "");

		hook_method_access_public_enabled = conf.getBoolean("hook_method_access_public_enabled", true);
		hook_method_access_protected_enabled = conf.getBoolean("hook_method_access_protected_enabled", true);
		hook_method_access_private_enabled = conf.getBoolean("hook_method_access_private_enabled", false);
		hook_method_access_none_enabled = conf.getBoolean("hook_method_access_none_enabled", true);

		// With the default "get,set", the split gives two prefixes, so "getName" and also "settle"
		// count as ignored, since matching uses startsWith.
		hook_method_ignore_prefixes = StringUtil.removeWhitespace(conf.getValue("hook_method_ignore_prefixes", "get,set"));
		_hook_method_ignore_prefix = StringUtil.split(hook_method_ignore_prefixes, ",");
		// A null split result is turned into length 0, so no method name is ignored by prefix.
		_hook_method_ignore_prefix_len = _hook_method_ignore_prefix == null ? 0 : _hook_method_ignore_prefix.length;
		
		hook_method_ignore_classes=StringUtil.trimEmpty(StringUtil.removeWhitespace(conf.getValue("hook_method_ignore_classes","")));
        // '.' becomes '/' before tokenizing, so callers of isIgnoreMethodClass must pass names in
        // slash form, such as "a/b/C".
        _hook_method_ignore_classes=new StringSet(StringUtil.tokenizer(hook_method_ignore_classes.replace('.', '/'),","));
        
		hook_method_error_supers = conf.getValue("hook_method_error_supers", "");
		hook_method_error_interfaces = conf.getValue("hook_method_error_interfaces", "");
		hook_method_error_patterns = conf.getValue("hook_method_error_patterns", "");
		
		hook_service_patterns = conf.getValue("hook_service_patterns", "");
		hook_service_supers = conf.getValue("hook_service_supers", "");
		hook_service_interfaces = conf.getValue("hook_service_interfaces", "");

		hook_service_access_public_enabled = conf.getBoolean("hook_service_access_public_enabled", true);
		hook_service_access_protected_enabled = conf.getBoolean("hook_service_access_protected_enabled", true);
		hook_service_access_private_enabled = conf.getBoolean("hook_service_access_private_enabled", true);
		hook_service_access_none_enabled = conf.getBoolean("hook_service_access_none_enabled", true);

		// getStringSet returns a new set, replacing any entries from an earlier apply.
		hook_service_ignore_methods=conf.getStringSet("hook_service_ignore_methods", "", ",");
		
		hook_mlog_patterns = conf.getValue("hook_mlog_patterns", "");
	    hook_mlog_supers = conf.getValue("hook_mlog_supers", "");
	    hook_mlog_interfaces = conf.getValue("hook_mlog_interfaces","");
        
	    hook_custom_open_patterns = conf.getValue("hook_custom_open_patterns","");
	    hook_custom_close_patterns = conf.getValue("hook_custom_close_patterns","");
	    
		hook_http_filters = conf.getValue("hook_http_filters", "");
		hook_httpservlet_classes = conf.getValue("hook_httpservlet_classes", "");

		hook_httpc_patterns = conf.getValue("hook_httpc_patterns", "");
		hook_httpc_supers = conf.getValue("hook_httpc_supers", "");
		hook_httpc_interfaces = conf.getValue("hook_httpc_interfaces", "");
		hook_httpc_sap3_enabled = conf.getBoolean("hook_httpc_sap3_enabled", false);
		
		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);

		hook_jdbc_default_enabled = conf.getBoolean("hook_jdbc_default_enabled", true);

		// These four keys default to hook_jdbc_default_enabled, so it must be read first. Setting
		// only that key to false turns all four off unless a specific key overrides it.
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_pstmt_default_enabled = conf.getBoolean("hook_jdbc_pstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_cstmt_default_enabled = conf.getBoolean("hook_jdbc_cstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", hook_jdbc_default_enabled);
		
		hook_jdbc_cstmt_classes = conf.getValue("hook_jdbc_cstmt_classes", "");
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");

		hook_jsp_patterns = conf.getValue("hook_jsp_patterns", "");
		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_trace_helper_start_patterns = conf.getValue("hook_trace_helper_start_patterns", "");
		hook_trace_helper_end_patterns = conf.getValue("hook_trace_helper_end_patterns", "");

		hook_args_patterns = conf.getValue("hook_args_patterns", "");
		hook_return_patterns = conf.getValue("hook_return_patterns", "");
		hook_constructor_patterns = conf.getValue("hook_constructor_patterns", "");
		hook_method_debug_enabled = conf.getBoolean("hook_method_debug_enabled", true);
		hook_method_debug_patterns = conf.getValue("hook_method_debug_patterns", "");
		
		hook_exception_handler = conf.getValue("hook_exception_handler","");
		hook_exception_classes = conf.getStringSet("hook_exception_classes", "", ",");
		
        // The HTTP flag is read from "hook_httpservice_enabled", then "_hook_http_enabled", then
        // true. The others follow the same two-key pattern, except drivermanager, which has a
        // single key defaulting to false.
        hook_http_enabled        = conf.getBoolean("hook_httpservice_enabled", conf.getBoolean("_hook_http_enabled", true));
        hook_serivce_enabled     = conf.getBoolean("hook_serivce_enabled", conf.getBoolean("_hook_serivce_enabled", true));
        hook_dbsql_enabled       = conf.getBoolean("hook_dbsql_enabled", conf.getBoolean("_hook_dbsql_enabled", true));
        hook_dbopen_enabled      = conf.getBoolean("hook_dbopen_enabled", conf.getBoolean("_hook_dbopen_enabled", true));
        hook_drivermanager_enabled  = conf.getBoolean("hook_drivermanager_enabled", false);
        hook_methods_enabled     = conf.getBoolean("hook_methods_enabled", conf.getBoolean("_hook_methods_enabled", true));
        hook_socket_enabled      = conf.getBoolean("hook_socket_enabled", conf.getBoolean("_hook_socket_enabled", true));
        hook_file_enabled        = conf.getBoolean("hook_file_enabled", conf.getBoolean("_hook_file_enabled", true));
        
           
        // Runs after the _enable_* keys were read, so in this mode the async and tools keys have
        // no effect.
        if(Configure.MODE_BSM){
            _enable_asm_async=false;
            _enable_emb_tools=false;
        }
		
		String str=conf.getValue("hook_ignore_classes","");
		// If the key is empty and the set is already empty, the existing instance is kept. If the
		// key was emptied after holding names, the set is rebuilt from the empty value.
		if(str.length()>0|| hook_ignore_classes.size()>0){
		    hook_ignore_classes=new StringSet(StringUtil.tokenizer(str.replace('.', '/'),","));
		}
		
		trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
		
		custom_pool_classes=conf.getValue("custom_pool_classes","");
        // The only pool flag gated by the master switch; the vendor-specific flags below are read
        // as they stand.
        hook_default_pool_enabled =conf.enabled &&  conf.getBoolean("hook_default_pool_enabled",true);
        hook_hikari_pool_enabled = conf.getBoolean("hook_hikari_pool_enabled",true);
        hook_tomcat_pool_enabled = conf.getBoolean("hook_tomcat_pool_enabled",true);
        hook_dbcp_pool_enabled = conf.getBoolean("hook_dbcp_pool_enabled",true);
        hook_weblogic_pool_enabled = conf.getBoolean("hook_weblogic_pool_enabled",true);
        hook_jeus_pool_enabled = conf.getBoolean("hook_jeus_pool_enabled",true);
        hook_jboss_pool_enabled = conf.getBoolean("hook_jboss_pool_enabled",true);
        hook_jedis_pool_enabled = conf.getBoolean("hook_jedis_pool_enabled",true);
        hook_hybris_pool_enabled = conf.getBoolean("hook_hybris_pool_enabled",true);
        hook_c3p0_pool_enabled = conf.getBoolean("hook_c3p0_pool_enabled",true);
        hook_druid_pool_enabled = conf.getBoolean("hook_druid_pool_enabled",false);
        hook_dump_enabled = conf.getBoolean("hook_dump_enabled",false);
        // Creates the dump directory when dumping is on. Any throwable from getDumpBase or mkdirs
        // is swallowed so apply still reaches the remaining settings, and the mkdirs result is not
        // checked.
        if(hook_dump_enabled){
            try{
                File f=getDumpBase();
                if(!f.exists()){
                    f.mkdirs();
                }
            }catch(Throwable t){}
        }

        ojdbc6_enabled=conf.getBoolean("ojdbc6_enabled", false);
        // Falls back to "logsink_enabled" and then false; it must be read before the four
        // hooklog_* lines, which default to it.
        hooklog_enabled=conf.getBoolean("hooklog_enabled", conf.getBoolean("logsink_enabled", false));
        hooklog_logback_enabled=conf.getBoolean("hooklog_logback_enabled", hooklog_enabled);
        hooklog_tomcat_enabled=conf.getBoolean("hooklog_tomcat_enabled", hooklog_enabled);
        hooklog_custom_methods=conf.getValue("hooklog_custom_methods","");
        hooklog_log4j_enabled=conf.getBoolean("hooklog_log4j_enabled", hooklog_enabled);
        // Runs after every field it reads (the patterns and hooklog_*) is updated.
        updateHookSignature();
        
        HttpURLConnection=conf.getBoolean("HttpURLConnection", true);
        HttpURLConnection_weblogic=conf.getBoolean("HttpURLConnection_weblogic", true);
	}
	
	/**
	 * Linear scan that returns true on the first prefix the name starts with. An empty prefix
	 * entry would match every name. A null name throws NullPointerException once there is at least
	 * one prefix.
	 */
	public static boolean isIgnoreMethodPrefix(String name){
	    for(int i=0;i<_hook_method_ignore_prefix_len;i++){
	        if(name.startsWith(_hook_method_ignore_prefix[i])){
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Checks the set built from hook_method_ignore_classes in apply; before apply runs, that set
	 * starts empty.
	 */
	public static boolean isIgnoreMethodClass(String classname){
	    return _hook_method_ignore_classes.hasKey(classname);
	}
	/**
	 * Returns the value from the last apply; comparing two readings shows whether any folded
	 * setting changed between them.
	 */
	public static int getHookSignature() {
		return hook_signature;
	}

    /**
     * Rewrites each element of p in place, replacing c with d; p and its elements must not be
     * null.
     */
    private static void replace(String[] p, char c, char d)  {
       for(int i=0;i<p.length;i++){
           p[i]=p[i].replace(c, d);
       }
    }
    // Combines the hook-related settings into one value so changes can be detected.
    private static void updateHookSignature() {
        // XOR makes the result independent of the order in which fields are folded. A throwable
        // stops the folding and leaves hook_signature with whatever was folded before it.
        try {
            hook_signature = hook_reset;
            hook_signature ^= hook_service_patterns.hashCode();
            hook_signature ^= hook_httpservlet_classes.hashCode();
            hook_signature ^= hook_jdbc_pstmt_classes.hashCode();
            hook_signature ^= hook_jdbc_stmt_classes.hashCode();
            hook_signature ^= hook_jdbc_cstmt_classes.hashCode();
            hook_signature ^= hook_jdbc_rs_classes.hashCode();
            hook_signature ^= hook_connection_open_patterns.hashCode();
            hook_signature ^= hook_method_patterns.hashCode();
            hook_signature ^= hook_jsp_patterns.hashCode();
            hook_signature ^= hook_httpc_patterns.hashCode();
            hook_signature ^= hook_trace_helper_start_patterns.hashCode();
            hook_signature ^= hook_trace_helper_end_patterns.hashCode();
            hook_signature ^= hook_method_supers.hashCode();
            hook_signature ^= hook_method_interfaces.hashCode();
            hook_signature ^= hook_service_supers.hashCode();
            hook_signature ^= hook_service_interfaces.hashCode();
            hook_signature ^= hook_method_debug_patterns.hashCode();
            hook_signature ^= hook_custom_open_patterns.hashCode();
            hook_signature ^= hook_custom_close_patterns.hashCode();
            hook_signature ^= hook_exception_handler.hashCode();
            hook_signature ^= hooklog_custom_methods.hashCode();
            // Folds in a setting held by ConfCollection, so a change there also changes the
            // signature.
            hook_signature ^= ConfCollection.collection_nonstatic_holders.hashCode();
            // A fixed string's hash is XORed in only when hooklog_enabled is true, so turning the
            // flag on or off changes the signature.
            if (hooklog_enabled) {
                hook_signature ^= "hooklog_enabled".hashCode();
            }
        } catch (Throwable t) {
        }
    }
	
	/**
	 * Resolved once on first use; later calls return the same File even if the home directory
	 * would now resolve differently.
	 */
	private static File dumpbase = null;
	public static File getDumpBase(){
	    if(dumpbase==null){
	        dumpbase=new File(Configure.getHomeDir(),"classes");
	    }
	    return dumpbase;
	}
}
