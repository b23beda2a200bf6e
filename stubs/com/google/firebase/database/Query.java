/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database client), written
 * for this project. Part of the small in-memory database in this package (see FirebaseDatabase).
 * Supports listening at a location and the one filter the app uses: orderByKey().equalTo(key).
 * Children always come in key order.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final boolean orderByKey;
    private final String equalToKey;

    Query(FirebaseDatabase database, List<String> path, boolean orderByKey, String equalToKey) {
        this.database = database;
        this.path = path;
        this.orderByKey = orderByKey;
        this.equalToKey = equalToKey;
    }

    public Query orderByKey() {
        // A second orderBy call is accepted here; the real client throws IllegalArgumentException.
        return new Query(database, path, true, equalToKey);
    }

    /** Only after orderByKey(): keeps just the child with this key. */
    public Query equalTo(String value) {
        // The real client also allows equalTo after orderByChild, orderByValue or orderByPriority.
        if (!orderByKey) {
            throw new IllegalArgumentException("This stand-in supports equalTo(String) only after orderByKey()");
        }
        return new Query(database, path, true, value);
    }

    /** Everything is local already; nothing to do. */
    public void keepSynced(boolean keepSynced) {
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addValueListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    /** The part of the tree (given its root) that this query shows. */
    Object view(Object root) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        if (equalToKey == null) return node;
        if (!(node instanceof Map) || !((Map<?, ?>) node).containsKey(equalToKey)) return null;
        TreeMap<String, Object> only = new TreeMap<>(ValueMapper.KEY_ORDER);
        only.put(equalToKey, ((Map<?, ?>) node).get(equalToKey));
        return only;
    }

    DataSnapshot snapshot(Object root) {
        return new DataSnapshot(getRef(), view(root));
    }

    boolean sameSpec(Query other) {
        return database == other.database && path.equals(other.path)
                && orderByKey == other.orderByKey && Objects.equals(equalToKey, other.equalToKey);
    }
}
