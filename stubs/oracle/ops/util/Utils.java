// Stand-in for the cluster's utilities: joins output lines.
package oracle.ops.util;

public class Utils {
    public static String getString(String[] lines, String separator) {
        return String.join(separator, lines);
    }
}
