/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database
 * client), written for this project. Part of the small in-memory database in this package (see
 * FirebaseDatabase): writes change the in-memory tree at once and return already-completed Tasks
 * from the real play-services-tasks library.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, false, null);
    }

    /** The last part of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.parsePath(path, pathString));
    }

    /** A child with a new unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.generatePushKey());
    }

    /** Replaces the value here: a bean, map, list, string, number, boolean or null. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    /** Writes each entry (its key may be a relative path) in one step. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Overlapping paths apply in map order here; the real client rejects them.
        database.update(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        // The real toString gives this location's https URL.
        return "memory://firebase-stand-in" + FirebaseDatabase.pathString(path);
    }
}
