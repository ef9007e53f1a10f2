// Stand-in for Google Play services' PendingResult (play-services-base): a result that is already
// known, handed to its callback on the main looper as Google Play services does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Concrete here; Google Play services' PendingResult is abstract.
 */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
