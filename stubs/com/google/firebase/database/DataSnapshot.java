/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database client),
 * written for this project. Part of the small in-memory database in this package (see
 * FirebaseDatabase): an unchanging copy of the value at a location when the event was raised.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    /** null, a leaf or a TreeMap from the (never mutated) in-memory tree. */
    private final Object tree;

    DataSnapshot(DatabaseReference ref, Object tree) {
        this.ref = ref;
        this.tree = tree;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return tree != null;
    }

    public boolean hasChildren() {
        return tree instanceof Map;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(tree instanceof Map)) return Collections.emptyList();
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
            children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        }
        return children;
    }

    /**
     * The value as plain Java objects: String, Boolean, Long, Double, HashMap&lt;String, Object&gt;,
     * ArrayList (for array-like nodes) or null.
     */
    public Object getValue() {
        return ValueMapper.toPublic(tree);
    }

    /** The value converted to the class: a bean (no-arg constructor + setters / public fields),
     * a boxed number, String, Boolean, Map or List. Null when there is no value. */
    public <T> T getValue(Class<T> valueType) {
        // Mismatches throw IllegalArgumentException here, where the real client throws
        // DatabaseException.
        return ValueMapper.convert(tree, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
