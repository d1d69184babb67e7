// Stand-in for the cluster event service: receives delivered events.
package oracle.clsce;

public interface EventHandler {
    void handleEvent(Event event, int version);
}
