/*
 * Part of the bridge stand-in: the Promise that a JavaScript call hands to a native method. It keeps
 * how the method settled it (the value, or the error code and message) for the caller to read, and
 * lets the caller wait for a method that settles it on another thread.
 */
package com.zenvivex.yourbox.host;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class JsPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile boolean rejected;
    private volatile Object value;
    private volatile String code;
    private volatile String message;
    private volatile Throwable error;

    /** Waits up to ten seconds for the promise to settle, running the main looper meanwhile. */
    public JsPromise await() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!settled.await(10, TimeUnit.MILLISECONDS)) {
            ShadowLooper.idleMainLooper();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the promise was never settled");
            }
        }
        return this;
    }

    public boolean isRejected() {
        return rejected;
    }

    /** The resolved value; fails when the promise was rejected. */
    public Object value() {
        if (rejected) {
            throw new AssertionError("rejected " + code + ": " + message, error);
        }
        return value;
    }

    public String code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        this.rejected = true;
        this.code = code;
        this.message = message;
        this.error = throwable;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable, null);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message, throwable, null);
    }

    @Override
    public void reject(Throwable throwable) {
        reject(null, throwable.getMessage(), throwable, null);
    }

    @Override
    public void reject(Throwable throwable, WritableMap userInfo) {
        reject(null, throwable.getMessage(), throwable, userInfo);
    }

    @Override
    public void reject(String code, WritableMap userInfo) {
        reject(code, null, null, userInfo);
    }

    @Override
    public void reject(String code, Throwable throwable, WritableMap userInfo) {
        reject(code, throwable.getMessage(), throwable, userInfo);
    }

    @Override
    public void reject(String code, String message, WritableMap userInfo) {
        reject(code, message, null, userInfo);
    }

    @Override
    @Deprecated
    public void reject(String message) {
        reject(null, message, null, null);
    }
}
