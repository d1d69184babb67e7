// Stand-in for the cluster's trace facility: prints to stderr when -Dsrvm.trace=true.
package oracle.ops.mgmt.trace;

public class Trace {
    public static void out(String msg) {
        if (Boolean.getBoolean("srvm.trace")) {
            System.err.println(msg);
        }
    }
}
