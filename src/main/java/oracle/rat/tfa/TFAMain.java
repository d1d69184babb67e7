/*
 * Starts the daemon for the home named by the first argument. Settings load first, because the
 * data index and the event-map database open under the DATA_DIR they supply. The cluster event
 * viewer starts paused, and the main thread then fills the CRS profile and runtime caches before
 * flagging the CRS handler as done. A shutdown hook stops the viewer, waits up to ten seconds for
 * it, then closes the index and the database.
 */
package oracle.rat.tfa;

import java.io.File;
import java.nio.file.Paths;

import oracle.cluster.cmdtools.SrvmHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Properties;

/** The start: TFAMain <home> runs the cluster event viewer on that home until the JVM shuts down. */
public class TFAMain {

    public static void main(String[] args) throws Exception {
        Properties.getInstance(args[0]);
        IndexGlobals.dataIndexer = new IndexGlobals.DataIndexer(Paths.get(Properties.getTFABase(), "index"));
        DataAccessor.open(new File(Properties.getTFABase(), "bdb"));
        Global.setPauseEventViewer(true);
        ClusterEventViewer viewer = new ClusterEventViewer();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            viewer.stopThread();
            try {
                viewer.join(10000);
                if (IndexGlobals.dataIndexer != null) {
                    IndexGlobals.dataIndexer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This sits after the try, so the database closes even if the join is interrupted or
            // closing the index throws.
            DataAccessor.close();
        }));
        viewer.start();
        SrvmHelper helper = new SrvmHelper();
        helper.queryCrs(Properties.getCRSHome(), SrvmHelper.CRSCTL_PROFILE_FLAG);
        helper.queryCrs(Properties.getCRSHome(), SrvmHelper.CRSCTL_RUNTIME_FLAG);
        Global.setCrsHandlerCompleted(true);
    }
}
