/*
 * Creates the CRS events monitor as a ClusterEventsMonitor for the given homes and port.
 */
package oracle.tfa.managedprocs;

import oracle.tfa.crs.clients.ClusterEventsMonitor;

public class TfaManagedProcessBuilder {

    public static TfaManagedProcess crsMonitor(String tfaHome, String crsHome, int port) {
        return new ClusterEventsMonitor(tfaHome, crsHome, port);
    }
}
