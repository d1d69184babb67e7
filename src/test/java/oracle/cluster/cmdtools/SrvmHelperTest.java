/*
 * Exercises SrvmHelper against a stub CRS home at stubs/crs, relative to the working directory,
 * and against a crsctl script written into a temporary directory. The tests share static state,
 * namely the Global CRS maps and the two FS caches, so each test that reads a cache runs its own
 * query first rather than relying on test order. The script test needs /bin/sh to run.
 */
package oracle.cluster.cmdtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;

class SrvmHelperTest {
    static final String CRS = "stubs/crs";
    final SrvmHelper helper = new SrvmHelper();

    @Test
    void queryCrsReturnsTheRecordsOfTheNamedResources() throws Exception {
        HashMap<String, List<HashMap<String, String>>> profile = helper.queryCrs(CRS, List.of("ora.DATA.dg(ora.asmgroup)"), "-f");
        // Records are grouped under 'all' and under their type, and NAME holds the bare resource
        // name without the '(ora.asmgroup)' suffix given in the query.
        assertEquals(Set.of("all", "ora.diskgroup.type"), profile.keySet());
        assertEquals("ora.DATA.dg", profile.get("all").get(0).get("NAME"));
        assertEquals("hard(ora.asm) pullup(ora.asm)", profile.get("ora.diskgroup.type").get(0).get("START_DEPENDENCIES"));

        HashMap<String, List<HashMap<String, String>>> runtime = helper.queryCrs(CRS, List.of("ora.orcl.db"), "-v");
        // Runtime records are keyed 'type|name', one record per server, here node1 then node2.
        assertEquals(Set.of("ora.database.type|ora.orcl.db"), runtime.keySet());
        assertEquals(List.of("node1", "node2"),
                runtime.get("ora.database.type|ora.orcl.db").stream().map(r -> r.get("LAST_SERVER")).toList());

        // An unknown resource throws, and the message carries the CRSCTL_FAIL prefix and the
        // not-found text.
        CmdToolUtilException unknown = assertThrows(CmdToolUtilException.class, () -> helper.queryCrs(CRS, List.of("nosuch"), "-f"));
        assertTrue(unknown.getMessage().startsWith("CRSCTL_FAIL") && unknown.getMessage().contains("'nosuch' not found"));
        // An unsupported mode throws a plain Exception that names the mode.
        Exception mode = assertThrows(Exception.class, () -> helper.queryCrs(CRS, List.of(), "-x"));
        assertEquals("Mode: -x not supported. Not able to execute CRS command", mode.getMessage());
    }

    @Test
    void queryCrsRefreshesTheGlobalCaches() throws Exception {
        helper.queryCrs(CRS, "-f");
        // The stub holds five profile records under 'all', and the hash is keyed 'type|name' like
        // the runtime map.
        assertEquals(5, Global.dbUtlCrsProfileList.get("all").size());
        assertEquals("orcl", Global.dbUtlCrsProfileHash.get("ora.database.type|ora.orcl.db").get("DB_UNIQUE_NAME"));
        // Each query also leaves a 'cache_last' record in its FS cache, whose record_content is
        // 'cache_last'.
        assertEquals("cache_last", ProfileFSCache.getInstance().records.get("cache_last").get("record_content"));

        helper.queryCrs(CRS, "-v");
        assertEquals(2, Global.dbUtlCrsRuntimeList.get("ora.database.type|ora.orcl.db").size());
        assertEquals("cache_last", RuntimeFSCache.getInstance().records.get("cache_last").get("record_content"));
    }

    @Test
    void getResourceParamValueFindsTheParameter() throws Exception {
        helper.queryCrs(CRS, "-f");
        assertEquals("orcl", helper.getResourceParamValue(null, "ora.orcl.db", "DB_UNIQUE_NAME", "-f"));
        // A value that itself contains '=' comes back whole.
        assertEquals("TNS_ADMIN=/u01/network/admin", helper.getResourceParamValue(null, "ora.orcl.db", "USR_ORA_ENV", "-f"));
        // A missing parameter gives an empty string, while an unsupported mode gives null instead
        // of throwing.
        assertEquals("", helper.getResourceParamValue(null, "ora.orcl.db", "NO_SUCH", "-f"));
        assertNull(helper.getResourceParamValue(null, "ora.orcl.db", "STATE", "-x"));
    }

    @Test
    void mainPrintsTheResourceAndItsParameter() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes each println reach the buffer at once, and the finally block restores
        // the real stdout even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            SrvmHelper.main(new String[] { CRS, "-v", "ora.orcl.db", "STATE" });
        } finally {
            System.setOut(stdout);
        }
        String[] lines = out.toString().split("\n");
        // main prints the query's map first, then the parameter's value on the next line.
        assertTrue(lines[0].startsWith("{ora.database.type|ora.orcl.db=[{"));
        assertEquals("ONLINE", lines[1]);
    }

    @Test
    void parsesCrsctlOutputAndItsFailures(@TempDir Path crs) throws Exception {
        Path crsctl = Files.createDirectories(crs.resolve("bin")).resolve("crsctl");
        // The resource name arrives as the stub's third argument: 'quiet' exits 3 silently, 'loud'
        // prints 'broken' and exits 3, and anything else prints two records with no blank line
        // after the second.
        Files.writeString(crsctl, "#!/bin/sh\n[ \"$3\" = quiet ] && exit 3\n[ \"$3\" = loud ] && echo broken && exit 3\n"
                + "printf 'NAME=r1\\nTYPE=t\\nATTR=a=b\\n\\nNAME=r2\\nTYPE=t\\nX=1\\n'\n");
        // Without the execute bit, the helper could not run the stub.
        crsctl.toFile().setExecutable(true);
        String home = crs.toString();

        // split at the first '='; only a line without '=' closes a record, so r2 is not kept
        HashMap<String, List<HashMap<String, String>>> records = helper.queryCrs(home, List.of(), "-f");
        assertEquals(1, records.get("all").size());
        // r1's TYPE value t becomes its own key in the result.
        assertEquals("a=b", records.get("t").get(0).get("ATTR"));
        // a failure without output is returned as it is, one with output throws
        assertEquals(0, helper.queryCrs(home, List.of("quiet"), "-f").size());
        assertEquals("CRSCTL_FAIL: crsctl failed: broken",
                assertThrows(CmdToolUtilException.class, () -> helper.queryCrs(home, List.of("loud"), "-f")).getMessage());
    }
}
