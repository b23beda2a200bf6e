/*
 * Part of the stand-in for the Firebase Realtime Database client, written for this project (not
 * a Firebase class). Converts what callers pass to setValue/updateChildren into the in-memory tree
 * and back, the way the real client does: maps, lists, strings, booleans, numbers (whole numbers
 * become Long, others Double), enums (by name) and beans (public getters / public fields); and on
 * reading, plain HashMaps / ArrayLists or beans (public no-arg constructor + setters or public
 * fields, numbers converted to the property type).
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {}

    /** Firebase key order: keys that are 32-bit integers first (numerically), then the rest. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a);
        Integer ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) return null;
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void checkKey(String key) {
        // Control characters pass here; the real client rejects them in keys too.
        if (key == null || key.isEmpty() || key.matches(".*[.#$\\[\\]/].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database key: " + key);
        }
    }

    // ---- writing -----------------------------------------------------------------------------

    /** Returns null, a String / Boolean / Long / Double, or a non-empty TreeMap (never mutated). */
    static Object toTree(Object value) {
        if (value == null) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        // The real client throws DatabaseException on Characters rather than storing a String.
        if (value instanceof Character) return value.toString();
        if (value instanceof Number) {
            Number n = (Number) value;
            if (value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof Byte) {
                return n.longValue();
            }
            double d = n.doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) return (long) d;
            return d;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                String key = (String) e.getKey();
                checkKey(key);
                Object child = toTree(e.getValue());
                if (child != null) map.put(key, child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toTree(list.get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Arrays are not stored; use a List");
        }
        return toTree(beanToMap(value));
    }

    private static Map<String, Object> beanToMap(Object bean) {
        Map<String, Object> map = new HashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                    || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
                continue;
            }
            String name = m.getName();
            String property;
            if (name.startsWith("get") && name.length() > 3) {
                property = propertyName(name.substring(3));
            } else if (name.startsWith("is") && name.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                property = propertyName(name.substring(2));
            } else {
                continue;
            }
            try {
                m.setAccessible(true);
                map.put(property, m.invoke(bean));
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Failed to read property " + property, e);
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || map.containsKey(f.getName())) continue;
            try {
                map.put(f.getName(), f.get(bean));
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Failed to read field " + f.getName(), e);
            }
        }
        return map;
    }

    /** Like the real client: the leading run of capitals is lower-cased ("URL" -> "url"). */
    private static String propertyName(String withoutPrefix) {
        char[] chars = withoutPrefix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---- reading -----------------------------------------------------------------------------

    /** A fresh HashMap / ArrayList copy of the tree (an array-like node becomes a List). */
    static Object toPublic(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<?, ?> map = (Map<?, ?>) tree;
        int maxIndex = -1;
        boolean arrayLike = true;
        for (Object k : map.keySet()) {
            Integer i = asInt((String) k);
            if (i == null || i < 0) {
                arrayLike = false;
                break;
            }
            maxIndex = Math.max(maxIndex, i);
        }
        if (arrayLike && maxIndex < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(maxIndex + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                list.set(Integer.parseInt((String) e.getKey()), toPublic(e.getValue()));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toPublic(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object tree, Class<T> type) {
        if (tree == null) return null;
        if (type == Object.class) return (T) toPublic(tree);
        if (type == String.class) {
            if (tree instanceof String) return (T) tree;
            throw fail(tree, type);
        }
        if (type == Boolean.class || type == boolean.class) {
            if (tree instanceof Boolean) return (T) tree;
            throw fail(tree, type);
        }
        if (Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != char.class)) {
            if (!(tree instanceof Number)) throw fail(tree, type);
            return (T) convertNumber((Number) tree, type);
        }
        if (type.isEnum()) {
            if (!(tree instanceof String)) throw fail(tree, type);
            return (T) Enum.valueOf((Class<? extends Enum>) type.asSubclass(Enum.class), (String) tree);
        }
        // Element types of generic List or Map properties are ignored, so items stay HashMaps,
        // ArrayLists or leaves; the real client converts them to the declared type.
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            Object out = toPublic(tree);
            if (!type.isInstance(out)) throw fail(tree, type);
            return (T) out;
        }
        if (!(tree instanceof Map)) throw fail(tree, type);
        return toBean((Map<String, Object>) tree, type);
    }

    private static Object convertNumber(Number n, Class<?> type) {
        if (type == Long.class || type == long.class) {
            if (n instanceof Double) throw fail(n, type);
            return n.longValue();
        }
        if (type == Integer.class || type == int.class) {
            if (n instanceof Double || n.longValue() != n.intValue()) throw fail(n, type);
            return n.intValue();
        }
        // Narrowed without a range check here; the real client refuses short and byte targets.
        if (type == Short.class || type == short.class) return n.shortValue();
        if (type == Byte.class || type == byte.class) return n.byteValue();
        if (type == Double.class || type == double.class) return n.doubleValue();
        if (type == Float.class || type == float.class) return n.floatValue();
        if (type == Number.class) return n;
        throw fail(n, type);
    }

    private static <T> T toBean(Map<String, Object> tree, Class<T> type) {
        T bean;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no constructor without arguments", e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : type.getMethods()) {
            if (!Modifier.isStatic(m.getModifiers()) && m.getName().startsWith("set")
                    && m.getName().length() > 3 && m.getParameterCount() == 1) {
                setters.put(propertyName(m.getName().substring(3)), m);
            }
        }
        for (Map.Entry<String, Object> e : tree.entrySet()) {
            try {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field;
                try {
                    // The real client logs a warning for such unknown properties; this skips them
                    // silently.
                    field = type.getField(e.getKey());
                } catch (NoSuchFieldException ignored) {
                    continue; // properties the class lacks are skipped
                }
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException("Failed to set property " + e.getKey(), ex);
            }
        }
        return bean;
    }

    private static IllegalArgumentException fail(Object value, Class<?> type) {
        // Errors here are IllegalArgumentException; the real client throws DatabaseException.
        return new IllegalArgumentException("Cannot make a " + type.getName() + " of a "
                + value.getClass().getName());
    }
}
