// Stand-in for Firebase Realtime Database (not the real SDK): an error code and message handed to
// listeners and completion callbacks.
package com.google.firebase.database;

public class DatabaseError {
    public static final int USER_CODE_EXCEPTION = -11;
    public static final int UNKNOWN_ERROR = -999;

    private final int code;
    private final String message;

    private DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(USER_CODE_EXCEPTION,
                "User code called from the Firebase Database runloop threw an exception:\n" + e);
    }

    public static DatabaseError fromStatus(String status, String reason, String details) {
        // Always UNKNOWN_ERROR, and details are dropped; Firebase maps the status to its own code,
        // such as PERMISSION_DENIED.
        return new DatabaseError(UNKNOWN_ERROR, reason == null ? status : reason);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
