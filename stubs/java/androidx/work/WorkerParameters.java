/*
 * WorkManager stand-in: what a worker is made with, here its input data.
 */
package androidx.work;

public final class WorkerParameters {
	final Data inputData;

	public WorkerParameters(Data inputData) {
		this.inputData = inputData;
	}
}
