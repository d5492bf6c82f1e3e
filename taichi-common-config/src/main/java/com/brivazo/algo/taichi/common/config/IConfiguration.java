/*
 * Declares the single lookup get and builds every typed getter on it through convert. Each type
 * has an Optional form that returns null when the key is missing, a strict form that throws
 * through requireNotNullValue, a form with a caller default, and primitive forms that unbox those
 * results. convert returns the stored object as-is when it already has the wanted type and
 * otherwise parses its string form. On a missing key, a failed parse or an unsupported type, it
 * falls back to the default. Implementers may override convertObject and handleConvertException.
 */
package com.brivazo.algo.taichi.common.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * 配置化接口，凡是被定义为“配置”的除可以是Key-Value结构，如Properties、ConfigMap、ConfigItem等其他结构化Map都继承该接口来实现获取数据的说明顶级约束。
 */
public interface IConfiguration {

    /**
     * 获取key对应的value。
     *
     * @param key 参数的key
     * @return 返回获取到的对应key的object，如找不到，则返回null。
     */
    Object get(String key);

    /**
     * By default, a key holding null counts as absent; ConfigMap overrides this to check the key
     * itself.
     */
    default boolean containsKey(String key) {
        return get(key) != null;
    }

    default String getStringOptional(String key) {
        return getString(key, null);
    }

    default String getString(String key) {
        String value = getStringOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default String getString(String key, String defaultValue) {
        return convert(String.class, key, defaultValue);
    }

    default List<String> getStringListOptional(String key, String splitRegex) {
        String value = getStringOptional(key);
        // String.split drops trailing empty strings, so "a,b,," split on "," gives [a, b].
        // Arrays.asList returns a fixed-size list.
        return value == null
                ? null
                : Arrays.asList(value.split(splitRegex));
    }

    default List<String> getStringList(String key, String splitRegex) {
        String value = getString(key);
        return Arrays.asList(value.split(splitRegex));
    }

    default List<String> getStringList(String key) {
        Object result = get(key);
        // Only Iterable values are listed; a comma-separated String is not Iterable and yields
        // null here.
        if (result instanceof Iterable) {
            List<String> strList = new ArrayList<>();
            ((Iterable<?>) result).forEach((element) -> {
                strList.add(element.toString());
            });
            return strList;
        }
        return null;
    }

    default Boolean getBooleanOptional(String key) {
        return getBoolean(key, null);
    }

    default Boolean getBoolean(String key) {
        Boolean value = getBoolean(key, null);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Boolean getBoolean(String key, Boolean defaultValue) {
        return convert(Boolean.class, key, defaultValue);
    }

    default boolean getBooleanValue(String key) {
        // Unboxing cannot meet null here, because getBoolean has already thrown for a missing or
        // unconvertible value.
        return getBoolean(key);
    }

    default boolean getBooleanValue(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    default Byte getByteOptional(String key) {
        return getByte(key, null);
    }

    default Byte getByte(String key) {
        Byte value = getByteOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Byte getByte(String key, Byte defaultValue) {
        return convert(Byte.class, key, defaultValue);
    }

    default byte getByteValue(String key) {
        return getByte(key);
    }

    default byte getByteValue(String key, byte defaultValue) {
        return getByte(key, defaultValue);
    }

    default Short getShortOptional(String key) {
        return getShort(key, null);
    }

    default Short getShort(String key) {
        Short value = getShortOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Short getShort(String key, Short defaultValue) {
        return convert(Short.class, key, defaultValue);
    }

    default short getShortValue(String key) {
        return getShort(key);
    }

    default short getShortValue(String key, short defaultValue) {
        return getShort(key, defaultValue);
    }

    default Integer getIntegerOptional(String key) {
        return getInteger(key, null);
    }

    default Integer getInteger(String key) {
        // A present value such as "abc" fails to parse, so convert returns null and
        // requireNotNullValue throws RuntimeException instead of NoSuchElementException.
        Integer value = getIntegerOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Integer getInteger(String key, Integer defaultValue) {
        return convert(Integer.class, key, defaultValue);
    }

    default int getIntValue(String key) {
        return getInteger(key);
    }

    default int getIntValue(String key, int defaultValue) {
        return getInteger(key, defaultValue);
    }

    default Long getLongOptional(String key) {
        return getLong(key, null);
    }

    default Long getLong(String key) {
        Long value = getLongOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Long getLong(String key, Long defaultValue) {
        return convert(Long.class, key, defaultValue);
    }

    default long getLongValue(String key) {
        return getLong(key);
    }

    default long getLongValue(String key, long defaultValue) {
        return getLong(key, defaultValue);
    }

    default Float getFloatOptional(String key) {
        return getFloat(key, null);
    }

    default Float getFloat(String key) {
        Float value = getFloatOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Float getFloat(String key, Float defaultValue) {
        return convert(Float.class, key, defaultValue);
    }

    default float getFloatValue(String key) {
        return getFloat(key);
    }

    default float getFloatValue(String key, float defaultValue) {
        return getFloat(key, defaultValue);
    }

    default Double getDoubleOptional(String key) {
        return getDouble(key, null);
    }

    default Double getDouble(String key) {
        Double value = getDoubleOptional(key);
        requireNotNullValue(key, value == null);
        return value;
    }

    default Double getDouble(String key, Double defaultValue) {
        return convert(Double.class, key, defaultValue);
    }

    default double getDoubleValue(String key) {
        return getDouble(key);
    }

    default double getDoubleValue(String key, double defaultValue) {
        return getDouble(key, defaultValue);
    }

    default <T> T convert(final Class<T> cls, final String key, final T defaultValue) {
        final Object property = get(key);
        if (property == null) {
            return defaultValue;
        }

        // A value that already has the wanted type, such as a stored Integer asked for as Integer,
        // skips parsing entirely.
        if (cls.isInstance(property)) {
            return cls.cast(property);
        }

        // Every other value goes through its string form. For example, an Integer 5 asked for as
        // Long becomes "5", and Long.valueOf then gives 5L.
        final String propertyAsString = String.valueOf(property);
        // a String is wanted: return the string form of the property
        if (String.class == cls) {
            return (T) propertyAsString;
        }

        Object obj = null;
        try {
            if (Boolean.class.equals(cls) || boolean.class.equals(cls)) {
                // Boolean.valueOf never throws: only "true", in any letter case, gives true, and
                // any other text such as "yes" gives false.
                obj = Boolean.valueOf(propertyAsString);

            } else if (Number.class.isAssignableFrom(cls) || cls.isPrimitive()) {
                // This branch is reached for Number subtypes and primitives. A type with no branch
                // below, such as BigDecimal, leaves obj null and yields the default.
                if (Integer.class.equals(cls) || int.class.equals(cls)) {
                    obj = Integer.valueOf(propertyAsString);

                } else if (Long.class.equals(cls) || long.class.equals(cls)) {
                    obj = Long.valueOf(propertyAsString);

                } else if (Byte.class.equals(cls) || byte.class.equals(cls)) {
                    // Out-of-range text such as "300" throws NumberFormatException, which the
                    // catch passes to handleConvertException.
                    obj = Byte.valueOf(propertyAsString);

                } else if (Short.class.equals(cls) || short.class.equals(cls)) {
                    obj = Short.valueOf(propertyAsString);

                } else if (Float.class.equals(cls) || float.class.equals(cls)) {
                    obj = Float.valueOf(propertyAsString);

                } else if (Double.class.equals(cls) || double.class.equals(cls)) {
                    obj = Double.valueOf(propertyAsString);
                }
            } else if (cls.isEnum()) {
                // The constant name must match exactly, including case. An unknown name throws
                // IllegalArgumentException into the catch.
                obj = Enum.valueOf(cls.asSubclass(Enum.class), propertyAsString);
            } else {
                obj = convertObject(cls, key, defaultValue);
            }

        } catch (Throwable t) {
            obj = handleConvertException(cls, key, defaultValue, t);
        }

        if (obj == null) {
            return defaultValue;
        }

        // This check covers a convertObject or handleConvertException override that returns an
        // object of the wrong type.
        if (cls.isInstance(obj)) {
            return cls.cast(obj);
        }

        return defaultValue;
    }

    default <T> T convertObject(final Class<T> cls, final String key, final T defaultValue) {
        // Hook for types that convert does not handle; returning null makes convert fall back to
        // the default.
        return null;
    }

    default <T> T handleConvertException(final Class<T> cls, final String key, final T defaultValue, Throwable t) {
        // Receives the parse failure. The default swallows it and returns the caller's default.
        return defaultValue;
    }

    default void requireNotNullValue(String key, boolean valueIsNull) {
        if (!valueIsNull) {
            return;
        }
        // Separates a stored but unconvertible value from a missing key, so callers can tell a bad
        // value from an absent one.
        if (containsKey(key)) {
            throw new RuntimeException(String.format("Format key[%s] with value [%s] failed!", key, get(key)));
        }
        throw new NoSuchElementException(key);
    }
}
