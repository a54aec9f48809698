// Stand-in for Firebase Realtime Database: thrown for values the database cannot store or map.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
