// Replacement for the Firebase Realtime Database DatabaseError (not served by any registry). The
// in-memory tree never cancels a listener, so nothing makes one; only the members the app calls.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
