/*
 * Builds TLS client sockets from one JKS file, which both presents this side's key and decides
 * which servers to trust.
 */
package oracle.rat.tfa.util;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SocketManager {

    /** The key manager factory of this JVM's default algorithm. */
    public static KeyManagerFactory getSystemSpecificKeyManager() throws Exception {
        return KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }

    /**
     * Opens a TLS client socket to host:port that uses the keystore both as its key and as its
     * trust store.
     */
    public static SSLSocket getSecureSocketConnection(String host, int port, String keyStore,
            String keyStorePassword, String trustStorePassword, String tfaHome) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            // The store is opened with the trust store password, while its key entries are
            // unlocked with the key store password a few lines below.
            ks.load(in, trustStorePassword.toCharArray());
        }
        KeyManagerFactory kmf = getSystemSpecificKeyManager();
        kmf.init(ks, keyStorePassword.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // A null SecureRandom makes the context use the default source.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // createSocket connects at once; the TLS handshake happens on the first I/O or on an
        // explicit startHandshake.
        return (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
    }
}
