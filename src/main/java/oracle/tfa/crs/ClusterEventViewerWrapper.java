/*
 * Lets callers ask a cluster event viewer thread to stop through one method.
 */
package oracle.tfa.crs;

public interface ClusterEventViewerWrapper {
    void stopThread();
}
