/*
 * Holds a trace context with its current step and an optional extra object, plus a service flag
 * and a time value, in one object.
 */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class LocalContext {
	public Step step;
	public TraceContext context;
	public Object option;
	
	public boolean service;
	public long time1;
	
	public LocalContext(){
		
	}
	public LocalContext(TraceContext ctx, Step step){
		this.context = ctx;
		this.step = step;
	}
	public LocalContext(TraceContext ctx, Step step, Object option){
		this.context = ctx;
		this.step = step;
		this.option = option;
		
	}

}
