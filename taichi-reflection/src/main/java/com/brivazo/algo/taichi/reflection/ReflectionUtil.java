/*
 * Static helpers that load and instantiate classes by name, read and write fields whatever their
 * access modifiers, and inspect the field types of a class and its superclasses. Every field
 * lookup goes through getFields, which collects declared fields up the hierarchy.
 * tryFindBasicClass reduces an array type to its element type, so comparisons and the recursive
 * walk treat String[][] like String. findRelatedNonSystemClass follows field types depth-first and
 * uses one visited set both as its result and as a guard against cycles. Loading and instantiation
 * failures are logged and returned as null instead of thrown.
 */
package com.brivazo.algo.taichi.reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReflectionUtil {

    private static final Logger log = LoggerFactory.getLogger(ReflectionUtil.class);

    public static ClassLoader appClassLoader() {
        return ReflectionUtil.class.getClassLoader();
    }

    /**
     * Uses the loader that loaded this utility, so the named class must be visible to that loader.
     */
    public static Class<?> classForName(String fullClassName) {
        return classForName(fullClassName, appClassLoader());
    }

    /**
     * Null, empty or whitespace-only names return null without any load attempt; passing true runs
     * the class's static initializers on first load.
     */
    public static Class<?> classForName(String fullClassName, ClassLoader loader) {
        if (fullClassName == null || fullClassName.trim().isEmpty()) {
            return null;
        }

        try {
            return Class.forName(fullClassName, true, loader);
        } catch (ClassNotFoundException e) {
            log.warn("class {} not found!", fullClassName);
            return null;
        }
    }

    /**
     * Needs an accessible no-argument constructor; instantiation or access failures are logged and
     * return null.
     */
    public static Object newInstanceWithoutArgs(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }

        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            log.error("newInstance error!", e);
            return null;
        }
    }

    /**
     * Access checks are switched off only for this read and the earlier setting is restored in
     * finally, whether the read succeeds or not. With silent set to true, any failure returns
     * null, so a null result can mean either a null value or a failed read.
     */
    public static Object getFieldValue(Field field, Object object, boolean silent) {
        final boolean accessible = field.isAccessible();
        field.setAccessible(true);

        try {
            return field.get(object);
        } catch (Exception e) {
            if (!silent) {
                throw new IllegalStateException(e);
            } else {
                return null;
            }
        } finally {
            field.setAccessible(accessible);
        }
    }

    /**
     * Saves and restores accessibility the same way as getFieldValue; with silent set to true, a
     * failed write is dropped without any notice.
     */
    public static void setFieldValue(Field field, Object object, Object value, boolean silent) {
        final boolean accessible = field.isAccessible();
        field.setAccessible(true);

        try {
            field.set(object, value);
        } catch (Exception e) {
            if (!silent) {
                throw new IllegalStateException(e);
            }
        } finally {
            field.setAccessible(accessible);
        }
    }

    /**
     * Subclass fields come first, then each superclass's fields, stopping before Object. Static
     * and private fields are included, and a null class gives an empty list.
     */
    public static List<Field> getFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        while (clazz != null && clazz != Object.class) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        return fields;
    }

    /**
     * Checks only the direct fields of the class and its superclasses. An array field matches its
     * element type, so an int[] field matches int.
     */
    public static boolean containsFieldType(Class<?> clazz, Class<?> fieldType) {
        assert !fieldType.isArray();

        List<Field> fields = getFields(clazz);
        for (Field field : fields) {
            if (isBasicTypeEquals(field.getType(), fieldType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike containsFieldType, this also searches the fields of field types, transitively, but
     * only among the classes that findRelatedNonSystemClass keeps.
     */
    public static boolean containsFieldTypeRecursive(Class<?> clazz, Class<?> fieldType) {
        assert !fieldType.isArray();

        Set<Class<?>> related = findRelatedNonSystemClass(clazz);
        for (Class<?> relatedClass : related) {
            if (isBasicTypeEquals(relatedClass, fieldType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If an array's element class cannot be resolved, the array class itself is compared instead.
     */
    public static boolean isBasicTypeEquals(Class<?> one, Class<?> another) {
        Class<?> oneBasicType = tryFindBasicClass(one);
        Class<?> anotherBasicType = tryFindBasicClass(another);
        oneBasicType = oneBasicType == null ? one : oneBasicType;
        anotherBasicType = anotherBasicType == null ? another : anotherBasicType;

        return oneBasicType.equals(anotherBasicType);
    }

    /**
     * The starting class is not added by itself; it appears in the result only if some reachable
     * field refers back to it.
     */
    public static Set<Class<?>> findRelatedNonSystemClass(Class<?> clazz) {
        Set<Class<?>> visited = new HashSet<>();
        List<Field> fields = getFields(clazz);
        _findRelatedNonSystemClass(fields, visited);

        return visited;
    }

    private static void _findRelatedNonSystemClass(List<Field> fields, Set<Class<?>> visited) {
        for (Field field : fields) {
            Class<?> fieldType = field.getType();
            final Class<?> fieldClass = tryFindBasicClass(fieldType);
            // A null class loader marks bootstrap classes such as java.lang types and primitives,
            // and these are skipped. The visited check stops cycles, such as a field whose type is
            // its own class.
            if (fieldClass != null && fieldClass.getClassLoader() != null && !visited.contains(fieldClass)) {
                visited.add(fieldClass);
                _findRelatedNonSystemClass(getFields(fieldClass), visited);
            }
        }
    }

    public static Class<?> tryFindBasicClass(Class<?> clazz) {
        if (!clazz.isArray()) {
            return clazz;
        } else {
            // Object arrays have binary names like "[[Ljava.lang.String;", so the text after the
            // first L, without the trailing semicolon, is "java.lang.String".
            String arrayClazzName = clazz.getName();
            if (arrayClazzName.contains("L")) {
                String clazzName = arrayClazzName.substring(arrayClazzName.indexOf('L') + 1, arrayClazzName.length() - 1);
                try {
                    // The one-argument form loads with this class's loader; a failed load returns
                    // null.
                    return Class.forName(clazzName);
                } catch (ClassNotFoundException ignore) {
                    return null;
                }
            } else {
                // Primitive arrays end in a single code letter after the last bracket; for
                // example, "[[I" leaves "I", which maps to int below.
                arrayClazzName = arrayClazzName.substring(arrayClazzName.lastIndexOf('[') + 1);

                switch (arrayClazzName) {
                    case "Z":
                        return boolean.class;
                    case "B":
                        return byte.class;
                    case "S":
                        return short.class;
                    case "I":
                        return int.class;
                    case "J":
                        return long.class;
                    case "F":
                        return float.class;
                    case "D":
                        return double.class;
                    case "C":
                        return char.class;
                    case "V":
                        return void.class;
                    default:
                        return null;
                }
            }
        }
    }
}
