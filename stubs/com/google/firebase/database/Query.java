// Replacement for the Firebase Realtime Database Query (not served by any registry): a path of the
// in-memory tree of FirebaseDatabase, with the orderByChild(..).startAt(..) filter the app uses.
// Only the members the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final String startAt;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String startAt) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.startAt = startAt;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, startAt);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderBy, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }

    // The node this query shows: the children whose orderBy child sorts at or after startAt.
    Object view(Object node) {
        if (startAt == null || !(node instanceof Map)) return node;
        TreeMap<String, Object> kept = new TreeMap<>(CustomClassMapper.KEY_ORDER);
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            Object value = FirebaseDatabase.nodeAt(child.getValue(), FirebaseDatabase.split(new ArrayList<>(), orderBy));
            if (CustomClassMapper.compareValues(value, startAt) >= 0) kept.put(child.getKey(), child.getValue());
        }
        return kept.isEmpty() ? null : kept;
    }

    // One listener at one query; remembers the last node it was told of, so it hears only changes.
    static class Registration {
        final Query query;
        final List<String> path;
        final Object listener;
        final boolean once;
        boolean removed;
        private boolean told;
        private Object last;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.path = query.path;
            this.listener = listener;
            this.once = once;
        }

        // Posts the callbacks for the node now at the path; true when a single event is spent.
        boolean deliver(Object node) {
            Object now = query.view(node);
            if (told && Objects.equals(now, last)) return false;
            Object before = last;
            boolean first = !told;
            last = now;
            told = true;
            DatabaseReference ref = query.getRef();
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = new DataSnapshot(ref, now, query.orderBy);
                FirebaseDatabase.post(() -> {
                    if (!removed) ((ValueEventListener) listener).onDataChange(snapshot);
                });
                return once;
            }
            // This stub never calls onChildMoved, unlike the Firebase client, which calls it when
            // a child's place in an ordered query changes.
            ChildEventListener childListener = (ChildEventListener) listener;
            Map<String, Object> old = first || !(before instanceof Map) ? new TreeMap<>() : (Map<String, Object>) before;
            Map<String, Object> fresh = now instanceof Map ? (Map<String, Object>) now : new TreeMap<>();
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!fresh.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue(), null);
                    FirebaseDatabase.post(() -> {
                        if (!removed) childListener.onChildRemoved(snapshot);
                    });
                }
            }
            // Children are walked in key order, so previousKey is the preceding key by key; the
            // Firebase client gives the previous child's name in the query's orderByChild order
            // instead.
            String previous = null;
            for (Map.Entry<String, Object> child : fresh.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue(), null);
                String previousKey = previous;
                if (!old.containsKey(child.getKey())) {
                    FirebaseDatabase.post(() -> {
                        if (!removed) childListener.onChildAdded(snapshot, previousKey);
                    });
                } else if (!Objects.equals(old.get(child.getKey()), child.getValue())) {
                    FirebaseDatabase.post(() -> {
                        if (!removed) childListener.onChildChanged(snapshot, previousKey);
                    });
                }
                previous = child.getKey();
            }
            return false;
        }
    }
}
