// Stand-in for the cluster's command library: runs a tool from a bin directory on this machine.
package oracle.cluster.cmdtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import oracle.ops.mgmt.command.CommandResult;

/**
 * Runs binDir/exeName as a local process, with stderr merged into the returned output lines. The
 * deps argument is ignored, and execute ignores node and flag, so every call runs on this machine.
 */
public class CmdToolUtil {
    private final String exeName;
    private final String binDir;

    public CmdToolUtil(String exeName, String binDir, String[] deps) {
        this.exeName = exeName;
        this.binDir = binDir;
    }

    public static void assertDir(String dir, boolean mustExist) throws CmdToolUtilException {
        if (mustExist && (dir == null || !new File(dir).isDirectory())) {
            throw new CmdToolUtilException("%s is not a directory", new Object[] { dir });
        }
    }

    public CommandResult executeLocally(String[] args, String[] env) throws CmdToolUtilException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(binDir, exeName).getPath());
        if (args != null) {
            cmd.addAll(List.of(args));
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (env != null) {
            Map<String, String> penv = pb.environment();
            for (String e : env) {
                int i = e.indexOf('=');
                if (i > 0) {
                    penv.put(e.substring(0, i), e.substring(i + 1));
                }
            }
        }
        try {
            Process p = pb.start();
            p.getOutputStream().close();
            List<String> lines = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    lines.add(line);
                }
            }
            return new CommandResult(p.waitFor() == 0, lines.toArray(new String[0]));
        } catch (IOException e) {
            throw new CmdToolUtilException("%s", new Object[] { e.getMessage() });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CmdToolUtilException("%s", new Object[] { e.getMessage() });
        }
    }

    public CommandResult execute(String node, String[] args, String[] env, boolean flag) throws CmdToolUtilException {
        return executeLocally(args, env);
    }
}
