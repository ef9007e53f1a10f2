// Stand-in for Firebase Realtime Database (not the real SDK): turns Java values into tree nodes
// (String, Boolean, Long, Double, or a TreeMap of children in Firebase's key order) and back,
// including JavaBean objects by their getters and setters.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null) {
                return Integer.compare(ia, ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long n = Long.parseLong(key);
        if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE || key.equals("-0")) {
            return null;
        }
        return (int) n;
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    // ---- Java value -> node ----

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> map = newMap();
        // Map keys of any type are written through String.valueOf here, where Firebase's mapper
        // rejects maps whose keys are not strings.
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                putNode(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            // Any Collection is written as a list here, where Firebase's mapper accepts only Lists
            // and throws for other collections.
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putNode(map, String.valueOf(i++), item);
            }
        } else {
            // Getters and public fields are read without regard to the @Exclude or @PropertyName
            // annotations, which Firebase's mapper honours.
            for (Method m : value.getClass().getMethods()) {
                String name = getterProperty(m);
                if (name != null) {
                    putNode(map, name, invoke(m, value));
                }
            }
            for (Field f : value.getClass().getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    try {
                        putNode(map, f.getName(), f.get(value));
                    } catch (IllegalAccessException e) {
                        throw new DatabaseException("Could not read field " + f.getName(), e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putNode(Map<String, Object> map, String key, Object value) {
        Object node = toNode(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        Class<?> type = m.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return lowerFirst(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return lowerFirst(name.substring(2));
        }
        return null;
    }

    private static String lowerFirst(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not call " + m.getName(), e);
        }
    }

    // ---- node -> plain Java value (getValue()) ----

    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean array = true;
        for (Object key : map.keySet()) {
            Integer i = intKey((String) key);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJava(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    // ---- plain Java value -> requested type (getValue(Class), getValue(GenericTypeIndicator)) ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : asMap(value, type).entrySet()) {
                    out.put(e.getKey(), convert(e.getValue(), pt.getActualTypeArguments()[1]));
                }
                return out;
            }
            if (List.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw)) {
                List<Object> out = new ArrayList<>();
                for (Object item : asList(value, type)) {
                    out.add(convert(item, pt.getActualTypeArguments()[0]));
                }
                return out;
            }
            return convert(value, raw);
        }
        if (!(type instanceof Class)) {
            return value;
        }
        Class<?> c = (Class<?>) type;
        if (c == Object.class) {
            return value;
        }
        if (c == String.class) {
            if (value instanceof String) {
                return value;
            }
            throw cannotConvert(value, c);
        }
        if (c == Boolean.class || c == boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
            throw cannotConvert(value, c);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (!(value instanceof Number)) {
                throw cannotConvert(value, c);
            }
            Number n = (Number) value;
            if (c == Long.class || c == long.class) {
                return n.longValue();
            }
            if (c == Integer.class || c == int.class) {
                return n.intValue();
            }
            if (c == Double.class || c == double.class) {
                return n.doubleValue();
            }
            if (c == Float.class || c == float.class) {
                return n.floatValue();
            }
            if (c == Short.class || c == short.class) {
                return n.shortValue();
            }
            if (c == Byte.class || c == byte.class) {
                return n.byteValue();
            }
            return n;
        }
        if (c.isEnum()) {
            return Enum.valueOf((Class) c, (String) convert(value, String.class));
        }
        if (Map.class.isAssignableFrom(c)) {
            return asMap(value, c);
        }
        if (List.class.isAssignableFrom(c) || Collection.class.isAssignableFrom(c)) {
            return asList(value, c);
        }
        return toBean(asMap(value, c), c);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value, Type type) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        if (value instanceof List) {
            Map<String, Object> out = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    out.put(String.valueOf(i), list.get(i));
                }
            }
            return out;
        }
        throw cannotConvert(value, type);
    }

    private static List<?> asList(Object value, Type type) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        throw cannotConvert(value, type);
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            bean = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName()
                    + " does not define a no-argument constructor.", e);
        }
        Map<String, Method> setters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            if (!Modifier.isStatic(m.getModifiers()) && name.startsWith("set") && name.length() > 3
                    && m.getParameterCount() == 1) {
                setters.put(lowerFirst(name.substring(3)), m);
            }
        }
        // Keys with no matching setter or public field are skipped silently here, where Firebase's
        // mapper logs a warning for them; setter names also ignore @PropertyName.
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Method setter = setters.get(e.getKey());
            if (setter != null) {
                Object arg = convert(e.getValue(), setter.getGenericParameterTypes()[0]);
                if (arg != null || !setter.getParameterTypes()[0].isPrimitive()) {
                    invoke(setter, bean, arg);
                }
                continue;
            }
            Field field;
            try {
                field = c.getField(e.getKey());
            } catch (NoSuchFieldException ignored) {
                continue;
            }
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object arg = convert(e.getValue(), field.getGenericType());
            if (arg != null || !field.getType().isPrimitive()) {
                try {
                    field.set(bean, arg);
                } catch (IllegalAccessException ex) {
                    throw new DatabaseException("Could not set field " + field.getName(), ex);
                }
            }
        }
        return bean;
    }

    private static DatabaseException cannotConvert(Object value, Type type) {
        return new DatabaseException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getTypeName());
    }

    // ---- ordering of values for orderByChild and the start/end bounds ----

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (Boolean.FALSE.equals(v)) {
            return 1;
        }
        if (Boolean.TRUE.equals(v)) {
            return 2;
        }
        if (v instanceof Number) {
            return 3;
        }
        if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    /** null, false, true, numbers, strings, then objects, as Firebase orders a child's values. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }
}
