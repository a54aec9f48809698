// Stand-in for Firebase Realtime Database: converts between app values (maps, lists, numbers,
// plain Java objects) and the stored "plain" form: TreeMap<String,Object> in key order, String,
// Long, Double, Boolean. Objects map through public fields and getX/isX/setX members, skipping
// @Exclude; unknown keys are ignored when reading; nulls are dropped when writing.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes go through toPlain, reads through toClient for untyped values or through fromPlain and
 * convert for typed ones; each recurses per child, and convert ends in toBean, which fills a new
 * object by field or setter.
 */
final class Mapper {
    /** Firebase key order: integer-like keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asIndex(a), ib = asIndex(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    private Mapper() {
    }

    static Integer asIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || !key.matches("-?(0|[1-9][0-9]*)")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    /** Deep copy of a plain value into fresh (mutable) TreeMaps. */
    static Object copy(Object plain) {
        if (!(plain instanceof Map)) return plain;
        TreeMap<String, Object> out = newMap();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    // ---- app value -> plain ----

    static Object toPlain(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        // Characters become one-letter strings here, while the Firebase mapper rejects Character
        // values.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        TreeMap<String, Object> out = newMap();
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) return now;
            // Map keys pass through String.valueOf, so any key type is accepted; Firebase rejects
            // maps whose keys are not strings.
            for (Map.Entry<?, ?> e : m.entrySet()) put(out, String.valueOf(e.getKey()), toPlain(e.getValue(), now));
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(out, String.valueOf(i++), toPlain(o, now));
        } else if (v.getClass().isArray()) {
            // Arrays are stored like lists, by index, while the Firebase mapper refuses arrays and
            // asks for lists.
            for (int i = 0; i < Array.getLength(v); i++) put(out, String.valueOf(i), toPlain(Array.get(v, i), now));
        } else {
            Map<String, Object> props = properties(v);
            for (Map.Entry<String, Object> e : props.entrySet()) put(out, e.getKey(), toPlain(e.getValue(), now));
        }
        return out.isEmpty() ? null : out;
    }

    private static void put(TreeMap<String, Object> out, String key, Object plain) {
        if (plain != null) out.put(key, plain);
    }

    private static Map<String, Object> properties(Object bean) {
        Map<String, Object> props = new LinkedHashMap<>();
        try {
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isTransient(mod)
                            || f.isAnnotationPresent(Exclude.class) || props.containsKey(f.getName())) continue;
                    f.setAccessible(true);
                    props.put(f.getName(), f.get(bean));
                }
            }
            for (Method m : bean.getClass().getMethods()) {
                String name = m.getName();
                String prop = name.startsWith("get") && name.length() > 3 ? name.substring(3)
                        : name.startsWith("is") && name.length() > 2 && m.getReturnType() == boolean.class ? name.substring(2) : null;
                if (prop == null || m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                        || m.getReturnType() == void.class || m.getDeclaringClass() == Object.class
                        || m.isAnnotationPresent(Exclude.class)) continue;
                prop = Character.toLowerCase(prop.charAt(0)) + prop.substring(1);
                if (props.containsKey(prop) || isExcludedField(bean.getClass(), prop)) continue;
                m.setAccessible(true);
                props.put(prop, m.invoke(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't serialize " + bean.getClass().getName() + ": " + e);
        }
        if (props.isEmpty())
            throw new DatabaseException("No properties to serialize found on class " + bean.getClass().getName());
        return props;
    }

    private static boolean isExcludedField(Class<?> c, String name) {
        Field f = findField(c, name);
        return f != null && f.isAnnotationPresent(Exclude.class);
    }

    private static Field findField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    // ---- plain -> app value ----

    /** What DataSnapshot.getValue() hands out: HashMap-like maps, array-like maps as List. */
    static Object toClient(Object plain) {
        if (!(plain instanceof Map)) return plain;
        Map<?, ?> m = (Map<?, ?>) plain;
        int max = -1;
        boolean arrayLike = true;
        for (Object k : m.keySet()) {
            Integer i = asIndex((String) k);
            if (i == null || i < 0) {
                arrayLike = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (arrayLike && max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toClient(m.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), toClient(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromPlain(Object plain, Class<T> type) {
        return (T) convert(plain, type);
    }

    private static Object convert(Object v, Type type) {
        if (v == null) return null;
        Class<?> raw = rawClass(type);
        if (raw == Object.class) return toClient(v);
        if (raw == String.class) {
            if (v instanceof Map) throw new DatabaseException("Can't convert an object to String");
            // Numbers and booleans are turned into text here, while the Firebase mapper throws
            // when a non-string value is read as String.
            return v.toString();
        }
        if (raw == Boolean.class || raw == boolean.class)
            return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            Number n;
            if (v instanceof Number) n = (Number) v;
            else if (v instanceof String) n = Double.valueOf((String) v);
            else throw new DatabaseException("Can't convert " + v.getClass().getSimpleName() + " to " + raw.getSimpleName());
            if (raw == long.class || raw == Long.class) return n.longValue();
            // A long outside the int range wraps silently through intValue, unlike Firebase, which
            // throws for values beyond 32 bits.
            if (raw == int.class || raw == Integer.class) return n.intValue();
            if (raw == double.class || raw == Double.class) return n.doubleValue();
            if (raw == float.class || raw == Float.class) return n.floatValue();
            if (raw == short.class || raw == Short.class) return n.shortValue();
            if (raw == byte.class || raw == Byte.class) return n.byteValue();
            throw new DatabaseException("Unsupported number type " + raw.getName());
        }
        if (raw.isEnum()) return enumValue(raw, v.toString());
        if (Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw)) {
            Type arg = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[Map.class.isAssignableFrom(raw) ? 1 : 0] : Object.class;
            if (Map.class.isAssignableFrom(raw)) {
                if (!(v instanceof Map)) throw new DatabaseException("Can't convert a value to Map");
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), convert(e.getValue(), arg));
                return out;
            }
            if (!(v instanceof Map)) throw new DatabaseException("Can't convert a value to List");
            List<Object> out = new ArrayList<>();
            Object client = toClient(v);
            if (client instanceof List) {
                for (int i = 0; i < ((List<?>) client).size(); i++) out.add(convert(((Map<?, ?>) v).get(String.valueOf(i)), arg));
            } else {
                for (Object o : ((Map<?, ?>) v).values()) out.add(convert(o, arg));
            }
            return out;
        }
        if (!(v instanceof Map))
            throw new DatabaseException("Can't convert " + v.getClass().getSimpleName() + " to " + raw.getName());
        return toBean((Map<?, ?>) v, raw);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> raw, String name) {
        return Enum.valueOf((Class<? extends Enum>) raw, name);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        return Object.class;
    }

    private static Object toBean(Map<?, ?> data, Class<?> raw) {
        try {
            Constructor<?> ctor = raw.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            for (Map.Entry<?, ?> e : data.entrySet()) {
                String key = (String) e.getKey();
                Field f = findField(raw, key);
                if (f != null && f.isAnnotationPresent(Exclude.class)) continue;
                if (f != null && Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers())
                        && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(bean, convert(e.getValue(), f.getGenericType()));
                    continue;
                }
                Method setter = findSetter(raw, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                if (setter != null) setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + raw.getName() + " does not define a no-argument constructor");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't create " + raw.getName() + ": " + e);
        }
    }

    private static Method findSetter(Class<?> c, String name) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                    && !m.isAnnotationPresent(Exclude.class)) return m;
        }
        return null;
    }
}
