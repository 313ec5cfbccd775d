/*
 * WorkManager stand-in: a work request's conditions. The stand-in keeps them but does not wait for
 * them; UploadWorker checks the network itself and asks for a retry without one.
 */
package androidx.work;

public final class Constraints {
	final NetworkType requiredNetworkType;

	private Constraints(NetworkType requiredNetworkType) {
		this.requiredNetworkType = requiredNetworkType;
	}

	public static final class Builder {
		private NetworkType requiredNetworkType;

		public Builder setRequiredNetworkType(NetworkType networkType) {
			requiredNetworkType = networkType;
			return this;
		}

		public Constraints build() {
			return new Constraints(requiredNetworkType);
		}
	}
}
