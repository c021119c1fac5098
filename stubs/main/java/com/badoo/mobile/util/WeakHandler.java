// Stand-in for the WeakHandler utility library (com.badoo.mobile.util): only the members this
// project calls, backed by android.os.Handler.
package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts runnables to a looper. The looper's queue holds each runnable strongly until it has run,
 * so a posted lambda is not collected before it runs.
 */
public class WeakHandler {

    private final Handler handler;

    /** Uses the looper of the calling thread, like {@code new Handler()}. */
    public WeakHandler() {
        this(Looper.myLooper());
    }

    public WeakHandler(Looper looper) {
        if (looper == null) throw new IllegalStateException("The calling thread has no Looper");
        handler = new Handler(looper);
    }

    /** @return false when the looper is quitting and the runnable was dropped. */
    public final boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
