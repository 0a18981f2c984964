/*
 * Woven around the server bind so the host and port are printed as a banner and published as
 * system properties before binding proceeds.
 */
package akka.http.scaladsl;

import akka.http.scaladsl.settings.ServerSettings;
import akka.stream.scaladsl.Source;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

@Weaving

public class HttpExt  {
	
	private Source tcpBind(String host, int port, ServerSettings settings){
		System.out.println("#####################################################");
		System.out.println("####### HTTP START "+host+":"+port);
		System.out.println("#####################################################");
		
		// Host localhost and port 8080 give "localhost:8080" and "8080".
		System.setProperty("valvadex.akka.http", host +":"+ port);
		System.setProperty("valvadex.port", Integer.toString(port));
		return (Source)  OriginMethod.call();
	}

}
