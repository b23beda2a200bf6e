/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database client),
 * written for this project. The in-memory database in this package never fails on its own, so
 * it never reports one; fromException lets a test build one to hand to onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {
    /** Same value as the real client's DatabaseError.USER_CODE_EXCEPTION. */
    public static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception:\n" + e.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
