/*
 * Wraps runProcess in a named thread that start() launches. A TfaManagedProcessException is logged
 * with that name; other throwables reach the thread's uncaught handler.
 */
package oracle.tfa.managedprocs;

import oracle.rat.tfa.util.TFACLogger;

/** A process of the daemon that runs on a thread of its own from start() until stop(). */
public abstract class TfaManagedProcess {
    private final Thread thread;

    public TfaManagedProcess(String tfaHome, String tfaBase, String name, int port) {
        thread = new Thread(() -> {
            try {
                runProcess();
            } catch (TfaManagedProcessException e) {
                TFACLogger.logger.error(name + " failed", e);
            }
        }, name);
    }

    public void start() {
        // A second call to start throws IllegalThreadStateException.
        thread.start();
    }

    /** Asks the process to stop and waits until it has. */
    public void stop() throws InterruptedException {
        // stopProcess must make runProcess return, or join waits forever; before start, join
        // returns at once.
        stopProcess();
        thread.join();
    }

    public abstract void runProcess() throws TfaManagedProcessException;

    public abstract void stopProcess();
}
