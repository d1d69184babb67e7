/*
 * Runs as a managed process that subscribes to cluster events through the native clsce client and
 * forwards selected events, as serialized string maps, to a local listener over a TLS socket on
 * the loopback host. runProcess first fills the static directory fields from the install
 * properties. It then reads config.properties for the log level and ssl.properties for keystore
 * paths and passwords, opens the socket and hands control to tfaEventViewer, which blocks in a
 * poll loop until the stop flag is set or the event connection drops. Each event handleEvent
 * receives is flattened into one map, filtered by type and state change, and written through
 * writeDataMap on the single shared output stream. The poll interval is static state: handleEvent
 * shortens it to 10 ms and the loop restores 50 ms after ten idle seconds.
 */
package oracle.tfa.crs.clients;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;
import oracle.clsce.impl.ClusterEventsNative;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.managedprocs.TfaManagedProcess;
import oracle.tfa.managedprocs.TfaManagedProcessException;

public class ClusterEventsMonitor extends TfaManagedProcess implements EventHandler {

    /**
     * Severity choices for the two-argument log; each maps to the method of the same name on the
     * cluster event logger.
     */
    enum Level {
        FATAL, ERROR, WARN, INFO, DEBUG, TRACE
    }

    /**
     * Event type that handleEvent logs and drops without forwarding; it does not set the stop
     * flag, so the poll loop keeps running.
     */
    private static final String EXIT_TYPE = "EONS_TEST_QUIT";
    /**
     * Read only in tfaEventViewer: while false, its initial value, that method runs its own poll
     * loop; if true it would unsubscribe straight after subscribing.
     */
    private static boolean callback = false;
    private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    private final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
    /**
     * Turns ChaDiagnosisMsgKey names into message text for CHA incident events in handleEvent.
     */
    private ChaDiagnosisMsg diagMsg = new ChaDiagnosisMsg();
    /**
     * Ends the poll loop in tfaEventViewer; set by stopProcess, by a failed write, by a lost event
     * connection or by an interrupt.
     */
    private boolean m_stopProcess = false;
    /**
     * Assigned in runProcess before tfaEventViewer is called, and tfaEventViewer is where the
     * subscription starts, so events reach writeDataMap only after the stream exists.
     */
    private ObjectOutputStream m_objOutStream = null;
    //Event Handling
    private static Date lastEventProcessed = null;
    /**
     * Milliseconds the poll loop waits on this object each pass: handleEvent sets 10 after any
     * event, and the loop sets 50 again once ten seconds pass with no event.
     */
    private static int waitTime = 50; //milli seconds
    private Socket socket = null;
    private ObjectInputStream inputStream = null;
    private ObjectOutputStream outputStream = null;
    private boolean isConnected = false;
    private String tfaHome = null;
    private int socketPort;

    /**
     * Filled by setTFADirectories. If the install properties file is absent they stay null, and
     * the paths built from them in runProcess begin with the text null, so config and SSL files
     * are looked up under a relative directory named null.
     */
    private static String ahfHome = null;
    private static String tfaBase = null;
    private static String internalDir = null;
    private static String logDir = null;
    public static String tfaSetupFile = null;
    public static String configProperties = null;

    /**
     * The port goes to the superclass and is also kept for the loopback connection that runProcess
     * opens.
     */
    public ClusterEventsMonitor(String inTfaHome, String inTFABase, int port) {
        super(inTfaHome, inTFABase, "ClusterEventsMonitor", port);
        tfaHome = inTfaHome;
        socketPort = port;
    }

    @Override
    public synchronized void stopProcess() {
        log("stopProcess: Start");
        m_stopProcess = true;
        notifyAll();
        log("stopProcess: End");
    }

    @Override
    public void runProcess() throws TfaManagedProcessException
    {
        // INFO remains the level when config.properties is missing, unreadable or lacks the
        // TFACClusterEventLogger key.
        String logLevel = "INFO";
        String logException = "";
        setTFADirectories(tfaHome);
        //read config.properties
        String configPropFile = internalDir + File.separator+"config.properties";
        if (Files.exists(Paths.get(configPropFile))) {
            try {
                Properties prop = new Properties();
                try (FileInputStream in = new FileInputStream(configPropFile)) {
                    prop.load(in);
                } catch (IOException e) {
                     // The message is saved rather than logged here, because the cluster event
                     // logger is only initialized after this block; it is logged once
                     // initialization is done.
                     logException = e.getMessage();
                }
                String logKey="TFACClusterEventLogger";
                if (oracle.rat.tfa.util.Properties.getTFAProperty(prop, logKey)
                        != null) {
                    logLevel = oracle.rat.tfa.util.Properties.getTFAProperty(prop, logKey);
                }
            } catch (Exception e) {
                logException=e.getMessage();
            }
        }
        //initialize Logger
        TFACLogger.initClusterEvent(logLevel,logDir);
        if (logException.length()>0)
          log("Exception: "+ logException);
        log("ConfigProps:" + configPropFile);
        log("logLevel: " + logLevel);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        log("runProcess: Starting");
        String clientCert=null;
        String clientTrustStorePass=null;
        String clientKeyStorePass=null;
        String sslProperties = internalDir + File.separator+"ssl.properties";
        // Both stay 0 unless ssl.properties sets them; when both are 0 the step below replaces the
        // keystore and passwords with the bundled public.jks and a fixed encrypted value.
        int sslKey=0;
        int userCert=0;
        log("SSLConfig:" + sslProperties);
        if (Files.exists(Paths.get(sslProperties)))
        {
            try {
                Properties prop = new Properties();
                try (FileInputStream in = new FileInputStream(sslProperties))
                {
                    prop.load(in);
                } catch (IOException e) {
                    log("Exception: "+ e.getMessage());
                }
                String sslProperty = oracle.rat.tfa.util.Properties.getTFAProperty(prop,"clientCert");
                if (sslProperty != null)
                {
                	clientCert = sslProperty;
                } else {
                	// Without a clientCert entry, client.jks under the data directory is used.
                	clientCert = tfaBase + File.separator +"client.jks";
                }
                // The stored passwords are encrypted. If decryption fails, control jumps to the
                // catch and sslKey and userCert are never read, so they stay 0 and the public.jks
                // fallback applies. A non-numeric sslKey or userCert raises NumberFormatException,
                // which this catch does not handle, so runProcess ends before the socket opens.
                clientKeyStorePass = EncryptionUtil.decrypt(
                	oracle.rat.tfa.util.Properties.getTFAProperty(prop,"clientKeyStorePass"));
                clientTrustStorePass = EncryptionUtil.decrypt(
                	oracle.rat.tfa.util.Properties.getTFAProperty(prop,"clientTrustStorePass"));
                sslProperty = oracle.rat.tfa.util.Properties.getTFAProperty(prop,"sslKey");
                if (sslProperty != null) {
                    sslKey = Integer.parseInt(sslProperty);
                }
                sslProperty = oracle.rat.tfa.util.Properties.getTFAProperty(prop,"userCert");
                if (sslProperty != null) {
                    userCert = Integer.parseInt(sslProperty);
                }
            } catch (IOException | GeneralSecurityException ex) {
            	log("Exception: "+ex.getMessage());
            }
        }
        if (sslKey == 0 && userCert == 0) {
            clientCert = tfaHome + File.separator + "public.jks";
            clientTrustStorePass="26701EA34386BFA252B3F9AB1C7D92E1"
            +"2814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71"
            +"753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
            clientKeyStorePass="26701EA34386BFA252B3F9AB1C7D92E1"
            +"2814DF51F3358882C2E1A1A2F3D612C9E43B6C0151BA8B5B01ACF88705E3A71"
            +"753065CE45854A7013B1F06F12D469EE855BE31FEAACCBCF505EA520289322C40";
            // On a decryption failure the error is only logged and the passwords keep the values
            // assigned just above.
            try{
                clientTrustStorePass = EncryptionUtil.decrypt(clientTrustStorePass);
                clientKeyStorePass = EncryptionUtil.decrypt(clientKeyStorePass);
            } catch (GeneralSecurityException | IOException ex){
                 log(ex.getMessage());
            }
        }
        log("ClusterEventsMonitor Opening Socket Port " + socketPort + " on :"
                + InetAddress.getLoopbackAddress().getHostName());
        // A local variable that hides the socket field; the finally block closes this one.
        SSLSocket socket = null;
        try {
            socket = SocketManager.getSecureSocketConnection(
            InetAddress.getLoopbackAddress().getHostName(), socketPort,
            clientCert, clientKeyStorePass, clientTrustStorePass,tfaHome);
            
        // A null result is turned into an exception, so the catch below reports every connection
        // failure as TfaManagedProcessException.
        if (socket == null) {
          log("ClusterEventsMonitor Failed to Open Socket port");
          throw new Exception("Failed to Open Socket port");
        }
        log("ClusterEventsMonitor is using port "
            + socket.getLocalPort());

        // The stream wraps the socket for the whole life of tfaEventViewer, which blocks until
        // monitoring stops, so the socket stays open while events are forwarded.
        m_objOutStream = new ObjectOutputStream(socket.getOutputStream());
            tfaEventViewer();
       } catch (Exception ex) {
            throw new TfaManagedProcessException("Error in runProcess", ex);
        } finally {
            // closing the socket, on a stop or a failure, lets the viewer see the end of the events
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                log("Exception: " + e.getMessage());
            }
        }
       
        // Reached only when tfaEventViewer returns normally, for example after stopProcess or a
        // lost event connection.
        log("runProcess: End");
    }
    private void setTFADirectories (String tfaHome)
    {
        String installPro = oracle.rat.tfa.util.Properties.getInstallProperties(tfaHome);
        log("Reading Install Properties From: " + installPro);
        if (new File(installPro).exists()) {
          try {
                  HashMap<String, String> defaultLocations = Utilities.readPropertyFile(installPro);
                  ahfHome = defaultLocations.get("AHF_HOME");
                  tfaBase = defaultLocations.get("DATA_DIR");
                  logDir = defaultLocations.get("DIAG_DIR");

                  internalDir = tfaBase + File.separator + "internal";
                  tfaSetupFile = tfaBase + File.separator + "tfa_setup.txt";
                  configProperties = tfaBase + File.separator + "internal" + File.separator + "config.properties";
          } catch( Exception e) {
            e.printStackTrace();
                }
        }
    }

    /**
     * Subscribes with an empty filter and flags 0, registering this object as the handler; a
     * subscription failure is rethrown for runProcess to wrap. Each pass of the loop calls
     * waitEvent, may restore the idle interval, waits on this object for waitTime ms and checks
     * the event connection. The loop exits on the stop flag, a lost connection or an interrupt,
     * and then unsubscribes.
     */
    public void tfaEventViewer() throws Exception
    {

        ClusterEvents evts = null;
        String filter = "";
        int flags = 0;

        try {
            evts = new ClusterEventsNative(0);
            evts.subscribe(filter, this, flags);
            log("subscribed for ClusterEvents");
        } catch (ClusterEventsException e) {
            log("Error: "+e.getMessage());
            e.printStackTrace();
            throw e;
        }

        if (!callback) {
            try {
                while(!m_stopProcess) {
                    evts.waitEvent(10);
                    // Fall back to the slower poll interval after 10 seconds without events
                    if (lastEventProcessed != null)
                    {
                    	Calendar activityTimeout = Calendar.getInstance();
                    	activityTimeout.add(Calendar.SECOND, -10);
                    	if (lastEventProcessed.before(activityTimeout.getTime()))
                    	{
                    		waitTime=50;
                    	}
                    }
                    synchronized(this) {
                        // wait needs this object's lock; notifyAll in stopProcess can end it
                        // before waitTime expires.
                        this.wait(waitTime);
                    }
                    if (evts.isConnected() == false) {
                        log("Connection to ONS lost - CRS May be down");
                        // Ends the loop; runProcess then returns normally, and its finally block
                        // closes the socket.
                        m_stopProcess = true;
                    }
                }
            } catch (InterruptedException e){
                log("Thread  Interrupted");
                m_stopProcess = true;
            }
        }

        log("Unsubscribe from ONS");
        evts.unsubscribe();
    }

    /**
     * Every forwarded event goes through this single stream. A write error is printed and stops
     * the monitoring, as the viewer no longer receives the events.
     */
    public void writeDataMap(HashMap<String, String> dataMap) {
         try {
             m_objOutStream.writeObject(dataMap);
             m_objOutStream.flush();
             // Resetting the stream to avoid old references for objects
             m_objOutStream.reset();
             log("writeDataMap " + dataMap,Level.DEBUG);
         } catch (IOException ie) {
             ie.printStackTrace();
             stopProcess();
         }
    }
    
    public void handleEvent(Event event, int version) {
    	// The timestamp and the short interval are set before the version check, so even events
    	// that are skipped speed up polling.
    	lastEventProcessed=Calendar.getInstance().getTime();
    	waitTime=10;
        // Only version 0 events are processed.
        if (0 != version)
           return;

        String eventType = event.getType();
        if (eventType.equals(EXIT_TYPE)) {
            log("Got shutdown event");
            return;
        }

        String chaKey = null;
        String DERIVED_PREPND = "DERIVED_";
        String PROPERTY_PREPND = "PROPERTY_";

        // The maps are copied into HashMaps because writeDataMap takes a HashMap.
        Map<String, String> inDataMap = event.getDataMap();
        Map<String, String> inPropertyMap = event.getPropertyMap();

        HashMap<String, String> dataMap  = new HashMap<String,String>();
        dataMap.putAll(inDataMap);
        HashMap<String, String> propertyMap = new HashMap<String, String>();
        propertyMap.putAll(inPropertyMap);

        log (" Data:", Level.DEBUG);
        for (java.util.Map.Entry<String, String> e : dataMap.entrySet()) {
          log("  " + e.getKey() + " = " + "'" + e.getValue() + "'", Level.DEBUG);
        }
        log (" Properties:", Level.DEBUG);
        for (java.util.Map.Entry<String, String> e : propertyMap.entrySet()) {
            log("  " + e.getKey() + " = " + "'" + e.getValue() + "'", Level.DEBUG);
            // The prefix keeps properties from overwriting data entries with the same key; a
            // property HOST becomes PROPERTY_HOST.
            dataMap.put (PROPERTY_PREPND + e.getKey(), e.getValue());
        }
        // Written after the data and properties are merged, so it replaces any data entry already
        // named EVENT_TYPE.
        dataMap.put("EVENT_TYPE", eventType);
        // Only the four event types tested below are forwarded; any other type is dropped after
        // logging.
        log("handleEvent: processing data:" + dataMap , Level.DEBUG);
        //process event of ATTR MONITOR change
        if(event.getType().contentEquals("CRS_RESOURCE_STATE_CHANGE"))
        {
            // Forwarded only on a real state change. With PREVIOUS_STATE=ONLINE,
            // CURRENT_STATE=ONLINE and DERIVED_STATE=OFFLINE, the second test passes and the event
            // is sent; if all three are equal it is dropped.
            if((dataMap.get("PREVIOUS_STATE")!=null && dataMap.get("CURRENT_STATE")!=null && !dataMap.get("PREVIOUS_STATE").equals(dataMap.get("CURRENT_STATE"))) ||
               (dataMap.get("PREVIOUS_STATE")!=null && dataMap.get("DERIVED_STATE")!=null && !dataMap.get("PREVIOUS_STATE").equals(dataMap.get("DERIVED_STATE"))))
          {
              log("ClusterEventsMonitor send ATTR MONITOR EVENT, CRS_RESOURCE_STATE_CHANGE",Level.DEBUG);
              writeDataMap(dataMap);
          }
        } else if(event.getType().contentEquals("CRS_RESOURCE_PROFILE_CHANGE") && dataMap.get("PROFILE_OPERATION")!=null &&
            (dataMap.get("PROFILE_OPERATION").equals("ADD") || dataMap.get("PROFILE_OPERATION").equals("DELETE") || dataMap.get("PROFILE_OPERATION").equals("MODIFY") ))
        {
          log("ClusterEventsMonitor send ATTR MONITOR EVENT, CRS_RESOURCE_PROFILE_CHANGE ADD/DELETE",Level.DEBUG);
          writeDataMap(dataMap);
        } else if(event.getType().contentEquals("CRS_SERVER_POOL_STATE_CHANGE"))
        {
          log("ClusterEventsMonitor send ATTR MONITOR EVENT, CRS_SERVER_POOL_STATE_CHANGE",Level.DEBUG);
          writeDataMap(dataMap);
        } else if(event.getType().contentEquals("CHA_INCIDENT_STATE_CHANGE"))
        {
            // Enum.valueOf throws NullPointerException for a missing PROBLEM_KEY and
            // IllegalArgumentException for an unknown one; both are caught below.
            chaKey = dataMap.get("PROBLEM_KEY");
            ChaDiagnosisMsgKey key;
            try {
                key = ChaDiagnosisMsgKey.valueOf(chaKey);
            } catch (IllegalArgumentException | NullPointerException e) {
                // without its message key the event cannot be forwarded
                log("Unable to get ChaDiagnosisMsgKey For " + chaKey, Level.ERROR);
                return;
            }
            // The key yields related description, cause and action keys; each is turned into text
            // and added under the DERIVED_ prefix.
            ChaDiagnosisMsgKey desc = key.getDescription();
            ChaDiagnosisMsgKey cause = key.getCause();
            ChaDiagnosisMsgKey action = key.getAction();
            // Add additional properties to the DataMap
            dataMap.put(DERIVED_PREPND + "chaKey", diagMsg.getString(key.toString()));
            dataMap.put(DERIVED_PREPND + "chaDesc", diagMsg.getString(desc.toString()));
            dataMap.put(DERIVED_PREPND + "chaCause", diagMsg.getString(cause.toString()));
            dataMap.put(DERIVED_PREPND + "chaAction", diagMsg.getString(action.toString()));

            writeDataMap(dataMap);
        }
    }

    /**
     * Logs at INFO; the two-argument form below chooses the level.
     */
    private void log(String str) {
        TFACLogger.clustereventlogger.info(str);
    }

    private void log(String str, Level level) {
        switch (level) {
            case FATAL:
                TFACLogger.clustereventlogger.fatal(str);
                break;
            case ERROR:
                TFACLogger.clustereventlogger.error(str);
                break;
            case WARN:
                TFACLogger.clustereventlogger.warn(str);
                break;
            case INFO:
                TFACLogger.clustereventlogger.info(str);
                break;
            case DEBUG:
                TFACLogger.clustereventlogger.debug(str);
                break;
            case TRACE:
                TFACLogger.clustereventlogger.trace(str);
                break;
            default:
                TFACLogger.clustereventlogger.info(str);
                break;
        }
    }

}
