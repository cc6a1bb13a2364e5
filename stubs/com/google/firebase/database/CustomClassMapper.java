// Part of the replacement for the Firebase Realtime Database (not served by any registry): turns the
// app's values into tree nodes and back, by the rules the real client documents: whole numbers come
// back as Long, lists as maps keyed "0", "1", ..., plain objects by their public getters and fields,
// and read back through a no-argument constructor, setters and fields.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class CustomClassMapper {
    // Keys that are 32-bit integers come first, in numeric order, then the rest as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    static void validateKey(String key) {
        for (char c : key.toCharArray()) {
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid Firebase Database path: " + key
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    // Order of values: null, false, true, numbers, strings, then objects by key.
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.2e18) return (long) d;
            return d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                map.put((String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                if ((name.startsWith("get") || name.startsWith("is")) && method.getParameterTypes().length == 0
                        && !Modifier.isStatic(method.getModifiers()) && method.getReturnType() != void.class
                        && method.getDeclaringClass() != Object.class
                        // Framework members (Parcelable's hidden getStability) are not seen by an app on a device.
                        && !method.getDeclaringClass().getName().startsWith("android.")) {
                    try {
                        map.put(propertyName(name), method.invoke(value));
                    } catch (Exception e) {
                        throw new DatabaseException("Failed to invoke " + name, e);
                    }
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    try {
                        map.put(field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new DatabaseException("Failed to read " + field.getName(), e);
                    }
                }
            }
        }
        TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            validateKey(entry.getKey());
            Object child = toNode(entry.getValue());
            if (child != null) node.put(entry.getKey(), child);
        }
        return node.isEmpty() ? null : node;
    }

    // "getWebsiteName" gives "websiteName", "isBlockHome" gives "blockHome".
    private static String propertyName(String methodName) {
        char[] chars = methodName.substring(methodName.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // A node as the real client's getValue() gives it: a leaf, a HashMap, or an ArrayList for
    // children keyed by small whole numbers.
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = (Map<String, Object>) node;
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = intKey(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * children.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(children.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) map.put(child.getKey(), toPlain(child.getValue()));
        return map;
    }

    static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Object.class) return (T) value;
        if (type == String.class) {
            if (value instanceof String) return (T) value;
        } else if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) return (T) value;
        } else if (type == Long.class || type == long.class) {
            if (value instanceof Long) return (T) value;
            if (value instanceof Double) return (T) (Long) ((Double) value).longValue();
        } else if (type == Integer.class || type == int.class) {
            if (value instanceof Long && (Long) value == ((Long) value).intValue()) return (T) (Integer) ((Long) value).intValue();
        } else if (type == Double.class || type == double.class) {
            if (value instanceof Number) return (T) (Double) ((Number) value).doubleValue();
        } else if (Map.class.isAssignableFrom(type)) {
            if (value instanceof Map) return (T) value;
        } else if (List.class.isAssignableFrom(type)) {
            if (value instanceof List) return (T) value;
        } else if (value instanceof Map) {
            return toObject((Map<String, Object>) value, type);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getSimpleName());
    }

    private static <T> T toObject(Map<String, Object> values, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (Exception e) {
            throw new DatabaseException("Failed to make " + type.getName(), e);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            try {
                if (!setProperty(object, type, entry.getKey(), entry.getValue())
                        && !type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w("ClassMapper", "No setter/field for " + entry.getKey() + " found on class " + type.getName());
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to set " + entry.getKey() + " on " + type.getName(), e);
            }
        }
        return object;
    }

    // A setter of the property's name first, else a field of that name (in the class or its parents).
    private static boolean setProperty(Object object, Class<?> type, String key, Object value) throws ReflectiveOperationException {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers()) && propertyName("get" + method.getName().substring(3)).equals(key)) {
                    method.setAccessible(true);
                    method.invoke(object, convert(value, method.getParameterTypes()[0]));
                    return true;
                }
            }
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(object, convert(value, field.getType()));
                    return true;
                }
            }
        }
        return false;
    }
}
