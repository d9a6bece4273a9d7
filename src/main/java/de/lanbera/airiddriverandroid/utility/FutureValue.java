package de.lanbera.airiddriverandroid.utility;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Class that can be used with async and releases a value when it is set.
 */
public class FutureValue<T> implements Future<T> {
    //region Constants And Members

    /**
     * Flag wheather the future-operation is completed.
     */
    private boolean done = false;
    /**
     * Flag wheather the future-operation was aborted.
     */
    private boolean cancelled = false;
    /**
     * Value to hand out.
     */
    @SuppressWarnings({"Convert2Diamond", "InstanceVariableMayNotBeInitialized"})
    private T value;
    /**
     * Callback to inform.
     */
    @Nullable
    private Callback callback;

    //endregion

    /**
     * Creates a new FutureValue.
     */
    @SuppressWarnings("null")
    public FutureValue() {
        //noinspection ConstantConditions
        this(null);
    }

    /**
     * Creates a new FutureValue with callback.
     *
     * @param callback callback to inform when value is set.
     */
    public FutureValue(@Nullable Callback callback) {
        // value stays null until set, so get returns null after cancellation or timeout.
        value = null;
        this.callback = callback;
    }

    /**
     * Adds a callback, if it does not already exist.
     *
     * @param callback callback to add
     * @return true if added - false if already exists
     */
    public synchronized boolean setCallback(@Nullable Callback callback){
        // The first non-null callback is kept; later ones are refused and never called.
        boolean added = false;
        if(this.callback == null){
            this.callback = callback;
            added = true;
        }
        return added;
    }

    //region stati

    /**
     * Gets a value indicating the completion status of the future operation.
     *
     * @return <code>true</code> if completed
     */
    @Override
    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Gets a value indicating the canceled status of the future operation.
     *
     * @return <code>true</code> if canceled
     */
    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancels the the future operation.
     *
     * @param mayInterruptIfRunning parameter is currently ignored.
     * @return <code>true</code> if cancellation was possible
     */
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling or setting is only possible once; whichever happens first wins and the other
        // returns false.
        boolean ret = !isDone() && !isCancelled();
        if (ret) {
            cancelled = true;
            if (callback != null) {
                // The callback runs while this object's monitor is held, so it must not wait for
                // another thread that calls into this object.
                callback.onComplete(false);
            }
        }
        return ret;
    }

    //endregion

    //region waiting

    /**
     * Releases the value.
     *
     * @return value
     */
    @Override
    public T get() {
        // A timeout of 0 means wait without limit.
        return get(0, TimeUnit.SECONDS);
    }

    /**
     * Rleases the value until given timeout, then returns <code>null</code>.
     *
     * @param timeout  maximum waiting time
     * @param timeUnit the time unit of the timeout argument
     * @return value or <code>null</code> if timeout exceeded
     */
    @Override
    public T get(long timeout, @NonNull TimeUnit timeUnit) {
        long start = System.currentTimeMillis();
        T ret = null;
        // Busy wait with yield instead of wait/notify, so a waiting thread keeps using CPU until
        // done, cancelled or timed out.
        while (true) {
            Thread.yield();
            if (isDone()) {
                ret = value;
                break;
            }
            if (isCancelled()) {
                break;
            }
            // For example get(5, SECONDS) stops after 5000 ms measured from the call; a timeout of
            // 0 or less never expires.
            if (timeout > 0 && (System.currentTimeMillis() - start) >= timeUnit.toMillis(timeout)) {
                break;
            }
        }
        return ret;
    }

    /**
     * Sets the value to be released in {@link #get} and {@link #get(long, TimeUnit)}
     *
     * @param value value to be releases in get
     * @return <code>true</code> if completed value is set
     */
    public synchronized boolean set(T value) {
        // A value is ignored after cancellation, so a late producer cannot complete a cancelled
        // future.
        boolean ret = !isCancelled() && !isDone();
        if (ret) {
            this.value = value;
            done = true;
            if (callback != null) {
                //notify listener
                callback.onComplete(true);
            }
        }
        return ret;
    }

    //endregion

    //region Sub Types

    /**
     * Callback-delegate to inform when result is set.
     */
    public interface Callback {
        /**
         * Called when the result is set or was canceled.
         *
         * @param success result is set - if false the result is canceled - and {@link #get} will return <code>null</code>
         */
        void onComplete(boolean success);
    }

    //endregion
}
