/*
 * Pins which cluster events ClusterEventsMonitor forwards, and in what form, without any
 * connection. Reflection replaces the private m_objOutStream field with an ObjectOutputStream over
 * a byte buffer. Each forwarded event then shows up as one serialized Map, read back in the order
 * handled. The events include unchanged and incomplete state changes, a RELOCATE profile
 * operation, version 1, a server pool change and incidents with unknown, missing and known problem
 * keys. Exactly three maps are expected, and the final EOFException proves nothing else was
 * written.
 */
package oracle.tfa.crs.clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.clsce.Event;

class ClusterEventsMonitorTest {

    @Test
    void forwardsOnlyTheKeptEvents() throws Exception {
        ClusterEventsMonitor monitor = new ClusterEventsMonitor("home", "stubs/crs", 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Field stream = ClusterEventsMonitor.class.getDeclaredField("m_objOutStream");
        stream.setAccessible(true);
        // Constructing the ObjectOutputStream writes the stream header that the ObjectInputStream
        // below reads first, so it must be set before any event is handled.
        stream.set(monitor, new ObjectOutputStream(bytes));

        // EVENT_TYPE "other" in the data checks that the forwarded map carries the event's own
        // type instead.
        Map<String, String> changed = Map.of("PREVIOUS_STATE", "ONLINE", "CURRENT_STATE", "OFFLINE", "EVENT_TYPE", "other");
        // Previous and current state are equal, so this is expected not to be forwarded.
        monitor.handleEvent(new Event("CRS_RESOURCE_STATE_CHANGE", Map.of("PREVIOUS_STATE", "ONLINE", "CURRENT_STATE", "ONLINE"), Map.of()), 0);
        // No PREVIOUS_STATE, so this is expected not to be forwarded.
        monitor.handleEvent(new Event("CRS_RESOURCE_STATE_CHANGE", Map.of("CURRENT_STATE", "OFFLINE"), Map.of()), 0);
        monitor.handleEvent(new Event("CRS_RESOURCE_PROFILE_CHANGE", Map.of("PROFILE_OPERATION", "RELOCATE"), Map.of()), 0);
        // The same change as the next line but delivered as version 1, which is expected not to be
        // forwarded.
        monitor.handleEvent(new Event("CRS_RESOURCE_STATE_CHANGE", changed, Map.of()), 1);
        // The first map expected: the property HOST comes back as PROPERTY_HOST.
        monitor.handleEvent(new Event("CRS_RESOURCE_STATE_CHANGE", changed, Map.of("HOST", "node1")), 0);
        // A server pool change with empty maps is still expected to be forwarded, as the second
        // map.
        monitor.handleEvent(new Event("CRS_SERVER_POOL_STATE_CHANGE", Map.of(), Map.of()), 0);
        // an incident whose problem key is unknown or missing is dropped
        monitor.handleEvent(new Event("CHA_INCIDENT_STATE_CHANGE", Map.of("PROBLEM_KEY", "NO_SUCH_KEY"), Map.of()), 0);
        monitor.handleEvent(new Event("CHA_INCIDENT_STATE_CHANGE", Map.of(), Map.of()), 0);
        // The third map expected, with its description, cause and action filled in from the
        // message catalogue for that key.
        monitor.handleEvent(new Event("CHA_INCIDENT_STATE_CHANGE", Map.of("PROBLEM_KEY", "CHA_HOST_CPU_STARVATION"), Map.of()), 0);

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Map<?, ?> state = (Map<?, ?>) in.readObject();
        assertEquals("CRS_RESOURCE_STATE_CHANGE", state.get("EVENT_TYPE"));
        assertEquals("node1", state.get("PROPERTY_HOST"));
        assertEquals("CRS_SERVER_POOL_STATE_CHANGE", ((Map<?, ?>) in.readObject()).get("EVENT_TYPE"));
        Map<?, ?> incident = (Map<?, ?>) in.readObject();
        assertEquals("Host CPU starvation", incident.get("DERIVED_chaKey"));
        assertEquals("Find the busiest processes and reduce their load.", incident.get("DERIVED_chaAction"));
        assertThrows(EOFException.class, in::readObject);
    }
}
