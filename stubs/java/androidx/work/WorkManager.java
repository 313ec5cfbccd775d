/*
 * WorkManager stand-in: runs each enqueued request's worker on a background thread after its
 * initial delay, and again after the backoff delay for as long as the worker asks for a retry.
 */
package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WorkManager {
	/**
	 * WorkManager's default backoff before a retried run.
	 */
	static final long BACKOFF_MILLIS = 30_000;

	private static WorkManager instance;

	private final Context context;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "WorkManager");
		thread.setDaemon(true);
		return thread;
	});

	private WorkManager(Context context) {
		this.context = context;
	}

	public static synchronized WorkManager getInstance(Context context) {
		if (instance == null) {
			instance = new WorkManager(context.getApplicationContext());
		}
		return instance;
	}

	public void enqueue(OneTimeWorkRequest request) {
		executor.schedule(() -> run(request), request.initialDelayMillis, TimeUnit.MILLISECONDS);
	}

	private void run(OneTimeWorkRequest request) {
		Worker.Result result;
		try {
			Worker worker = request.workerClass
				.getConstructor(Context.class, WorkerParameters.class)
				.newInstance(context, new WorkerParameters(request.inputData));
			result = worker.doWork();
		} catch (Exception e) {
			Log.e("WorkManager", "Work " + request.workerClass.getName() + " failed", e);
			return;
		}
		if (result == Worker.Result.retry()) {
			executor.schedule(() -> run(request), BACKOFF_MILLIS, TimeUnit.MILLISECONDS);
		}
	}
}
