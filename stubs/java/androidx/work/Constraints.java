/*
 * WorkManager stand-in: a work request's conditions. The stand-in does not wait for them;
 * UploadWorker checks the network itself and asks for a retry without one.
 */
package androidx.work;

public final class Constraints {
	private Constraints() {
	}

	public static final class Builder {
		public Builder setRequiredNetworkType(NetworkType networkType) {
			return this;
		}

		public Constraints build() {
			return new Constraints();
		}
	}
}
