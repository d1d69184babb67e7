// Stand-in for the cluster's command library: error raised when a tool cannot be run.
package oracle.cluster.cmdtools;

public class CmdToolUtilException extends Exception {
    public CmdToolUtilException(String msgId, Object[] args) {
        super(String.format(msgId, args));
    }
}
