/*
 * Holds process-wide state as static fields of the nested Global class, shared by the start, the
 * CRS caches and the cluster event viewer. Flags written by one thread and read by another are
 * volatile. The critical-event list is appended only through a synchronized method.
 */
package oracle.rat.tfa.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.util.Properties;

public class Globals {

    /**
     * State shared by the CRS caches, the cluster event viewer and the start. The CHA switches
     * come from the home's config.properties.
     */
    public static class Global {
        /**
         * These stay null until a CRS query fills them; SrvmHelperTest sees a '-f' query fill the
         * profile list and hash, with the hash keyed 'type|name', and a '-v' query fill the
         * runtime list.
         */
        public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsProfileList = null;
        public static HashMap<String, HashMap<String, String>> dbUtlCrsProfileHash = null;
        public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList = null;
        private static volatile boolean dbUtlProfileDone = false;
        private static volatile boolean dbUtlRuntimeDone = false;

        /**
         * List.of makes this list immutable, while availableProtocols below is an ordinary mutable
         * list.
         */
        public static List<String> restrictedProtocols = List.of("SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1");
        public static List<String> availableProtocols = new ArrayList<String>();

        /**
         * TFAMain sets this to true before the viewer thread starts, and sets crsHandlerCompleted
         * to true once both CRS queries have returned.
         */
        private static volatile boolean pauseEventViewer = false;
        private static volatile boolean crsHandlerCompleted = false;

        public static Set<String> chaAbnormalEvents = new HashSet<String>();
        public static boolean fixIndexCorruption = false;
        public static List<EventMapEntity> criticalEvents = new ArrayList<EventMapEntity>();
        /**
         * Properties puts the 'chatfa' address from config.properties here, and that value may be
         * null.
         */
        public static Map<String, String> userAddresses = new HashMap<String, String>();

        public static void setDbUtlProfileDone(boolean done) {
            dbUtlProfileDone = done;
        }

        public static void setDbUtlRuntimeDone(boolean done) {
            dbUtlRuntimeDone = done;
        }

        public static boolean getPauseEventViewer() {
            return pauseEventViewer;
        }

        public static void setPauseEventViewer(boolean pause) {
            pauseEventViewer = pause;
        }

        public static boolean hasCrsHandlerCompleted() {
            return crsHandlerCompleted;
        }

        public static void setCrsHandlerCompleted(boolean completed) {
            crsHandlerCompleted = completed;
        }

        public static boolean isChaAutoCollect() {
            // The value is re-read from the current config on each call: an absent key gives
            // false, and only 'true' in any case, after trimming, gives true.
            return Boolean.parseBoolean(Properties.getTFAProperty(Properties.config, "chaAutoCollect"));
        }

        public static boolean isChaNotification() {
            return Boolean.parseBoolean(Properties.getTFAProperty(Properties.config, "chaNotification"));
        }

        /**
         * Keeps the critical event and returns its collection id, made from the event's type and
         * time; the caller appends the host.
         */
        public static synchronized String addToCriticalEvents(EventMapEntity event) {
            criticalEvents.add(event);
            // For type 'NODE_DOWN' at instant 1234 this returns 'NODE_DOWN_1234_'.
            return event.getEventType() + "_" + event.getInstantTime() + "_";
        }
    }
}
