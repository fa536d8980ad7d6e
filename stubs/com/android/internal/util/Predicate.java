// Stand-in for the platform interface that Android 9 dropped and that ACRA 4.9.2 still implements
// (org.acra.util.IOUtils); the SDK 35 host lacks it, so ACRA.init could not load without it.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
