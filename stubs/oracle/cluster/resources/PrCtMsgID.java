// Stand-in for the cluster's message ids: format strings for crsctl failures.
package oracle.cluster.resources;

public interface PrCtMsgID {
    String CRSCTL_FAIL = "CRSCTL_FAIL: crsctl failed: %s";
    String CRSCTL_NODE_FAIL = "CRSCTL_NODE_FAIL: crsctl failed on node %s: %s";
}
