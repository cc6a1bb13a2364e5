// Replacement for the Firebase Realtime Database DataSnapshot (not served by any registry): an
// unchanging node of the in-memory tree with the reference it was read at. Only the members the app
// calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object node, String orderBy) {
        this.ref = ref;
        this.node = node;
        this.orderBy = orderBy;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return CustomClassMapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convert(CustomClassMapper.toPlain(node), valueType);
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, FirebaseDatabase.nodeAt(node, childRef.path.subList(ref.path.size(), childRef.path.size())), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    // In key order, or for an orderByChild query in the order of that child's value.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue(), null));
            }
        }
        if (orderBy != null) {
            children.sort((a, b) -> CustomClassMapper.compareValues(a.child(orderBy).node, b.child(orderBy).node));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
