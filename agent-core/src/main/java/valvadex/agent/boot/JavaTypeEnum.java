package valvadex.agent.boot;

/**
 * Server or JVM kinds and the short code that fills {type} in an agent object name.
 */
public enum JavaTypeEnum {
	TOMCAT("TC"), JBOSS("JB"), WILDFLY("WF"), WEBLOGIC("WL"), WEBSPHERE("WS"), JETTY("JT"), JEUS("JE"),
	RESIN("RS"), GLASSFISH("GF"), SPRINGBOOT("SB"), NETTY("NT"), PLAY("PL"), AP("AP");

	private final String shortName;

	JavaTypeEnum(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * Matches a constant or a short code, ignoring case; unknown input is returned as given and
	 * null gives "AP".
	 */
	public static String getShortName(String type) {
		if (type == null)
			return AP.shortName;
		// Matching uses the trimmed text, but unknown input comes back untrimmed. Example: "
		// tomcat " and "tc" give "TC", while "Foo" gives "Foo".
		String t = type.trim();
		for (JavaTypeEnum e : values()) {
			if (e.name().equalsIgnoreCase(t) || e.shortName.equalsIgnoreCase(t))
				return e.shortName;
		}
		return type;
	}
}
