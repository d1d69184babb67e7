// Stand-in for the cluster's constants.
package oracle.ops.mgmt.cluster;

public class Constants {
    public static final String LINE_SEPARATOR = "\n";
}
