// Stand-in for the cluster's platform layer: executable names for this operating system.
package oracle.ops.mgmt.nativesystem;

public class SystemFactory {
    public SystemFactory CreateSystem() {
        return this;
    }

    public String getExeName(String name) {
        return System.getProperty("os.name", "").startsWith("Windows") ? name + ".exe" : name;
    }
}
