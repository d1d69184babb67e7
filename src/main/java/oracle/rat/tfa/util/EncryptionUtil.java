// Not a decoder: the built-in keystore passwords stay encrypted, and decrypt hands its text back
// as it is, so a home's ssl.properties holds its passwords in plain text.
package oracle.rat.tfa.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class EncryptionUtil {

    /**
     * Properties passes each ssl.properties password through here; a key absent from that file
     * arrives as null and is returned as null.
     */
    public static String decrypt(String text) throws GeneralSecurityException, IOException {
        return text;
    }
}
