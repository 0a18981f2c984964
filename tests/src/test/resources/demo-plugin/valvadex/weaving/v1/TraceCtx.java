/*
 * Empty context type that Trace.start returns and Trace.end takes back; it holds no fields.
 */
package valvadex.weaving.v1;

public class TraceCtx {
}
