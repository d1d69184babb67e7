/*
 * Declares the daemon's four named log4j loggers and can redirect the cluster event logger to its
 * own file at run time. initClusterEvent swaps in a new logger configuration first and only then
 * stops the old one's appenders, so events never go to a stopped appender.
 */
package oracle.rat.tfa.util;

import java.io.File;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class TFACLogger {
    /**
     * The loggers named tfa.* sit under 'tfa' in log4j's name hierarchy.
     */
    public static final Logger logger = LogManager.getLogger("tfa");
    public static final Logger scanlogger = LogManager.getLogger("tfa.scan");
    public static final Logger alertlogger = LogManager.getLogger("tfa.alert");
    public static final Logger clustereventlogger = LogManager.getLogger("tfa.clusterevent");

    /** Sends the cluster event log to logDir/clusterevents.log, at the given level only. */
    public static synchronized void initClusterEvent(String level, String logDir) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        Appender appender = FileAppender.newBuilder().setName("clusterevent")
                .withFileName(logDir + File.separator + "clusterevents.log")
                .setLayout(PatternLayout.newBuilder().withPattern("%d %-5p %m%n").build()).build();
        // The appender is started before it is attached, because log4j refuses events sent to an
        // appender that has not started.
        appender.start();
        // The level is a threshold, so events at it and above pass; an unknown or null name falls
        // back to INFO, and additivity false keeps these events out of parent loggers' appenders.
        LoggerConfig loggerConfig = new LoggerConfig(clustereventlogger.getName(), Level.toLevel(level, Level.INFO), false);
        loggerConfig.addAppender(appender, null, null);
        LoggerConfig old = config.getLoggers().get(clustereventlogger.getName());
        config.removeLogger(clustereventlogger.getName());
        config.addLogger(clustereventlogger.getName(), loggerConfig);
        context.updateLoggers();
        if (old != null) {
            old.getAppenders().values().forEach(Appender::stop);
        }
    }
}
