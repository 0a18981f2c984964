/*
 * A job registered with TaskExecutor; process writes its output into the given TaskResult.
 */
package valvadex.weaving.v1;

public interface ITask {
	public void process(TaskResult result);
}
