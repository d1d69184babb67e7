/*
 * Makes host names usable as tokens, so 'db-1.lan' becomes 'db_1_lan'.
 */
package oracle.rat.tfa.util;

public class StringUtil {

    /** The host name with every character that is not a letter or digit replaced by '_'. */
    public static String getReplacementFor(String host) {
        return host.replaceAll("[^A-Za-z0-9]", "_");
    }
}
