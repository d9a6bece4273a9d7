package de.lanbera.airiddriverandroid.utility;

/**
 * Simple lock for syncing threads.
 */
public class Lock {
    //region Constants And Members

    /**
     * Locked flag.
     */
    private boolean locked;

    //endregion

    //region Construction

    /**
     * Creates a new instance of the type {@link Lock}.
     *
     * @param locked initial state of lock
     */
    public Lock(boolean locked) {
        // Passing true creates the lock already held, so the first lock() blocks until someone
        // unlocks it.
        this.locked = locked;
    }

    //endregion

    //region lock/unlock

    /**
     * Locks the thread if not already locked.
     * <p/>
     * Has to be synchronized to synch before {@link #unlock}.
     */
    public synchronized void lock() {
        boolean interrupted = false;
        // The loop re-checks the flag because notify may wake a thread that finds the lock already
        // taken again.
        while (locked) {
            try {
                // wait for unlock
                wait();
            } catch (InterruptedException e) {
                // keep waiting; the interrupt is passed on once the lock is taken
                interrupted = true;
            }
        }
        // lock if not locked
        locked = true;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Unlocks the thread.
     */
    public synchronized void unlock() {
        // Unlock does not check the owner, so any thread can release the lock.
        locked = false;
        // notify wakes only one waiter, which fits since only one thread can take the lock.
        notify();
    }

    //endregion
}
