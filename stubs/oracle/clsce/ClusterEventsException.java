// Stand-in for the cluster event service: error while subscribing or waiting.
package oracle.clsce;

public class ClusterEventsException extends Exception {
    public ClusterEventsException(String message, Throwable cause) {
        super(message, cause);
    }
}
