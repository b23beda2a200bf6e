/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database
 * client), written for this project. The real client is not served here and needs Google's
 * back end; this is a small working replacement that keeps ONE tree of values in memory per
 * process (per Application instance, so each Robolectric test starts from an empty tree). Nothing
 * is sent anywhere and nothing is persisted. Listener events are posted to the main thread, as
 * the real client delivers them; data is only ever changed by the callers' own writes.
 */
package com.google.firebase.database;

import android.app.ActivityThread;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static Object instanceOwner;

    /** null, a leaf (String / Boolean / Long / Double) or a TreeMap that is never mutated. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private boolean persistenceEnabled;
    private boolean online = true;

    private FirebaseDatabase() {}

    /** The database of this process; a new Application (a new test) gets a new, empty one. */
    public static synchronized FirebaseDatabase getInstance() {
        // Needs no initialized FirebaseApp, unlike the real getInstance(), which throws
        // IllegalStateException without one.
        Object app = ActivityThread.currentApplication();
        if (instance == null || app != instanceOwner) {
            instance = new FirebaseDatabase();
            instanceOwner = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(Collections.emptyList(), path));
    }

    /** Only recorded: this stand-in keeps everything in memory either way. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        // Allowed at any time here; the real client throws DatabaseException once the instance has
        // been used.
        persistenceEnabled = enabled;
    }

    /** Only recorded: there is no server, local reads, writes and events work either way. */
    public synchronized void goOnline() {
        online = true;
    }

    /** Only recorded: there is no server, local reads, writes and events work either way. */
    public synchronized void goOffline() {
        online = false;
    }

    // ---- paths -------------------------------------------------------------------------------

    static List<String> parsePath(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        if (path == null) throw new IllegalArgumentException("Path must not be null");
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            ValueMapper.checkKey(segment);
            out.add(segment);
        }
        return Collections.unmodifiableList(out);
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Copy-on-write: returns a new node with value placed at path; empty maps are pruned. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        TreeMap<String, Object> map = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node)
                : new TreeMap<>(ValueMapper.KEY_ORDER);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    // ---- reads and writes --------------------------------------------------------------------

    synchronized Object read(List<String> path) {
        return get(root, path);
    }

    synchronized void write(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, ValueMapper.toTree(value));
        dispatch(old, root);
    }

    synchronized void update(List<String> path, Map<String, Object> children) {
        Object old = root;
        Object updated = root;
        for (Map.Entry<String, Object> e : children.entrySet()) {
            updated = put(updated, parsePath(path, e.getKey()), 0, ValueMapper.toTree(e.getValue()));
        }
        root = updated;
        dispatch(old, root);
    }

    // ---- push keys: unique, and ordered by when they were made ------------------------------

    private static long lastPushTime;
    private static int pushCount;

    /** The time in milliseconds, then a count of the keys made in that same millisecond. */
    static synchronized String generatePushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        // Eighteen decimal digits; real push keys are 20 characters mixing the time with random
        // characters.
        return String.format(Locale.ROOT, "%013d%05d", now, pushCount);
    }

    // ---- listeners ---------------------------------------------------------------------------

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener,
                     ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    private static void post(Registration registration, Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) event.run();
        });
    }

    synchronized void addValueListener(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, null, once);
        registrations.add(r);
        DataSnapshot snapshot = query.snapshot(root);
        post(r, () -> {
            if (r.once) {
                synchronized (this) {
                    registrations.remove(r);
                }
                r.active = false;
            }
            listener.onDataChange(snapshot);
        });
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, null, listener, false);
        registrations.add(r);
        childEvents(r, null, query.view(root));
    }

    synchronized void removeListener(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if ((r.valueListener == listener || r.childListener == listener)
                    && r.query.sameSpec(query)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private void dispatch(Object oldRoot, Object newRoot) {
        for (Registration r : registrations) {
            if (r.once) continue;
            Object oldView = r.query.view(oldRoot);
            Object newView = r.query.view(newRoot);
            if (Objects.equals(oldView, newView)) continue;
            if (r.valueListener != null) {
                DataSnapshot snapshot = r.query.snapshot(newRoot);
                post(r, () -> r.valueListener.onDataChange(snapshot));
            } else {
                childEvents(r, oldView, newView);
            }
        }
    }

    private void childEvents(Registration r, Object oldView, Object newView) {
        Map<?, ?> oldChildren = oldView instanceof Map ? (Map<?, ?>) oldView : Collections.emptyMap();
        Map<?, ?> newChildren = newView instanceof Map ? (Map<?, ?>) newView : Collections.emptyMap();
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<?, ?> e : oldChildren.entrySet()) {
            String key = (String) e.getKey();
            if (!newChildren.containsKey(key)) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
                post(r, () -> r.childListener.onChildRemoved(snapshot));
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> e : newChildren.entrySet()) {
            String key = (String) e.getKey();
            String previousKey = previous;
            DataSnapshot snapshot = new DataSnapshot(ref.child(key), e.getValue());
            if (!oldChildren.containsKey(key)) {
                post(r, () -> r.childListener.onChildAdded(snapshot, previousKey));
            } else if (!Objects.equals(oldChildren.get(key), e.getValue())) {
                post(r, () -> r.childListener.onChildChanged(snapshot, previousKey));
            }
            previous = key;
        }
    }

    @Override
    public String toString() {
        return "FirebaseDatabase(in-memory stand-in, persistence=" + persistenceEnabled
                + ", online=" + online + ")";
    }

    static String pathString(List<String> path) {
        return "/" + String.join("/", path);
    }
}
