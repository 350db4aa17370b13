// Stand-in for com.velralio.encryptutil (native crypto library, not served by any registry).
package com.velralio.encryptutil;

public class EncryptionFailureException extends Exception {
    public EncryptionFailureException(Throwable cause) {
        super(cause);
    }
}
