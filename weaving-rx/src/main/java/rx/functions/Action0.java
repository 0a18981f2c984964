/*
 * Empty class marked SkipLoad, giving ScheduledAction's constructor a parameter type to name.
 */
package rx.functions;

import valvadex.agent.api.weaving.SkipLoad;

@SkipLoad
public class Action0 {
}
