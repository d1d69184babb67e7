// Stand-in for the cluster's command library: outcome and output lines of a command.
package oracle.ops.mgmt.command;

public class CommandResult {
    private final boolean result;
    private final String[] lines;

    public CommandResult(boolean result, String[] lines) {
        this.result = result;
        this.lines = lines;
    }

    public boolean getBooleanResult() {
        return result;
    }

    public String[] getResultString() {
        return lines;
    }
}
