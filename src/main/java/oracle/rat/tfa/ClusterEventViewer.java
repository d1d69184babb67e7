/*
 * Runs a background thread that opens a TLS server socket on the loopback address, starts a CRS
 * monitor process that is told the socket's port, accepts that process's one connection and reads
 * serialized maps from it one at a time. Each map is split into PROPERTY_ entries and event data,
 * then routed: CRS resource and server pool changes go to CrsResource.eventHandler, while CHA
 * incident changes for this host are tracked in Global.chaAbnormalEvents, indexed as JSON records,
 * optionally turned into critical events and emailed. run must call setupSocket before starting
 * the monitor, because the monitor needs socketPort. stopThread and run share the socket, stream
 * and process fields through cleanCeMonitor.
 */
package oracle.rat.tfa;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.handlers.CrsResource;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;
import oracle.tfa.crs.ClusterEventViewerWrapper;
import oracle.tfa.managedprocs.TfaManagedProcess;
import oracle.tfa.managedprocs.TfaManagedProcessBuilder;

import org.apache.lucene.index.CorruptIndexException;
import org.json.JSONObject;

public class ClusterEventViewer extends Thread implements ClusterEventViewerWrapper {
    /**
     * Read by the tfaEventViewer loop before each read. Set by stopThread, by interrupts and by
     * socket or TLS failures in setupSocket and tfaEventViewer.
     */
    private boolean stopThread = false;
   

    /**
     * Monitor process started by run. cleanCeMonitor stops it and clears the reference.
     */
    private TfaManagedProcess m_ceMonitor = null;
    /**
     * Object stream over the accepted monitor connection, from which each event map is read.
     */
    private ObjectInputStream m_ceStream = null ;
    /**
     * Wall-clock time of the latest handleEvent call. It is static, so every instance shares it.
     */
    private static Date      lastEventProcessed = null;
    /**
     * handleEvent sets this to 10 for each event. It is static and shared.
     */
    private static int       waitTime = 100;
    /**
     * Upper bound on how long one event is held while Global's pause flag is set: 90,000 ms, spent
     * in slices of crsRefreshWaitTime.
     */
    private static long      maxWaitTime = 1000 * 90;
    /**
     * Length of each wait slice in the pause loop. With maxWaitTime this gives at most 90 waits of
     * 1000 ms.
     */
    private static long      crsRefreshWaitTime = 1000;
    
    /**
     * Ephemeral port given to the server socket by the system. It stays 0 if setupSocket fails
     * before the socket is created, and run then does not start the monitor.
     */
    private int socketPort = 0;
    /**
     * Listening socket created in setupSocket. Closing it in cleanCeMonitor ends an accept that is
     * blocked in tfaEventViewer.
     */
    private SSLServerSocket serverSocket = null;
    /**
     * The one connection accepted from the monitor. Its input stream backs m_ceStream.
     */
    private  SSLSocket defaultSSLSocket = null;
    private ObjectInputStream inStream = null;
    
    
    public ClusterEventViewer() {
        HsJvmHeapDumper.installDumper(this);
    }
    
    /**
     * Closes the listening socket, the connection and the stream, then stops the monitor. The
     * first exception is logged and the remaining steps in the try are skipped. The finally block
     * still clears the stream and monitor references, while the two socket fields keep their
     * closed objects.
     */
    private void cleanCeMonitor() {
        try {
            // closing the sockets ends an accept or read that is waiting for the monitor
            if (serverSocket != null)
                serverSocket.close();
            if (defaultSSLSocket != null)
                defaultSSLSocket.close();
            if(m_ceStream != null) {
                m_ceStream.close();
            }
            
            // Stopping the monitor comes after the sockets are closed, so the reader side has
            // already been shut down by then.
            if (m_ceMonitor != null)
                m_ceMonitor.stop();
         } catch (Exception e) {
             TFACLogger.scanlogger.error("Error while stoping Cluster Events Monitor. msg:", e);
         } finally {
             // Clearing these makes a second call, such as the one at the end of run after
             // stopThread, skip the stream and process.
             m_ceStream = null;
             m_ceMonitor = null;
         }
        
    }
    
    /**
     * Stops the cluster events monitor and signals this thread to finish.
     */
    @Override
    public synchronized void stopThread() {
        // Cleanup runs before the flag is set because tfaEventViewer is usually blocked in accept
        // or readObject and never looks at the flag. Closing the socket or stream makes that call
        // throw, and the catch blocks there end the loop.
        cleanCeMonitor();
        stopThread = true;
        // Wakes the timed waits in tfaEventViewer's pause loop and its 10 ms gap. Those waits are
        // made while holding this object's monitor, which this synchronized method also holds.
        this.notifyAll();
    }
    
    
    /**
     * Sets up the loopback socket, starts the cluster events monitor process and processes its events.
     */
    @Override
    public void run()
    {
        TFACLogger.scanlogger.info("Started Cluster Event Viewer Thread...");
        try {
            // Clears anything left over from an earlier run on the same object before a new socket
            // and process are created.
            cleanCeMonitor();
            // Called before setupSocket reads the keyStore, password, platform and cipher fields
            // of Properties. The returned instance is not kept.
            Properties.getInstance(Properties.getTFAHome());
            setupSocket();
            
            // The monitor starts only when CRS is running and setupSocket produced a port.
            // Otherwise run goes straight to cleanup and finishes.
            if(Utilities.isCRSRunning() && (socketPort > 0)) {
                // The monitor is given socketPort so that it can connect back to the loopback
                // listener.
                m_ceMonitor = TfaManagedProcessBuilder.crsMonitor(Properties.getTFAHome(), Properties.getCRSHome(), socketPort);
                TFACLogger.scanlogger.info("Called TfaManagedProcessBuilder.crsMonitor()");
                m_ceMonitor.start();

                // Blocks for the life of the connection. It returns only after the read loop ends,
                // so the log line below marks the end of event processing, not its start.
                tfaEventViewer();
                
                TFACLogger.scanlogger.info("Called tfaEventViewer()");
                }
            
            
        } catch(InterruptedException e) {
                // An interrupt sets the flag and wakes any waiter, in the same way as stopThread.
                TFACLogger.scanlogger.info("Thread  Interrupted");
                stopThread = true;
                synchronized(this) {
                    this.notifyAll();
                }
        } catch (Exception e) {
                 // Any other exception, including one thrown while handling an event or an
                 // unexpected object class from readObject, ends the thread here after logging.
                 TFACLogger.scanlogger.error("Failed to start Cluster Event Viewer");
                 TFACLogger.scanlogger.error("ex " + e);
                 e.printStackTrace();
        }
        // Runs on every exit path, so the monitor process and sockets never outlive the thread.
        cleanCeMonitor();
        
        TFACLogger.alertlogger.info("Thread Completed");
    }
    
    /**
     * Sets JVM-wide SSL system properties, loads the keystore and builds a TLS context with a
     * platform-specific key manager. It then creates a loopback server socket that requires client
     * certificates, drops restricted protocols and chooses cipher suites. Failures are logged and
     * the method returns. Most checked failures also set stopThread, while the final Throwable
     * branch only logs.
     */
    public void setupSocket() {
        String keyStore = Properties.keyStore;
        char[] passPhrase = Properties.serverTrustStorePassword.toCharArray();
        char[] keystorePassword = Properties.serverKeyStorePassword.toCharArray();
        // These System properties apply to the whole JVM, not just this socket. Because the
        // context below uses default trust managers, the trustStore setting decides which client
        // certificates are accepted.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStorePassword", Properties.serverTrustStorePassword);
        System.setProperty("javax.net.ssl.keyStorePassword", Properties.serverKeyStorePassword);
        System.setProperty("https.protocols", "TLSv1.2");
        TFACLogger.scanlogger.info("Opening Socket on loopback for CEMonitoring");
        
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(keyStore)) {
                // The keystore is opened with the trust store password. The key manager below is
                // initialized with the key store password.
                ks.load(in, passPhrase);
            }

            String zeusOSName = Properties.platform;
            TFACLogger.scanlogger.info("OS Name : "+zeusOSName);

            KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();
            // A null key manager factory means an unsupported platform. The method then returns
            // before any socket exists, leaving socketPort at 0.
            if (kmf == null )  {
                TFACLogger.scanlogger.error("Platform "+zeusOSName+" is not supported.");
                return;
        }

            kmf.init(ks, keystorePassword);

            String javaVersion = System.getProperty("java.version");
            // Only the first three characters are parsed. For example, "1.8.0_292" gives "1.8",
            // which is 1.8; "11.0.2" gives "11.", which is 11.0; and "17" stays 17.0. All three
            // select TLSv1.2.
            javaVersion = javaVersion.substring(0, Math.min(3, javaVersion.length()));
            double jVer = Double.parseDouble(javaVersion);
            String SSLProtocol = "";
            if(jVer >= 1.7){
                SSLProtocol = "TLSv1.2";
            }
            else {
                SSLProtocol = "TLS";
            }


            TFACLogger.scanlogger.info("SSLContext Protocol : "+SSLProtocol);
            TFACLogger.scanlogger.info("Restricted Protocols : "+Global.restrictedProtocols);
            SSLContext sslContext = SSLContext.getInstance(SSLProtocol);
            // The null trust managers and random source make SSLContext use the JVM defaults.
            sslContext.init(kmf.getKeyManagers(), null, null);

            // Creating server socket on loopback address
            serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // Port 0 lets the system pick a free port, the backlog is 5, and binding to the
            // loopback address limits callers to this machine. A zero timeout makes accept wait
            // until a client connects or the socket is closed.
            serverSocket.setSoTimeout(0);
            serverSocket.setNeedClientAuth(true);


        // Every protocol the socket enables by default is kept unless Global.restrictedProtocols
        // lists it. The survivors are also published in Global.availableProtocols, in HashSet
        // order.
        String enabledProtocols[] = serverSocket.getEnabledProtocols();
        
        Set<String> availableProtocols = new HashSet<String>();
        for (String protocol : enabledProtocols) {
            if(!Global.restrictedProtocols.contains(protocol)) {
                availableProtocols.add(protocol);
            }
        }
        
        TFACLogger.scanlogger.info("EnabledProtocol : " + availableProtocols);
        serverSocket.setEnabledProtocols(availableProtocols.toArray(new String[0]));
        Global.availableProtocols = new ArrayList<String>(availableProtocols);

        // socketPort is set only once the socket exists. run checks that it is above 0 before
        // starting the monitor.
        socketPort = serverSocket.getLocalPort();
        TFACLogger.scanlogger.info("Inet Address : " + serverSocket.getInetAddress());
        TFACLogger.scanlogger.info("Port : " + socketPort);

        String[] cipherSuites = serverSocket.getSupportedCipherSuites();
        List<String> cipherList = Arrays.stream(cipherSuites).collect(Collectors.toList());
        // All-or-nothing choice of suites. If even one entry of Properties.cipherList is missing
        // from the supported list, the whole defaultCipherList is used instead, never a mix of the
        // two.
        boolean allCiphersSupported = cipherList.containsAll(Properties.cipherList);
        TFACLogger.logger.info("TFA Cipher List : "+ Properties.cipherList);
        cipherList.forEach(cipher -> {
            TFACLogger.scanlogger.debug("Supported Cipher List : " + cipher);
        });
        String[] selectedCipher = null;
        if (allCiphersSupported) {
            selectedCipher = Properties.cipherList.toArray(new String[0]);
            TFACLogger.scanlogger.info("Trying to enable Cipher Suites : " + Properties.cipherList);
        } else {
            selectedCipher = Properties.defaultCipherList.toArray(new String[0]);
            TFACLogger.scanlogger.info("Trying to enable Cipher Suites : " + Properties.defaultCipherList);
        }
        serverSocket.setEnabledCipherSuites(selectedCipher);
        String[] enabledCipherSuites = serverSocket.getEnabledCipherSuites();
        for (String enabledCipherSuite : enabledCipherSuites) {
            TFACLogger.scanlogger.info("Cipher Suite Enabled : " + enabledCipherSuite);
        }
        } catch(KeyStoreException e) {
            // From here on, socketPort is 0 unless the failure happened after the port was read.
            // In that case run still sees a positive port.
            TFACLogger.scanlogger.error("KeyStore Exception :" + e.getMessage(),e);
            stopThread = true;    
        }catch(InterruptedException e) {
            TFACLogger.scanlogger.info("Thread  Interrupted");
            stopThread = true;
        }catch(SocketException e) {
            TFACLogger.scanlogger.error("SocketException: Socket closed: " + e.getMessage(), e);
            stopThread = true;
        } catch (SSLException se) {
            TFACLogger.scanlogger.error("SSLException: Socket closed: " + se.getMessage(), se);
            stopThread = true;
        } catch (IOException ex) {
            TFACLogger.scanlogger.error("IOException: Socket closed: " + ex.getMessage(), ex);
            stopThread = true;
        } catch(Throwable th) {
            // This branch logs but leaves stopThread unchanged.
            TFACLogger.scanlogger.error("Exception in setupSocket: " + th.getMessage(), th);
        }
    }
   


    /**
     * Accepts the connection from the cluster events monitor and processes received events until stopped.
     */
    public void tfaEventViewer() throws Exception
    {
            
       // Holds the last object read, which may be any serializable type sent by the monitor.
       Object data = null;
       
       try { 
           TFACLogger.scanlogger.info("removex runProcess: sleeping for 10 seconds ...");
           

           // Waits until the monitor connects. Only one connection is ever accepted, so if it
           // closes, the loop ends and no reconnection is attempted.
           defaultSSLSocket = (SSLSocket) serverSocket.accept();
           
           TFACLogger.scanlogger.info("Socket connected to ClusterEventsMonitor. Server port : " + socketPort);
           // The ObjectInputStream constructor reads the stream header, so this line blocks until
           // the monitor has written it.
           m_ceStream = new ObjectInputStream(defaultSSLSocket.getInputStream());

         // The flag is checked only between events. readObject blocks, so a stop request takes
         // effect by closing the stream, which makes readObject throw.
         while(stopThread != true) {
             // The event is read before the pause check. While paused, it is held rather than
             // lost, and it is handled once the pause ends.
             data = m_ceStream.readObject();
             long count = 0;
             
             // if pause was requested, lets wait here
             // where thread is not in the middle of some processing
             if (Global.getPauseEventViewer() == true )
                 TFACLogger.scanlogger.info("Paused thread, pauseEventViewer=true");
             // Waits in 1000 ms slices while Global's pause flag is set. The condition 90000 >
             // count*1000 allows counts 0 to 89, so at most 90 waits run. Each slice can end early
             // through notifyAll. When Global reports that the CRS handler has completed, the
             // pause flag is cleared and the loop exits after that slice.
             while (Global.getPauseEventViewer() && maxWaitTime > (count * crsRefreshWaitTime))  {
                 synchronized(this) {
                     this.wait(crsRefreshWaitTime);
                 }
                 count ++;
                 if(Global.hasCrsHandlerCompleted()) {
                     Global.setPauseEventViewer(false);
                 }
             }
                 
             // count is above 0 only if at least one wait ran. For example, hitting the cap gives
             // count 90 and a reported pause of 90000ms.
             if(count > 0) {
                 TFACLogger.scanlogger.info("Wake thread, CrsRefreshPause=" + Global.getPauseEventViewer()
                             +" time in pause=" + (count * crsRefreshWaitTime)+"ms");
                 
                 // If the flag is still set after the cap, clearing it here keeps later events
                 // from each waiting another 90 seconds.
                 if (Global.getPauseEventViewer()) {
                     //Not pausing further after the maximum wait time
                     Global.setPauseEventViewer(false);
                 }
                 
             }

             TFACLogger.scanlogger.debug("Received object " + data);     
             // Only HashMap objects are handled. Objects of any other class are logged and
             // dropped, and the loop continues.
             if (data instanceof HashMap) {
                 HashMap<String, String> dataMap = (HashMap<String, String>) data;
                 TFACLogger.scanlogger.debug("Received map object " + (dataMap.entrySet()));
                 handleEvent(dataMap);
             }
             else {
                 TFACLogger.scanlogger.warn("Expected HashMap. but got " + data.getClass());
                                      TFACLogger.scanlogger.warn("Value of the object is " + data);
             }
             
             // short pause before reading the next event
             synchronized(this) {
                 // A 10 ms gap between events. notifyAll from stopThread can cut it short.
                 this.wait(10);
             }
             
         }
       } catch(InterruptedException e) {
           // A closed socket, a TLS failure and end of stream all end the loop quietly. Other
           // exceptions, such as ClassNotFoundException from readObject, propagate to run.
           TFACLogger.scanlogger.info("Thread  Interrupted");
           stopThread = true;
       }catch(SocketException e) {
           TFACLogger.scanlogger.info("Socket closed");
           stopThread = true;
       }catch(SSLException e) {
           TFACLogger.scanlogger.info("Socket closed");
           stopThread = true;
       }catch(EOFException e) {
           TFACLogger.scanlogger.info("Socket closed");
           stopThread = true;
       }
    } 
    
   
    /**
     * Changes the caller's map. PROPERTY_ entries are copied into rec with the prefix removed and
     * are then deleted from dataMap. For example, {EVENT_TYPE=X, PROPERTY_a=1} leaves rec {a=1}
     * and dataMap {EVENT_TYPE=X}. The event type then chooses one of four branches; anything else
     * is only logged.
     */
    public void handleEvent(HashMap<String,String> dataMap) {
        HashMap<String, String> rec = null;
        String eventType = "";
        String timestamp = "";
        String collectionId = "";
        String recordType = "";
       
        lastEventProcessed = Calendar.getInstance().getTime();
        waitTime           = 10;  // 10ms 
      
        
        
        // Local host name. CHA events whose HOST_NAME does not match it are ignored.
        String node = Properties.getHostName();
        String json = "";
        
        // DERIVED_ keys are not stripped from dataMap. They are read as the CHA key, description,
        // cause and action, and they also appear in dynamic_content because they are not static
        // fields.
        String DERIVED_VALUE = "DERIVED_";
        String PROPERTY_VALUE = "PROPERTY_";
        
        
        TFACLogger.scanlogger.debug("Decoding Properties from data.");
        
        rec = new HashMap<String,String>();
        // Copying and removing are done in two passes because removing from dataMap while
        // iterating its entrySet would throw ConcurrentModificationException.
        for (Map.Entry<String, String> entry : dataMap.entrySet())
            {
               if ( entry.getKey().startsWith(PROPERTY_VALUE))
                       rec.put( entry.getKey().substring(PROPERTY_VALUE.length()), entry.getValue() );
             
            }
        
        for (Map.Entry<String, String> entry : rec.entrySet())
        {
            dataMap.remove(PROPERTY_VALUE + entry.getKey());
        }
        
        // A map without EVENT_TYPE leaves eventType null, and the first contentEquals call below
        // then throws NullPointerException out of handleEvent.
        eventType = dataMap.get("EVENT_TYPE");
        TFACLogger.scanlogger.info("ClusterEventViewer EVENT TYPE " + eventType);
        
        TFACLogger.scanlogger.debug(" rec Properties:");
        for( Map.Entry<String, String> entry : rec.entrySet() ) {
            TFACLogger.scanlogger.debug(" rec  "+entry.getKey() + " = '" + entry.getValue() + "'");
        }
        
        
        TFACLogger.scanlogger.debug(" rec Data:");
        for( Map.Entry<String, String> entry : dataMap.entrySet() ) {
            TFACLogger.scanlogger.debug(" rec  "+entry.getKey() + " = '" + entry.getValue() + "'");
        }
        
        
     // Resource state changes are only handled when the state actually differs
            if ( (eventType.contentEquals("CRS_RESOURCE_STATE_CHANGE")) && ((dataMap.get("PREVIOUS_STATE") != null && 
                    dataMap.get("CURRENT_STATE")!= null && !(dataMap.get("PREVIOUS_STATE").equals(dataMap.get("CURRENT_STATE")))) || ( dataMap.get("PREVIOUS_STATE") !=null && dataMap.get("DERIVED_STATE") != null && !(dataMap.get("PREVIOUS_STATE").equals(dataMap.get("DERIVED_STATE")))))) {
                // Forwarded as MODIFY only when PREVIOUS_STATE differs from CURRENT_STATE or from
                // DERIVED_STATE. For example, ONLINE to OFFLINE is forwarded, while ONLINE to
                // ONLINE with no DERIVED_STATE matches no later branch and ends in the final else.
                TFACLogger.scanlogger.debug("ClusterEventViewer rec ATTR MONITOR EVENT, CRS_RESOURCE_STATE_CHANGE");
                CrsResource.eventHandler(dataMap.get("EVENT_TYPE"), rec , dataMap, "MODIFY");
            }
            else if ( (eventType.contentEquals("CRS_RESOURCE_PROFILE_CHANGE")) && (dataMap.get("PROFILE_OPERATION") != null) &&
                     ( (dataMap.get("PROFILE_OPERATION").equals("ADD")) || (dataMap.get("PROFILE_OPERATION").equals("DELETE")) || (dataMap.get("PROFILE_OPERATION").equals("MODIFY")) ) ) {
                // The profile operation is passed through unchanged. A missing operation, or one
                // other than ADD, DELETE or MODIFY, falls to the final else.
                TFACLogger.scanlogger.debug("ClusterEventViewer rec ATTR MONITOR EVENT, CRS_RESOURCE_PROFILE_CHANGE ADD/DELETE");
                CrsResource.eventHandler( dataMap.get("EVENT_TYPE"), rec, dataMap, dataMap.get("PROFILE_OPERATION") );
            }
            else if (  (eventType.contentEquals("CRS_SERVER_POOL_STATE_CHANGE")) ) {
                TFACLogger.scanlogger.debug("ClusterEventViewer rec ATTR MONITOR EVENT, CRS_SERVER_POOL_STATE_CHANGE");
                // Server pool changes are always forwarded, with the event type itself as the
                // operation.
                CrsResource.eventHandler( dataMap.get("EVENT_TYPE"), rec, dataMap, "CRS_SERVER_POOL_STATE_CHANGE" );
            }
            else if ( (eventType.contentEquals("CHA_INCIDENT_STATE_CHANGE")) ) {
               
               String problemKey = dataMap.get("PROBLEM_KEY");
               String target     = dataMap.get("TARGET_NAME");
               String targetType = dataMap.get("TARGET_TYPE");
               String host       = dataMap.get("HOST_NAME");
               timestamp         = dataMap.get("TIMESTAMP");
               String instance   = dataMap.get("INSTANCE_NAME");
               
               String probkeyhost = "";
               String dynamicfields = "";
               
               // Builds the tracking key. A database target includes the target name: problem key
               // P, host h1 and target db1 give "Ph1db1". Any other target type gives "Ph1", so
               // non-database targets with the same key on a host share one entry.
               if ( targetType.equalsIgnoreCase("database") ) {
                   probkeyhost = problemKey+host+target;
               }
               else {
                   probkeyhost = problemKey+host;
               }
                
               String key = problemKey;
               String desc = "";
               String cause = "";
               String action = "";
            
               String state ="";
              
               try {
                   
                   // key starts as PROBLEM_KEY but is replaced by DERIVED_chaKey even when that
                   // entry is absent, which leaves it null.
                   key = dataMap.get(DERIVED_VALUE+"chaKey");
                   desc = dataMap.get(DERIVED_VALUE+"chaDesc");
                   cause = dataMap.get(DERIVED_VALUE+"chaCause");
                   action = dataMap.get(DERIVED_VALUE+"chaAction");
                   state = dataMap.get("STATE");
                 
               } catch (Exception e) {
                   TFACLogger.alertlogger.error("ClusterEventViewer: Unable to get ChaDiagnosisMsgKey For "+problemKey);
                   return;
               }
               
               // Events from other hosts, or with no HOST_NAME, stop here before chaAbnormalEvents
               // is touched. The same host checks further down therefore always pass.
               if ( !node.equalsIgnoreCase(host) ) {
                   TFACLogger.scanlogger.info("Ignoring event : " + probkeyhost + " from host :" + host);
                   return;
               }
               
               List<String> staticfields = new ArrayList<String>();
               List<String> dynamicset = new ArrayList<String>();
               // Every key not listed here goes into dynamic_content, including EVENT_TYPE and the
               // DERIVED_ entries.
               Collections.addAll(staticfields, 
            	"ACTION_KEY", "ALERT_LEVEL", "CAUSE_KEY", "DESCRIPTION_KEY",
                "HOST_NAME", "INSTANCE_NAME", "PROBLEM_KEY", "STATE", "TARGET_NAME", 
                "TARGET_TYPE", "TIMESTAMP");

             //Remove the static fields from the key's list and store the rest as dynamic fields
               for (String k : dataMap.keySet())
               {
              	 if(!staticfields.contains(k))
              		 dynamicset.add(k);
               }

               if (!dynamicset.isEmpty())
               {
              	 dynamicfields = ",\"dynamic_content\":{";
              	 TFACLogger.scanlogger.info("Adding dynamic cha fields to jsonstring");
              	 for (String k : dynamicset)
              	 {
              		 // The key is lowercased and the value has its double quotes removed before
              		 // JSONObject.quote escapes it. For example,
              		 // EVENT_TYPE=CHA_INCIDENT_STATE_CHANGE becomes "event_type":
              		 // "CHA_INCIDENT_STATE_CHANGE",
              		 dynamicfields += "\"" + k.toLowerCase() + "\": " + JSONObject.quote(dataMap.get(k).replaceAll("\"","")) + ",";
              	 }              	 
              	 // Drops the comma after the last pair, giving something like
              	 // ,"dynamic_content":{"event_type": "X"}. The leading comma lets the fragment
              	 // follow the alertlevel field directly.
              	 if(dynamicfields.indexOf(",")!=-1)
              		 dynamicfields = dynamicfields.substring(0, dynamicfields.length() - 1);
              	 
              	 dynamicfields += "}";
              	 
              	 TFACLogger.scanlogger.info("Dynamic json String is "+dynamicfields);
               }
               
               Date datetime = null; 
               
               try {
                   DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                   DateFormat dateFormat_zeus = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                   String tstamp = dataMap.get("TIMESTAMP");
                   
                   // plain "yyyy-MM-dd HH:mm:ss" timestamps, otherwise ISO 8601 with offset
                   if ( !(tstamp.matches("([0-9]{4})-([0-9]{2})-([0-9]{2}) ([0-9]{2}):([0-9]{2}):([0-9]{2})"))) {
                       datetime = dateFormat_zeus.parse(tstamp);
                   }
                   else {
                       datetime = dateFormat.parse(tstamp);
                   }
             } catch (ParseException e) {
                    TFACLogger.scanlogger.debug("Bad Date");
                    // An unparseable timestamp falls back to the current time, so records are
                    // still indexed.
                    datetime = new Date();
             }
               
               // A NORMAL state for an entry that is not tracked is only logged. It is not indexed
               // or emailed and creates no critical event, because all of those steps sit in the
               // else branch.
               if ( !(Global.chaAbnormalEvents.contains(probkeyhost)) && state.equalsIgnoreCase("NORMAL") ) {                  
                   TFACLogger.scanlogger.debug("NORMAL Event received but no ABORMAL event to CLEAR");
               }
              
               // Track abnormal events and process cleared or abnormal events
               else {
                   if ( Global.chaAbnormalEvents.contains(probkeyhost) && state.equalsIgnoreCase("NORMAL") ) {
                    
                       // Removing the entry means a later NORMAL for the same key is ignored by
                       // the branch above.
                       Global.chaAbnormalEvents.remove(probkeyhost);
                       TFACLogger.scanlogger.debug("ABNORMAL Event removed from List due to event CLEAR"+ probkeyhost);
                       
                       //cleared_event
                       if (node.equalsIgnoreCase(host)) {
                           recordType = "CLEARED";
                           // Formats the instant in UTC as 17 digits with no separators. The
                           // digits are written without quotes, so the JSON timestamp is a number.
                           DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));
                           
                           String reason = "Cleared by CHA";
                           String component = "CHAOSEVT";
                           String content = "CHA Event "+key+" Cleared on host "+host;
                           
                           // For database targets, the target name becomes the database field and
                           // is appended to the content. Otherwise the database field is CHAOSEVT.
                           if ( targetType.equalsIgnoreCase("database") ) {
                               component = target;
                               content = content+" database "+component;
                           }
                           
                           content = content+" Reason : "+reason;
                           // Only content is escaped, through JSONObject.quote. Host, problem key,
                           // component and instance are inserted between quotes as they are, and
                           // dynamicfields is appended before the closing brace.
                           json = "{" + 
                                   "\"data_type\": \"event\"," + 
                                   "\"hostname\": " + "\"" + host + "\"" + "," + 
                                   "\"timestamp\": " + df.format(datetime.toInstant()) + "," + 
                                   "\"event_id\": \"CHAEVT\"," + 
                                   "\"name\": " + "\"" + problemKey + "\"" + "," + 
                                   "\"content\": " + JSONObject.quote(content) + "," + 
                                   "\"source\": \"CHAEVT\"," + 
                                   "\"source_path\": \"\"," + 
                                   "\"source_type\": \"CHAEVT\"," + 
                                   "\"component\": \"CHA\"," + 
                                   "\"chaincidentstate\": " + "\"" + recordType + "\"" + "," + 
                                   "\"database\": " + "\"" + component + "\"" + "," + 
                                   "\"instance\": " + "\"" + instance + "\"" + "," + 
                                   "\"reason\": " + "\"" + reason + "\"" + "," + 
                                   "\"alertlevel\": 1"+ dynamicfields + 
                                   "}";                   
                           
                       try {
                           
                           TFACLogger.scanlogger.info("Indexing the record - " + json);
                           IndexGlobals.dataIndexer.indexRecord(json);
                           // Each record is committed as soon as it is indexed. On
                           // CorruptIndexException the record is lost, Global.fixIndexCorruption
                           // is set and the shared indexer reference is cleared. Other exceptions
                           // propagate.
                           IndexGlobals.dataIndexer.commit();
                       } catch (CorruptIndexException e) {
                           Global.fixIndexCorruption = true;
                           IndexGlobals.dataIndexer = null;
                           TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
                           e.printStackTrace();
                       }
                           
                       }
                   }
                  /* Following cases 
                   1. first 'abnormal' event is added to the list
                   2. duplicate 'abnormal' event when already present in the list - don't add it again, just print in the logs
                   3. 'normal' event for an 'abnormal' event in the list - removed from the list above*/
                   else if (  Global.chaAbnormalEvents.contains(probkeyhost) && state.equalsIgnoreCase("ABNORMAL") ) {
                         // A duplicate is not added again, but it still goes on to the indexing,
                         // critical event and email steps below.
                         TFACLogger.scanlogger.debug("Duplicate ABNORMAL Event received" + probkeyhost);
                   }
                   else {
                        // Reached for an untracked ABNORMAL, and also for any state other than
                        // NORMAL or ABNORMAL, whether or not that state is already tracked.
                        Global.chaAbnormalEvents.add(probkeyhost);
                        TFACLogger.scanlogger.debug("Added ABNORMAL Event received to List" + probkeyhost);
                   }
                   TFACLogger.scanlogger.debug("+++++++ CHA EVENT ++++++++");
                   TFACLogger.scanlogger.debug("Time        : " + timestamp);
                   TFACLogger.scanlogger.debug("Target      : " + target);
                   TFACLogger.scanlogger.debug("Problem Key : " + problemKey);
                   TFACLogger.scanlogger.debug("Problem     : " + key);
                   TFACLogger.scanlogger.debug("Description : " + desc);
                   TFACLogger.scanlogger.debug("Cause       : " + cause);
                   TFACLogger.scanlogger.debug("Action      : " + action);
                   TFACLogger.scanlogger.debug("State       : " + state);
                   TFACLogger.scanlogger.debug("++++++++++++++++++++++++++");
                   
                   if ( node.equalsIgnoreCase(host) ) {                   
                       // A critical event is created only when auto-collect is on and STATE is
                       // exactly ABNORMAL, with case mattering, unlike the case-insensitive checks
                       // elsewhere. Otherwise collectionId stays empty.
                       if (Global.isChaAutoCollect()) {
                           if ( dataMap.get("STATE").contentEquals("ABNORMAL") ) {
                               TFACLogger.scanlogger.info("setting up Critical Event for CHA Event");
                               collectionId = addCriticalEvent(datetime, dataMap);
                           }
                       }
                       else {
                           TFACLogger.scanlogger.info("Not setting up Critical Event for CHA Event "+key+"- CHA Autocollect disabled");
                       }
                       //raised event index

                           
                       if ( state.equalsIgnoreCase("ABNORMAL") ) {
                           // Every ABNORMAL event, duplicates included, is indexed as a RAISED
                           // record, so repeated incidents produce repeated records.
                           recordType = "RAISED";
                           DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneId.of("UTC"));
                           String component = "CHAOSEVT";
                           if ( targetType.equalsIgnoreCase("database") ) {
                               component = target;
                           }
                       
                           String content = "CHA Event "+key+" Raised on "+host+": Desription "+desc+": Cause "+cause+": Action "+action;
                          
                           json = "{" + 
                               "\"data_type\": \"event\"," + 
                               "\"hostname\": " + "\"" + host + "\"" + "," + 
                               "\"timestamp\": " + df.format(datetime.toInstant()) + "," + 
                               "\"event_id\": \"CHAEVT\"," + 
                               "\"name\": " + "\"" + problemKey + "\"" + "," + 
                               "\"content\": " + JSONObject.quote(content) + "," + 
                               "\"source\": \"CHAEVT\"," + 
                               "\"source_path\": \"\"," + 
                               "\"source_type\": \"CHAEVT\"," + 
                               "\"component\": \"CHA\"," + 
                               "\"chaincidentstate\": " + "\"" + recordType + "\"" + "," + 
                               "\"database\": " + "\"" + component + "\"" + "," + 
                               "\"instance\": " + "\"" + instance + "\"" + "," + 
                               "\"alertlevel\": 1" ;
                                            
                           // collectionid is added only when addCriticalEvent returned a non-empty
                           // id. Its value is that id followed by
                           // StringUtil.getReplacementFor(host), and it comes before the dynamic
                           // fields.
                           if (collectionId.length()==0) {
                               TFACLogger.scanlogger.info("Collection id is not provided");
                           }
                           else {
                               json = json + "," + "\"collectionid\": " + "\"" + collectionId + StringUtil.getReplacementFor(host) + "\"";
                           }
                           
                           json = json + dynamicfields + "}";
                                      
                       try {
                           
                           TFACLogger.scanlogger.info("Indexing the record - " + json);
                           IndexGlobals.dataIndexer.indexRecord(json);
                           IndexGlobals.dataIndexer.commit();
                       } catch (CorruptIndexException e) {
                           Global.fixIndexCorruption = true;
                           IndexGlobals.dataIndexer = null;
                           TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
                           e.printStackTrace();
                       } 
                       }
                       // Sent for every state that reaches this point, clearances included.
                       // sendEmail chooses the wording from the state.
                       if (Global.isChaNotification()){
                           TFACLogger.scanlogger.debug("Sending email for CHA Event");
                           sendEmail(datetime, key, desc, cause, action, dataMap.get("STATE"), host, target, targetType, instance);       
                       }
                       else {
                           TFACLogger.scanlogger.debug("Not Sending email for CHA Event - Notification Disabled");
                       }
                       
                   }
                   else {
                       TFACLogger.scanlogger.debug("++++ CHA Event from "+host+" Not "+node+" ++++");
                   }
               }
               
            }
            else {
                // Event types other than the four handled above are only logged.
                TFACLogger.scanlogger.debug("++++ Not CHA/CRS Event ++++");
            }
        
    }
    
   
    /**
     * Looks up an EventMapEntity by the event time, the CHA_EVENT tags and the map's toString. A
     * new entity is stored with notify off; an existing one is stored again with notify on. Both
     * are stored as not clusterwide and passed to Global.addToCriticalEvents, whose return value
     * becomes the collection id.
     */
    private String addCriticalEvent(Date datetime, Map<String, String> dataMap) {
        EventMapKey key;
        EventMapEntity criticalEvent;
        EventMapDA evtMapDA;
        
        // Because the key uses dataMap.toString(), two events at the same time with the same
        // entries find the same stored entity.
        key = new EventMapKey(datetime,"CHA_EVENT", dataMap.toString(),
                "CHA_EVENT");
        evtMapDA = new EventMapDA();
        List<String> notify_users =null;
        criticalEvent =
            evtMapDA.pIdx.get(key);
        if (criticalEvent == null) {
                
                criticalEvent =
                new EventMapEntity(datetime.toInstant().toEpochMilli(), datetime, dataMap.toString(),
                        "CHA_EVENT", 1 * 60 * 60 * 1000L,
                        0L, "CHA_EVENT",notify_users);
          
            TFACLogger.scanlogger.debug("SearchString CHA_EVENT");
            TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : " +
                criticalEvent.getInstantTime() + ":" + dataMap.toString());
            TFACLogger.scanlogger.debug("Storing eventMapEntity");
            criticalEvent.setNotify(false);
            criticalEvent.setClusterwide(false);
            criticalEvent.store();
            return Global.addToCriticalEvents(criticalEvent);
        }

        TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");

        TFACLogger.scanlogger.debug("SearchString CHA_EVENT");
        TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : " +
            criticalEvent.getInstantTime() + ":" + dataMap.toString() + ":CHA_EVENT");
        criticalEvent.setNotify(true);
        criticalEvent.setClusterwide(false);
        criticalEvent.store();
        return Global.addToCriticalEvents(criticalEvent);
    }
    
  /**
   * STATE exactly ABNORMAL produces the raised text, and any other value produces the cleared
   * text. A clusterware target gets a Cluster line; other targets get Database and Instance lines.
   * The recipient comes from the chatfa entry of Global.userAddresses. If it is missing, nothing
   * is sent. Exceptions are logged and not rethrown.
   */
  private void sendEmail(Date datetime, String key, String desc, String cause, String action, String state, String host, String target,String targetType,String instance) {
      String emailID="";
      String subject="";
      try {
       if (state.contentEquals("ABNORMAL") ) {
           subject = "TFA CHA Event "+key+" on "+host;
           // Date.toString renders the time in the JVM default time zone.
           String content = "At "+datetime.toString()+" Oracle Cluster Health Analyzer detected "+key+" on host "+host+"\n";
           if ( targetType.equalsIgnoreCase("clusterware") ) {
               content += "Cluster: "+target+"\n\n";
           }
           else {
               content += "Database: "+target+" Instance: "+instance+"\n\n";
           }
           content += "CHA Problem Description : "+desc+"\n\n";
           content += "CHA Problem Cause : "+cause+"\n\n";
           content += "CHA Problem Action : "+action+"\n\n";
              
            emailID = Global.userAddresses.get("chatfa");
            TFACLogger.scanlogger.info("CHA EVT: chatfa  User Address: " + emailID);           
           if (emailID != null) {
               TFACLogger.scanlogger.info("Sending Mail to "+emailID+" subject "+subject);
               Notification threadNotification =
                       new Notification("tfa", emailID, null, null, subject, content);
               // Sending runs on its own Notification thread, so this method returns without
               // waiting for delivery.
               threadNotification.start();
               return;
           }
           TFACLogger.scanlogger.info("Mail Address not set for subject "+subject);
           return;
        }
        else {
            subject = "TFA CHA Event "+key+" Cleared on "+host;
            String content = "At "+datetime.toString()+" Oracle Cluster Health Analyzer cleared "+key+" on host "+host+"\n";
            if ( targetType.equalsIgnoreCase("clusterware") ) {
                content += "Cluster: "+target+"\n\n";
            }
            else {
               content += "Database: "+target+" Instance: "+instance+"\n\n";
            }
            content += "CHA Problem Description : "+desc+"\n\n";
            content += "CHA Problem Cause : "+cause+"\n\n";
            content += "CHA Problem Action : "+action+"\n\n";
            
            emailID = Global.userAddresses.get("chatfa");

            TFACLogger.scanlogger.info("CHA EVT: chatfa  User Address: " + emailID);           
            if (emailID != null) {
               TFACLogger.scanlogger.info("Sending Mail to "+emailID+" subject "+subject);
               Notification threadNotification =
                       new Notification("tfa", emailID, null, null, subject, content);
               threadNotification.start();
               return;
            }
            TFACLogger.scanlogger.info("Mail Address not set for subject "+subject);
            return;
        }
    } catch (Exception e) {
        TFACLogger.scanlogger.error("Exception while sending a mail : "+e.getMessage());
    e.printStackTrace();
    return;
     }
  }  
}
