/*
 * Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database
 * client), written for this project. Part of the small in-memory database in this package.
 */
package com.google.firebase.database;

/**
 * Receives child events at a location: one onChildAdded per existing child at registration,
 * then added / changed / removed as the children change. previousChildName is the key of the
 * child before it in key order, or null for the first one.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /**
     * This package's database never calls it; children stay in key order.
     */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
