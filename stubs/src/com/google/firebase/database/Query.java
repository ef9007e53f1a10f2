// Stand-in for Firebase Realtime Database (not the real SDK): a location plus ordering, bounds and
// limit; it computes its view of the in-memory tree and registers listeners on FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;

    // The child path the children are ordered by; null orders them by key.
    private String orderBy;
    private boolean hasStart;
    private Object startValue;
    private String startKey;
    private boolean hasEnd;
    private Object endValue;
    private String endKey;
    private int limitFirst;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.orderBy = orderBy;
        q.hasStart = hasStart;
        q.startValue = startValue;
        q.startKey = startKey;
        q.hasEnd = hasEnd;
        q.endValue = endValue;
        q.endKey = endKey;
        q.limitFirst = limitFirst;
        return q;
    }

    /**
     * A second orderByChild replaces the first here, and the child path goes unchecked, where
     * Firebase throws when orderBy calls are combined.
     */
    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderBy = childPath;
        return q;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    public Query startAt(String value) {
        return startAt(value, null);
    }

    /**
     * A repeated startAt, endAt or equalTo replaces the earlier bound here, where Firebase throws
     * when a bound is set twice.
     */
    public Query startAt(String value, String key) {
        Query q = copy();
        q.hasStart = true;
        q.startValue = value;
        q.startKey = key;
        return q;
    }

    public Query endAt(String value) {
        Query q = copy();
        q.hasEnd = true;
        q.endValue = value;
        q.endKey = null;
        return q;
    }

    /**
     * A zero or negative limit leaves the query unlimited here, where Firebase throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limitFirst = limit;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener, null);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, null, listener);
    }

    /**
     * The task is already complete when returned, built from the in-memory tree, where Firebase's
     * get reads from the server and can fail.
     */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        source.setResult(new DataSnapshot(getRef(), view(db.root())));
        return source.getTask();
    }

    // ---- the query's view of the tree ----

    boolean isDefault() {
        return orderBy == null && !hasStart && !hasEnd && limitFirst == 0;
    }

    boolean sameParams(Query o) {
        return Objects.equals(orderBy, o.orderBy) && hasStart == o.hasStart
                && Objects.equals(startValue, o.startValue) && Objects.equals(startKey, o.startKey)
                && hasEnd == o.hasEnd && Objects.equals(endValue, o.endValue)
                && Objects.equals(endKey, o.endKey) && limitFirst == o.limitFirst;
    }

    /** The value the children are ordered by (null for all when ordering by key). */
    Object indexValue(Object child) {
        if (orderBy == null) {
            return null;
        }
        return FirebaseDatabase.get(child, FirebaseDatabase.parse(orderBy), 0);
    }

    /**
     * The node at the location as this query sees it: the node itself for a plain reference, else
     * the matching children in the query's order (null when none).
     */
    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, path, 0);
        if (isDefault()) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object iv = indexValue(e.getValue());
            if (hasStart && compare(iv, e.getKey(), startValue, startKey, false) < 0) {
                continue;
            }
            if (hasEnd && compare(iv, e.getKey(), endValue, endKey, true) > 0) {
                continue;
            }
            children.add(e);
        }
        Collections.sort(children, (a, b) -> {
            int c = Values.compareValues(indexValue(a.getValue()), indexValue(b.getValue()));
            return c != 0 ? c : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limitFirst > 0 && children.size() > limitFirst) {
            children = children.subList(0, limitFirst);
        }
        if (children.isEmpty()) {
            return null;
        }
        Map<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) {
            view.put(e.getKey(), e.getValue());
        }
        return view;
    }

    // A bound without a key stands before (start) or after (end) every key with that value.
    private static int compare(Object value, String key, Object boundValue, String boundKey, boolean end) {
        int c = Values.compareValues(value, boundValue);
        if (c != 0) {
            return c;
        }
        if (boundKey == null) {
            return end ? -1 : 1;
        }
        return Values.KEY_ORDER.compare(key, boundKey);
    }
}
