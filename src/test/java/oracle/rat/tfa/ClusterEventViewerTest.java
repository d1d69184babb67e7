/*
 * Exercises ClusterEventViewer.handleEvent against a throwaway home, calling it directly on the
 * test thread. setUp copies crsctl and its profile and runtime data into a temporary CRS home,
 * starts a local fake SMTP server, and builds a home whose config points mail at that server. It
 * then loads Properties, opens the data index and the BDB store, and creates one viewer. All tests
 * share that viewer, the index, the store and the Global caches, so what one test indexes or
 * caches is still there for the next. Each test that flips a config flag restores it in a finally
 * block, so the others always see chaAutoCollect=true and chaNotification=false. Mails received by
 * the server thread are queued in mails for the notification test to poll.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Properties;

class ClusterEventViewerTest {
    /**
     * Because the field is static, JUnit makes one directory for the whole class, and every test
     * writes into the same home.
     */
    @TempDir
    static Path dir;
    /**
     * The copied CRS home; the first test appends to its data/profile.txt, so that file keeps the
     * extra resource for later tests.
     */
    static Path crs;
    static Path home;
    /**
     * The name Properties reports for this machine; incidents are built for this host, and an
     * incident for any other host is expected not to be indexed.
     */
    static String host;
    /**
     * Listens on a free port chosen by the system, and that port is written into the home's config
     * as mail.smtp.port.
     */
    static ServerSocket smtp;
    /**
     * One entry per received message body, filled by the server thread and drained by polling; it
     * is unbounded, so unread mails pile up.
     */
    static final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();
    /**
     * Never started as a thread here; each test calls handleEvent synchronously, so the effects
     * can be asserted right after the call.
     */
    static ClusterEventViewer viewer;

    @BeforeAll
    static void setUp() throws Exception {
        crs = dir.resolve("crs");
        // Paths are resolved against the working directory, so the tests must run from the project
        // root where stubs/crs lives.
        for (String file : List.of("bin/crsctl", "data/profile.txt", "data/runtime.txt")) {
            Files.createDirectories(crs.resolve(file).getParent());
            // COPY_ATTRIBUTES keeps the file permissions, so the copied bin/crsctl stays
            // executable when the viewer runs it.
            Files.copy(Paths.get("stubs/crs", file), crs.resolve(file), StandardCopyOption.COPY_ATTRIBUTES);
        }
        // Port 0 lets the system pick a free port; a backlog of 5 is enough because the server
        // handles one connection at a time.
        smtp = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
        Thread server = new Thread(ClusterEventViewerTest::serveSmtp);
        // As a daemon thread, the endless accept loop cannot keep the JVM alive; it ends when
        // tearDown closes the socket and accept throws.
        server.setDaemon(true);
        server.start();
        // Auto-collection is on and notification is off by default; chatfa names the recipient
        // that the mail test expects, and the SMTP host and port send mail to the fake server.
        home = TestHome.create(dir.resolve("home"), crs, "chaAutoCollect=true", "chaNotification=false", "chatfa=dba@localhost",
                "mail.smtp.host=localhost", "mail.smtp.port=" + smtp.getLocalPort());
        // Loads the home's configuration before the host name is read and before the indexer, the
        // store and the viewer are set up.
        Properties.getInstance(home.toString());
        host = Properties.getHostName();
        // The indexer is a global that the viewer writes through; it points at home/index, the
        // folder TestHome.count reads.
        IndexGlobals.dataIndexer = new IndexGlobals.DataIndexer(home.resolve("index"));
        DataAccessor.open(home.resolve("bdb").toFile());
        viewer = new ClusterEventViewer();
    }

    @AfterAll
    static void tearDown() throws IOException {
        // The indexer is closed and then nulled, and the store is closed, so another test class
        // can open its own over a different home.
        IndexGlobals.dataIndexer.close();
        IndexGlobals.dataIndexer = null;
        DataAccessor.close();
        smtp.close();
    }

    /** Takes each mail: answers every command with 250, DATA with 354, and keeps what comes before the ".". */
    static void serveSmtp() {
        // Serves connections one after another; a second client waits in the backlog until the
        // current conversation ends.
        while (true) {
            try (Socket socket = smtp.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                out.print("220 test\r\n");
                out.flush();
                // A null builder means command mode; a non-null builder means the lines are body
                // lines after DATA.
                StringBuilder mail = null;
                // The conversation ends on QUIT or at end of stream without a reply; a body not
                // yet closed by "." is never queued.
                for (String line = in.readLine(); line != null && !line.startsWith("QUIT"); line = in.readLine()) {
                    // Body lines are stored as sent, one per line, with no removal of a leading
                    // dot.
                    if (mail != null && !line.equals(".")) {
                        mail.append(line).append('\n');
                        continue;
                    }
                    // The "." line closes the body and queues it; as "." is not DATA, the builder
                    // then resets to null and the reply is 250. Trace: MAIL FROM gives 250, DATA
                    // gives 354, the body lines are kept, "." queues the mail and gives 250, and
                    // QUIT ends the loop.
                    if (mail != null) {
                        mails.add(mail.toString());
                    }
                    mail = line.startsWith("DATA") ? new StringBuilder() : null;
                    out.print(mail != null ? "354 go on\r\n" : "250 ok\r\n");
                    out.flush();
                }
            } catch (IOException e) {
                // Any I/O error ends the thread for good, both the accept failure after tearDown
                // and an error in the middle of a conversation.
                return;
            }
        }
    }

    /**
     * Reads the arguments as key/value pairs, for example event("A", "1", "B", "2") gives {A=1,
     * B=2}; a repeated key keeps its last value, and an odd count throws on the missing value.
     */
    static HashMap<String, String> event(String... keyValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Builds a CHA incident for the fixed target cluster1 of type clusterware. DERIVED_chaKey is
     * problemKey + " text", so a key of CHA_X is expected back as "CHA_X text" in indexed content
     * and mail subjects. The map is new and mutable, so a caller can override a field before
     * handling it.
     */
    static HashMap<String, String> incident(String problemKey, String state, String host, String time) {
        return event("EVENT_TYPE", "CHA_INCIDENT_STATE_CHANGE", "PROBLEM_KEY", problemKey, "STATE", state,
                "HOST_NAME", host, "TARGET_NAME", "cluster1", "TARGET_TYPE", "clusterware", "TIMESTAMP", time,
                "INSTANCE_NAME", "", "DERIVED_chaKey", problemKey + " text", "DERIVED_chaDesc", "desc",
                "DERIVED_chaCause", "cause", "DERIVED_chaAction", "action", "PROPERTY_SOURCE", "cha");
    }

    @Test
    void resourceEventsRefreshTheCrsCaches() throws Exception {
        // The trailing blank line closes the appended resource block; the file grows for the rest
        // of the class.
        Files.writeString(crs.resolve("data/profile.txt"), "NAME=ora.sales.svc\nTYPE=ora.service.type\nAUTO_START=restore\n\n",
                StandardOpenOption.APPEND);
        // A profile ADD is expected to reload the profile cache from crsctl, so the new service
        // appears first under its type.
        viewer.handleEvent(event("EVENT_TYPE", "CRS_RESOURCE_PROFILE_CHANGE", "PROFILE_OPERATION", "ADD"));
        assertEquals("ora.sales.svc", Global.dbUtlCrsProfileList.get("ora.service.type").get(0).get("NAME"));

        // The cache is cleared so that a reload can be seen: a reload fills the field again, and
        // no reload leaves it null.
        Global.dbUtlCrsRuntimeList = null;
        // Previous and current state are both ONLINE, so no change is seen and the cache is
        // expected to stay null.
        viewer.handleEvent(event("EVENT_TYPE", "CRS_RESOURCE_STATE_CHANGE", "PREVIOUS_STATE", "ONLINE", "CURRENT_STATE", "ONLINE"));
        assertNull(Global.dbUtlCrsRuntimeList);
        // Only DERIVED_STATE differs from the previous state here; the test expects that alone to
        // count as a change and to trigger a reload keyed "type|name".
        viewer.handleEvent(event("EVENT_TYPE", "CRS_RESOURCE_STATE_CHANGE", "PREVIOUS_STATE", "ONLINE", "DERIVED_STATE", "OFFLINE"));
        assertEquals(2, Global.dbUtlCrsRuntimeList.get("ora.database.type|ora.orcl.db").size());
    }

    @Test
    void incidentsAreIndexedWhenRaisedAndCleared() throws Exception {
        // A NORMAL with no earlier raise, and an ABNORMAL from another host, are both expected to
        // leave nothing indexed under the problem key.
        viewer.handleEvent(incident("CHA_HOST_MEMORY_PRESSURE", "NORMAL", host, "2026-12-16 10:00:00"));
        viewer.handleEvent(incident("CHA_HOST_MEMORY_PRESSURE", "ABNORMAL", "other-" + host, "2026-12-16 10:00:00"));
        assertEquals(0, TestHome.count(home, "name", "CHA_HOST_MEMORY_PRESSURE"));

        HashMap<String, String> raised = incident("CHA_HOST_MEMORY_PRESSURE", "ABNORMAL", host, "2026-12-16 10:01:00");
        // Quotes, a backslash and a newline in the description check that they reach the indexed
        // content unchanged.
        raised.put("DERIVED_chaDesc", "free \"memory\" below C:\\limit\nof the host");
        viewer.handleEvent(raised);
        // Expected content is "CHA Event <chaKey> Raised on <host>: Desription <desc>: Cause
        // <cause>: Action <action>", spelled as the viewer writes it; the exact TermQuery requires
        // the whole text to match.
        assertEquals(1, TestHome.count(home, "content", "CHA Event CHA_HOST_MEMORY_PRESSURE text Raised on " + host
                + ": Desription free \"memory\" below C:\\limit\nof the host: Cause cause: Action action"));
        // Open incidents are tracked as problem key plus host name, joined with no separator.
        assertTrue(Global.chaAbnormalEvents.contains("CHA_HOST_MEMORY_PRESSURE" + host));
        // The clear uses the ISO form with T and Z, which the viewer is expected to accept as well
        // as the plain form.
        viewer.handleEvent(incident("CHA_HOST_MEMORY_PRESSURE", "NORMAL", host, "2026-12-16T10:05:00Z"));
        assertFalse(Global.chaAbnormalEvents.contains("CHA_HOST_MEMORY_PRESSURE" + host));
        assertEquals(1, TestHome.count(home, "content",
                "CHA Event CHA_HOST_MEMORY_PRESSURE text Cleared on host " + host + " Reason : Cleared by CHA"));
        // The raise and the clear each index their DERIVED_chaKey as a dynamic field, with the
        // field name lowercased.
        assertEquals(2, TestHome.count(home, "dynamic_content.derived_chakey", "CHA_HOST_MEMORY_PRESSURE text"));
        // PROPERTY_SOURCE is expected not to become a dynamic field.
        assertEquals(0, TestHome.count(home, "dynamic_content.property_source", "cha"));
        assertEquals(2, TestHome.count(home, "name", "CHA_HOST_MEMORY_PRESSURE"));
    }

    @Test
    void abnormalIncidentBecomesACriticalEventFoundAgain() throws Exception {
        HashMap<String, String> incident = incident("CHA_DB_IO_LATENCY", "ABNORMAL", host, "2026-12-16 11:00:00");
        EventMapDA eventMap = new EventMapDA();
        // Taken as a baseline because earlier tests may already have stored entries in the shared
        // store.
        long stored = eventMap.pIdx.count();
        viewer.handleEvent(incident);
        // The expected key is built from the timestamp parsed in the local time zone, the type
        // CHA_EVENT and the text of the event map, so an equal map yields the same key.
        EventMapKey key = new EventMapKey(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-16 11:00:00"),
                "CHA_EVENT", incident.toString(), "CHA_EVENT");
        assertNotNull(eventMap.pIdx.get(key));
        // A new but equal incident is handled again; the count rising by only one shows that the
        // second one lands on the same key.
        viewer.handleEvent(incident("CHA_DB_IO_LATENCY", "ABNORMAL", host, "2026-12-16 11:00:00"));
        assertEquals(stored + 1, eventMap.pIdx.count());
        // Both handlings are indexed under one collection id: CHA_EVENT_, the stored instant, then
        // the host with every non-alphanumeric character replaced by "_", so node-1.lab becomes
        // node_1_lab.
        assertEquals(2, TestHome.count(home, "collectionid", "CHA_EVENT_" + eventMap.pIdx.get(key).getInstantTime() + "_"
                + host.replaceAll("[^A-Za-z0-9]", "_")));

        // With auto-collection off, the raise is still indexed (one document under its name) but
        // no event map entry is stored.
        Properties.config.setProperty("chaAutoCollect", "false");
        try {
            viewer.handleEvent(incident("CHA_HOST_CPU_STARVATION", "ABNORMAL", host, "2026-12-16 11:30:00"));
        } finally {
            Properties.config.setProperty("chaAutoCollect", "true");
        }
        assertEquals(stored + 1, eventMap.pIdx.count());
        assertEquals(1, TestHome.count(home, "name", "CHA_HOST_CPU_STARVATION"));
    }

    @Test
    void incidentIsMailedToTheChatfaAddress() throws Exception {
        // Notification is turned on only for this test, and the finally block turns it off again
        // so that other tests send no mail.
        Properties.config.setProperty("chaNotification", "true");
        try {
            viewer.handleEvent(incident("CHA_HOST_CPU_STARVATION", "ABNORMAL", host, "2026-12-16 12:00:00"));
            // Waits up to 20 seconds for the mail; if none comes, poll returns null and the
            // contains call below fails.
            String mail = mails.poll(20, TimeUnit.SECONDS);
            assertTrue(mail.contains("Subject: TFA CHA Event CHA_HOST_CPU_STARVATION text on " + host), mail);
            assertTrue(mail.contains("CHA Problem Action : action"), mail);

            // With the chatfa address removed, the clear is expected to send no mail; the
            // two-second poll confirms that none arrives.
            Global.userAddresses.put("chatfa", null);
            viewer.handleEvent(incident("CHA_HOST_CPU_STARVATION", "NORMAL", host, "2026-12-16 12:05:00"));
            assertNull(mails.poll(2, TimeUnit.SECONDS));
        } finally {
            Properties.config.setProperty("chaNotification", "false");
            // Puts the recipient back, because other tests and the config rely on chatfa having an
            // address.
            Global.userAddresses.put("chatfa", "dba@localhost");
        }
    }
}
