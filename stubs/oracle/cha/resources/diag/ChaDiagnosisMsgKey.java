// Stand-in for the health analyser's message keys: problems with their description, cause and action.
package oracle.cha.resources.diag;

/**
 * The suffix getters throw IllegalArgumentException when called on a _DESC, _CAUSE or _ACTION
 * constant.
 */
public enum ChaDiagnosisMsgKey {
    CHA_HOST_MEMORY_PRESSURE, CHA_HOST_MEMORY_PRESSURE_DESC, CHA_HOST_MEMORY_PRESSURE_CAUSE, CHA_HOST_MEMORY_PRESSURE_ACTION,
    CHA_HOST_CPU_STARVATION, CHA_HOST_CPU_STARVATION_DESC, CHA_HOST_CPU_STARVATION_CAUSE, CHA_HOST_CPU_STARVATION_ACTION,
    CHA_DB_IO_LATENCY, CHA_DB_IO_LATENCY_DESC, CHA_DB_IO_LATENCY_CAUSE, CHA_DB_IO_LATENCY_ACTION;

    public ChaDiagnosisMsgKey getDescription() {
        return valueOf(name() + "_DESC");
    }

    public ChaDiagnosisMsgKey getCause() {
        return valueOf(name() + "_CAUSE");
    }

    public ChaDiagnosisMsgKey getAction() {
        return valueOf(name() + "_ACTION");
    }
}
