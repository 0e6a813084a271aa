/*
 * Callback through which a task tells a registered observer to read its results.
 */
package si.obdanix.miniklapasms;

public interface TaskObserver {
	public void update();
}
