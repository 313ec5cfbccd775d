/*
 * WorkManager stand-in (no registry here serves androidx.work): a worker that runs its doWork on a
 * background thread of WorkManager's.
 */
package androidx.work;

import android.content.Context;

public abstract class Worker {
	private final Context context;
	private final WorkerParameters params;

	public Worker(Context context, WorkerParameters params) {
		this.context = context;
		this.params = params;
	}

	public final Context getApplicationContext() {
		return context;
	}

	public final Data getInputData() {
		return params.inputData;
	}

	public abstract Result doWork();

	/**
	 * What a run asks for: done, or another run after the backoff delay.
	 */
	public static final class Result {
		private static final Result SUCCESS = new Result();
		private static final Result RETRY = new Result();

		private Result() {
		}

		public static Result success() {
			return SUCCESS;
		}

		public static Result retry() {
			return RETRY;
		}
	}
}
