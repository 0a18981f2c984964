package weaving.akkahttp;

import valvadex.agent.api.trace.Response;

/**
 * Holds a status and redirect target for the agent; the woven route and marshaller set status from the response.
 */
public class ResponseWrapper implements Response {


	public String redirect;
	public int status;
	public int getStatus() {
		return status;
	}

	public void sendRedirect(String url) {
		redirect=url;
		
	}

	
	public void sendMessage(String message) {
		
	}

	public void sendHtml(String html) {
		
	}

}
