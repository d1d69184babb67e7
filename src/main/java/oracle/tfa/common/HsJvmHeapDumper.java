/*
 * Replaces a thread's uncaught-exception handler with one that writes a heap dump of live objects
 * to java.io.tmpdir on OutOfMemoryError. It then prints the stack trace of any uncaught throwable.
 */
package oracle.tfa.common;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

public class HsJvmHeapDumper {

    /** Dumps the heap into java.io.tmpdir when the thread dies of OutOfMemoryError. */
    public static void installDumper(Thread thread) {
        thread.setUncaughtExceptionHandler((t, e) -> {
            if (e instanceof OutOfMemoryError) {
                String file = new File(System.getProperty("java.io.tmpdir"),
                        t.getName() + "-" + ProcessHandle.current().pid() + "-" + System.currentTimeMillis() + ".hprof").getPath();
                try {
                    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, true);
                    System.err.println("Heap dumped to " + file);
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            e.printStackTrace();
        });
    }
}
