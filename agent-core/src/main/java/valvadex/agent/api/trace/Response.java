/*
 * Abstracts a response: its status, plus sending a redirect, message or HTML.
 */
package valvadex.agent.api.trace;

public interface Response {

    int getStatus();

    void sendRedirect(String location);

    void sendMessage(String message);

    void sendHtml(String html);

}
