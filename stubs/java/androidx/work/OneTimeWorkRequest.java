/*
 * WorkManager stand-in: one run of a worker class with its input data, after an initial delay.
 */
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class OneTimeWorkRequest {
	final Class<? extends Worker> workerClass;
	final Data inputData;
	final long initialDelayMillis;

	private OneTimeWorkRequest(Builder builder) {
		workerClass = builder.workerClass;
		inputData = builder.inputData;
		initialDelayMillis = builder.initialDelayMillis;
	}

	public static final class Builder {
		private final Class<? extends Worker> workerClass;
		private Data inputData = new Data.Builder().build();
		private long initialDelayMillis;

		public Builder(Class<? extends Worker> workerClass) {
			this.workerClass = workerClass;
		}

		public Builder setInputData(Data inputData) {
			this.inputData = inputData;
			return this;
		}

		/**
		 * The constraints are thrown away here, unlike in WorkManager, where the request keeps
		 * them and runs only once they hold.
		 */
		public Builder setConstraints(Constraints constraints) {
			return this;
		}

		public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
			initialDelayMillis = timeUnit.toMillis(duration);
			return this;
		}

		public OneTimeWorkRequest build() {
			return new OneTimeWorkRequest(this);
		}
	}
}
