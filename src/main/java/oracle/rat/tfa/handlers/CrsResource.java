/*
 * Turns a CRS resource event into a full re-query of one CRS cache, choosing the mode from the
 * event type.
 */
package oracle.rat.tfa.handlers;

import java.util.HashMap;

import oracle.cluster.cmdtools.SrvmHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class CrsResource {

    /**
     * Keeps the global CRS caches current: a profile change refreshes the profile cache, a state
     * or server pool change the runtime cache.
     */
    public static void eventHandler(String eventType, HashMap<String, String> rec, HashMap<String, String> dataMap, String operation) {
        // Only the exact type CRS_RESOURCE_PROFILE_CHANGE picks the profile flag; every other
        // type, unknown ones included, picks runtime.
        String mode = eventType.equals("CRS_RESOURCE_PROFILE_CHANGE") ? SrvmHelper.CRSCTL_PROFILE_FLAG : SrvmHelper.CRSCTL_RUNTIME_FLAG;
        TFACLogger.scanlogger.info("CrsResource " + eventType + " " + operation + ": refreshing CRS cache " + mode);
        try {
            new SrvmHelper().queryCrs(Properties.getCRSHome(), mode);
        } catch (Exception e) {
            TFACLogger.scanlogger.error("CrsResource failed to refresh CRS cache " + mode, e);
        }
    }
}
