/*
 * WorkManager stand-in: the network a work request needs.
 */
package androidx.work;

public enum NetworkType {
	CONNECTED
}
