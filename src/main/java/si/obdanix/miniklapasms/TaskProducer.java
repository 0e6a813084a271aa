/*
 * Contract for a task that registers, unregisters and notifies TaskObserver instances.
 */
package si.obdanix.miniklapasms;

public interface TaskProducer {
	public void registerObserver(TaskObserver observer);

	public void unregisterObserver(TaskObserver observer);

	public void notifyObservers();
}
