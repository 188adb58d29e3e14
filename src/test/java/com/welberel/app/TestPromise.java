/*
 * Records the outcome of a React Native promise and lets a test block until it settles, since a
 * module may resolve on another thread. The latch lets value() and rejection() go on once a
 * resolve or a reject has run. A non-null code marks a rejection, and each accessor asserts the
 * outcome it expects.
 */
package com.welberel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A JS promise that a test waits on. */
public class TestPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    /**
     * These fields are volatile so that writes made on a module's thread are seen by the test
     * thread.
     */
    private volatile Object value;
    private volatile String code;
    private volatile String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.countDown();
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
        settled.countDown();
    }

    /** The value it resolved with; fails if it was rejected. */
    public Object value() throws InterruptedException {
        await();
        assertNull("rejected: " + code + " " + message, code);
        return value;
    }

    /** "code: message" of its rejection; fails if it resolved. */
    public String rejection() throws InterruptedException {
        await();
        assertNotNull("resolved: " + value, code);
        // This "code: message" form is the string the tests compare.
        return code + ": " + message;
    }

    private void await() throws InterruptedException {
        // A promise that never settles fails the test after 30 seconds instead of blocking it.
        assertTrue("promise not settled", settled.await(30, TimeUnit.SECONDS));
    }
}
