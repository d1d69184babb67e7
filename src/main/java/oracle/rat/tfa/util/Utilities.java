/*
 * Runs a CRS status check and reads KEY=VALUE files such as install.properties.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import oracle.cluster.cmdtools.CmdToolUtil;
import oracle.cluster.cmdtools.CmdToolUtilException;

public class Utilities {

    /** CRS runs when the CRS home's "crsctl check crs" succeeds. */
    public static boolean isCRSRunning() throws CmdToolUtilException {
        String bindir = Properties.getCRSHome() + File.separator + "bin";
        // Runs crsctl from CRS_HOME/bin on this node; the true or false comes from CmdToolUtil's
        // result for that command.
        return new CmdToolUtil("crsctl", bindir, null).executeLocally(new String[] { "check", "crs" }, null).getBooleanResult();
    }

    /** Reads a KEY=VALUE file, split at the first '='; lines without '=' are skipped. */
    public static HashMap<String, String> readPropertyFile(String path) throws IOException {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String line : Files.readAllLines(Paths.get(path))) {
            int pos = line.indexOf('=');
            // pos > 0 also skips lines starting with '=', which would give an empty key; 'DATA_DIR
            // = /u01/tfa' gives key DATA_DIR and value /u01/tfa, and a repeated key keeps its last
            // value.
            if (pos > 0) {
                map.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
            }
        }
        return map;
    }
}
