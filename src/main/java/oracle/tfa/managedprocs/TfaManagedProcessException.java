/*
 * A checked failure of runProcess, which TfaManagedProcess logs under the process name.
 */
package oracle.tfa.managedprocs;

public class TfaManagedProcessException extends Exception {

    public TfaManagedProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
