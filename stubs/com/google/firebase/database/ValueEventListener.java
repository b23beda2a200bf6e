/*
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database
 * client), written for this project. Part of the small in-memory database in this package.
 */
package com.google.firebase.database;

/** Receives the whole value at a location: once at registration and after every change. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
