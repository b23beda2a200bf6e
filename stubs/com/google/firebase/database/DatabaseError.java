/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client),
 * written for this project. The in-memory database in this package never fails, so it never
 * hands one to onCancelled; the app only reads its message.
 */
package com.google.firebase.database;

/**
 * Only a message; the real class also has getCode().
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
