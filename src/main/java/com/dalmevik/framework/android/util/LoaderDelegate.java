/*
 * Callbacks that report a start, a cancellation or an error, each carrying an opaque cookie object
 * from the caller.
 */
package com.dalmevik.framework.android.util;

public interface LoaderDelegate {

    public void loaderStarted(Object cookie);
    public void loaderCancelled(Object cookie);
    public void loaderError(Object cookie, Throwable error);

}
