// Stand-in for the cluster event service: subscription API.
package oracle.clsce;

public interface ClusterEvents {
    void subscribe(String filter, EventHandler handler, int flags) throws ClusterEventsException;

    void waitEvent(int millis) throws ClusterEventsException;

    boolean isConnected();

    void unsubscribe();
}
