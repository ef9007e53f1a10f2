// Stand-in for Firebase Realtime Database (not the real SDK): an in-memory tree, one per process,
// with value and child listeners whose events are posted to the main looper after each write.
package com.google.firebase.database;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final String URL = "https://localhost";

    private static FirebaseDatabase instance;

    // Never changed in place: a write builds new maps along its path, so snapshots stay as they were.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        // What the listener has been told so far: the query's view after the last event.
        Object lastView;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReferenceFromUrl(String url) {
        // Only the URL's path is used, so any host is accepted; Firebase throws DatabaseException
        // when the URL names another database.
        return getReference().child(URI.create(url).getPath());
    }

    synchronized Object root() {
        return root;
    }

    // ---- paths and nodes ----

    static List<String> parse(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        return segments;
    }

    static Object get(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    // A copy of node with value at path; maps left empty vanish.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = Values.newMap();
        if (node instanceof Map) {
            map.putAll((Map<String, Object>) node);
        }
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            map.remove(path.get(i));
        } else {
            map.put(path.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- writes ----

    synchronized void write(DatabaseReference ref, List<List<String>> paths, List<Object> nodes,
                            DatabaseReference.CompletionListener listener) {
        for (int i = 0; i < paths.size(); i++) {
            root = put(root, paths.get(i), 0, nodes.get(i));
        }
        List<Runnable> valueEvents = new ArrayList<>();
        for (Registration reg : registrations) {
            boolean touched = false;
            for (List<String> p : paths) {
                touched |= related(p, reg.query.path);
            }
            if (!touched) {
                continue;
            }
            Object view = reg.query.view(root);
            if (reg.childListener != null) {
                postChildEvents(reg, reg.lastView, view);
                reg.lastView = view;
            } else if (!Objects.equals(reg.lastView, view)) {
                reg.lastView = view;
                DataSnapshot snapshot = new DataSnapshot(reg.query.getRef(), view);
                valueEvents.add(() -> {
                    if (reg.active) {
                        reg.valueListener.onDataChange(snapshot);
                    }
                });
            }
        }
        // Child events of a write come before its value events, as in Firebase.
        for (Runnable r : valueEvents) {
            MainThread.post(r);
        }
        if (listener != null) {
            // The error is always null here; Firebase passes one when the server rejects the
            // write, such as on a rule denial.
            MainThread.post(() -> listener.onComplete(null, ref));
        }
    }

    private void postChildEvents(Registration reg, Object oldView, Object newView) {
        Map<String, Object> before = children(oldView);
        Map<String, Object> after = children(newView);
        List<String> keys = new ArrayList<>(after.keySet());
        DatabaseReference ref = reg.query.getRef();
        ChildEventListener l = reg.childListener;

        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                post(reg, () -> l.onChildRemoved(s));
            }
        }
        // No child ever moves: the app's only query, orderByChild(..).equalTo(..), orders its
        // children by key.
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String prev = i == 0 ? null : keys.get(i - 1);
            DataSnapshot s = new DataSnapshot(ref.child(key), after.get(key));
            if (!before.containsKey(key)) {
                post(reg, () -> l.onChildAdded(s, prev));
            } else if (!Objects.equals(before.get(key), after.get(key))) {
                post(reg, () -> l.onChildChanged(s, prev));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object view) {
        if (view instanceof Map) {
            return (Map<String, Object>) view;
        }
        return new LinkedHashMap<>();
    }

    private static void post(Registration reg, Runnable event) {
        MainThread.post(() -> {
            if (reg.active) {
                event.run();
            }
        });
    }

    // ---- listeners ----

    synchronized void addListener(Query query, ValueEventListener valueListener,
                                  ChildEventListener childListener, boolean once) {
        Object view = query.view(root);
        if (valueListener != null) {
            DataSnapshot snapshot = new DataSnapshot(query.getRef(), view);
            if (once) {
                MainThread.post(() -> valueListener.onDataChange(snapshot));
                return;
            }
            Registration reg = new Registration(query, valueListener, null);
            reg.lastView = view;
            registrations.add(reg);
            post(reg, () -> valueListener.onDataChange(snapshot));
        } else {
            // onCancelled is never called here; Firebase calls it when security rules deny the
            // read.
            Registration reg = new Registration(query, null, childListener);
            registrations.add(reg);
            postChildEvents(reg, null, view);
            reg.lastView = view;
        }
    }

    /** Removes the listener from this query; from a plain reference, from every query at its location. */
    synchronized void removeListener(Query query, ValueEventListener valueListener,
                                     ChildEventListener childListener) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if ((valueListener != null ? reg.valueListener == valueListener : reg.childListener == childListener)
                    && reg.query.path.equals(query.path)
                    && (query.isDefault() || reg.query.sameParams(query))) {
                reg.active = false;
                registrations.remove(reg);
            }
        }
    }
}
