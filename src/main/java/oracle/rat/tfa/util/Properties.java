/*
 * Loads a home's settings into static fields that the rest of the daemon reads through getters;
 * getInstance must run first, as TFAMain does, or the getters return null. It reads
 * install.properties from the home, then config.properties and ssl.properties from
 * DATA_DIR/internal. From these it derives the cipher list, the keystore path and its passwords.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * The home's settings: its install properties (AHF_HOME, DATA_DIR, DIAG_DIR, CRS_HOME), and
 * DATA_DIR/internal/config.properties and ssl.properties.
 */
public class Properties {
    private static Properties instance = null;
    private static String tfaHome = null;
    private static String tfaBase = null;
    private static String crsHome = null;
    private static String hostName = null;

    /**
     * On reload this object is replaced rather than changed, so code holding the old object keeps
     * the old values.
     */
    public static java.util.Properties config = new java.util.Properties();
    public static String keyStore = null;
    public static String serverKeyStorePassword = null;
    public static String serverTrustStorePassword = null;
    public static String platform = System.getProperty("os.name");
    public static final List<String> defaultCipherList = Arrays.asList(
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
    public static List<String> cipherList = defaultCipherList;

    public static synchronized Properties getInstance(String home) throws IOException, GeneralSecurityException {
        // Loading happens on the first call, or when the home differs from the one already loaded;
        // a repeat call with the same home returns the cached instance.
        if (instance == null || !home.equals(tfaHome)) {
            // Only DATA_DIR and CRS_HOME are read from install.properties, and a missing file
            // throws IOException.
            HashMap<String, String> install = Utilities.readPropertyFile(getInstallProperties(home));
            tfaBase = install.get("DATA_DIR");
            crsHome = install.get("CRS_HOME");
            String internal = tfaBase + File.separator + "internal" + File.separator;
            config = load(internal + "config.properties");
            java.util.Properties ssl = load(internal + "ssl.properties");
            String ciphers = getTFAProperty(config, "cipherList");
            // The value is split at commas with the spaces around them dropped, so 'A , B' gives
            // [A, B].
            cipherList = ciphers == null ? defaultCipherList : Arrays.asList(ciphers.split("\\s*,\\s*"));
            Global.userAddresses.put("chatfa", getTFAProperty(config, "chatfa"));
            String serverCert = getTFAProperty(ssl, "serverCert");
            // Without serverCert, the keystore defaults to client.jks directly under DATA_DIR.
            keyStore = serverCert != null ? serverCert : tfaBase + File.separator + "client.jks";
            serverKeyStorePassword = EncryptionUtil.decrypt(getTFAProperty(ssl, "serverKeyStorePass"));
            serverTrustStorePassword = EncryptionUtil.decrypt(getTFAProperty(ssl, "serverTrustStorePass"));
            // tfaHome is set last, so if an earlier step throws, the next call with this home
            // loads again.
            tfaHome = home;
            instance = new Properties();
        }
        return instance;
    }

    private static java.util.Properties load(String file) throws IOException {
        java.util.Properties prop = new java.util.Properties();
        // A missing file yields empty properties rather than an error.
        if (new File(file).exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                prop.load(in);
            }
        }
        return prop;
    }

    public static String getInstallProperties(String home) {
        return home + File.separator + "install.properties";
    }

    public static String getTFAProperty(java.util.Properties prop, String key) {
        String value = prop.getProperty(key);
        // An absent key gives null, and present values are trimmed, so ' true ' reads as 'true'.
        return value == null ? null : value.trim();
    }

    public static String getTFAHome() {
        return tfaHome;
    }

    public static String getTFABase() {
        return tfaBase;
    }

    public static String getCRSHome() {
        return crsHome;
    }

    public static synchronized String getHostName() {
        if (hostName == null) {
            try {
                // The name is computed once and cached; if the local host name does not resolve,
                // the loopback address's name is used.
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                hostName = InetAddress.getLoopbackAddress().getHostName();
            }
        }
        return hostName;
    }
}
