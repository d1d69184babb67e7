// Stand-in for the health analyser's message catalogue: English texts for ChaDiagnosisMsgKey.
package oracle.cha.resources.diag;

import java.util.ListResourceBundle;

/**
 * Holds texts for three problems only; ResourceBundle.getString throws MissingResourceException
 * for any other key.
 */
public class ChaDiagnosisMsg extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            { "CHA_HOST_MEMORY_PRESSURE", "Host memory pressure" },
            { "CHA_HOST_MEMORY_PRESSURE_DESC", "The host is running low on free memory." },
            { "CHA_HOST_MEMORY_PRESSURE_CAUSE", "Processes use more memory than the host has." },
            { "CHA_HOST_MEMORY_PRESSURE_ACTION", "Reduce memory use or add memory to the host." },
            { "CHA_HOST_CPU_STARVATION", "Host CPU starvation" },
            { "CHA_HOST_CPU_STARVATION_DESC", "Processes on the host wait too long for CPU." },
            { "CHA_HOST_CPU_STARVATION_CAUSE", "The CPU load exceeds the capacity of the host." },
            { "CHA_HOST_CPU_STARVATION_ACTION", "Find the busiest processes and reduce their load." },
            { "CHA_DB_IO_LATENCY", "Database I/O latency" },
            { "CHA_DB_IO_LATENCY_DESC", "Database reads and writes take longer than usual." },
            { "CHA_DB_IO_LATENCY_CAUSE", "The storage is overloaded or slow." },
            { "CHA_DB_IO_LATENCY_ACTION", "Check the storage and spread the I/O load." },
        };
    }
}
