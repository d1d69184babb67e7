/*
 * Drives the whole service through TFAMain.main on fresh homes and then stops it. The first test
 * points the feed-based event client at a temporary file via the clsce.feed system property and
 * starts main. It then checks the CRS caches loaded from stubs/crs, waits for the monitor to
 * create the feed, appends one incident line and waits until the incident is indexed. Finally it
 * finds the running ClusterEventViewer thread, stops it and checks that the viewer and the
 * ClusterEventsMonitor thread both end and that debug logging reached diag/clusterevents.log. The
 * second test starts a viewer whose monitor cannot connect and checks that stopThread still ends
 * it.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Properties;

class TFAMainTest {

    @Test
    void startForwardsEventsOverTlsUntilStopped(@TempDir Path dir) throws Exception {
        Path feed = dir.resolve("events.feed");
        // Must be set before main, because the feed client reads this property when it is
        // constructed; it stays set for the rest of the JVM.
        System.setProperty("clsce.feed", feed.toString());
        // The DEBUG level for the event logger is what makes the writeDataMap line checked at the
        // end appear.
        Path home = TestHome.create(dir.resolve("home"), Paths.get("stubs/crs"), "TFACClusterEventLogger=DEBUG");
        TFAMain.main(new String[] { home.toString() });
        assertTrue(Global.hasCrsHandlerCompleted());
        assertEquals(5, Global.dbUtlCrsProfileList.get("all").size());
        assertEquals(2, Global.dbUtlCrsRuntimeList.get("ora.database.type|ora.orcl.db").size());

        // One 30-second deadline covers both waits; a wait that runs out does not fail by itself,
        // and the next assertion then fails.
        long deadline = System.currentTimeMillis() + 30000;
        // Subscribing creates the feed and starts reading from its current length, so a line
        // written before that would be skipped.
        while (!Files.exists(feed) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // One event per line: the type, then tab-separated KEY=VALUE fields, ending with a newline
        // because only complete lines are delivered. No DERIVED texts are given; the expected
        // content below shows them filled in from the message catalogue.
        Files.writeString(feed, "CHA_INCIDENT_STATE_CHANGE\tPROBLEM_KEY=CHA_HOST_CPU_STARVATION\tSTATE=ABNORMAL\tHOST_NAME="
                + Properties.getHostName() + "\tTARGET_NAME=cluster1\tTARGET_TYPE=clusterware\tTIMESTAMP=2026-12-16 13:00:00\tINSTANCE_NAME=\n");
        while (TestHome.count(home, "chaincidentstate", "RAISED") == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, TestHome.count(home, "content",
                "CHA Event Host CPU starvation Raised on " + Properties.getHostName()
                        + ": Desription Processes on the host wait too long for CPU.: Cause The CPU load exceeds the capacity of the host."
                        + ": Action Find the busiest processes and reduce their load."));

        // Picks the viewer from the live threads by its type; get() throws if main started none.
        ClusterEventViewer viewer = (ClusterEventViewer) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof ClusterEventViewer).findFirst().get();
        viewer.stopThread();
        viewer.join(10000);
        assertFalse(viewer.isAlive());
        // The monitor runs as a thread named ClusterEventsMonitor, and stopping the viewer is
        // expected to end it too.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ClusterEventsMonitor")));
        assertTrue(Files.readString(home.resolve("diag/clusterevents.log")).contains("DEBUG writeDataMap"));

        // Releases the global index and store opened by main, so another test class can open its
        // own.
        IndexGlobals.dataIndexer.close();
        IndexGlobals.dataIndexer = null;
        DataAccessor.close();
    }

    @Test
    void stopEndsTheViewerWhenTheMonitorNeverConnects(@TempDir Path dir) throws Exception {
        Path home = TestHome.create(dir, Paths.get("stubs/crs"));
        // Appends a clientCert entry naming a keystore that does not exist, so the monitor cannot
        // connect.
        Files.writeString(home.resolve("internal/ssl.properties"), "clientCert=" + dir.resolve("missing.jks") + "\n",
                StandardOpenOption.APPEND);
        Properties.getInstance(home.toString());
        ClusterEventViewer viewer = new ClusterEventViewer();
        viewer.start();
        long deadline = System.currentTimeMillis() + 30000;
        // Sleeps until the viewer is inside tfaEventViewer and no ClusterEventsMonitor thread is
        // alive, so the stop below arrives after the failed connect attempt.
        while ((!Arrays.stream(viewer.getStackTrace()).anyMatch(e -> e.getMethodName().equals("tfaEventViewer"))
                || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ClusterEventsMonitor")))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        viewer.stopThread();
        viewer.join(10000);
        assertFalse(viewer.isAlive());
    }
}
