// Replacement for the Firebase Realtime Database DatabaseException (not served by any registry):
// thrown for a bad path or key and for a value that can't be converted to the asked class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
