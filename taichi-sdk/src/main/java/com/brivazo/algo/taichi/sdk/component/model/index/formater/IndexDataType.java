/*
 * Enumerates the supported key-to-value pairings of an index, each named by a text code such as
 * "int2float" and carrying its key class and value class. Keys are Character, Integer, Long or
 * String; codes ending in "-v" pair the key with an array value class. A static table built from
 * all constants resolves a code back to its constant.
 */
package com.brivazo.algo.taichi.sdk.component.model.index.formater;

import java.util.HashMap;
import java.util.Map;

public enum IndexDataType {

  /**
   * Each class is either registered in IndexDataFormater or is String, which that formatter
   * returns as the raw text, so getFromClazz and getToClazz can be passed straight to its format
   * method.
   */
  CHAR_CHAR("char2char", Character.class, Character.class),
  CHAR_INT("char2int", Character.class, Integer.class),
  CHAR_LONG("char2long", Character.class, Long.class),
  CHAR_FLOAT("char2float", Character.class, Float.class),
  CHAR_DOUBLE("char2double", Character.class, Double.class),
  CHAR_STRING("char2str", Character.class, String.class),
  INT_CHAR("int2char", Integer.class, Character.class),
  INT_INT("int2int", Integer.class, Integer.class),
  INT_LONG("int2long", Integer.class, Long.class),
  INT_FLOAT("int2float", Integer.class, Float.class),
  INT_DOUBLE("int2double", Integer.class, Double.class),
  INT_STRING("int2str", Integer.class, String.class),
  LONG_CHAR("long2char", Long.class, Character.class),
  LONG_INT("long2int", Long.class, Integer.class),
  LONG_LONG("long2long", Long.class, Long.class),
  LONG_FLOAT("long2float", Long.class, Float.class),
  LONG_DOUBLE("long2double", Long.class, Double.class),
  LONG_STRING("long2str", Long.class, String.class),
  STRING_CHAR("str2char", String.class, Character.class),
  STRING_INT("str2int", String.class, Integer.class),
  STRING_LONG("str2long", String.class, Long.class),
  STRING_FLOAT("str2float", String.class, Float.class),
  STRING_DOUBLE("str2double", String.class, Double.class),
  STRING_STRING("str2str", String.class, String.class),
  /**
   * Value classes from here on are primitive arrays plus String[], which IndexDataFormater fills
   * from comma-separated text.
   */
  CHAR_CHAR_V("char2char-v", Character.class, char[].class),
  CHAR_INT_V("char2int-v", Character.class, int[].class),
  CHAR_LONG_V("char2long-v", Character.class, long[].class),
  CHAR_FLOAT_V("char2float-v", Character.class, float[].class),
  CHAR_DOUBLE_V("char2double-v", Character.class, double[].class),
  CHAR_STRING_V("char2str-v", Character.class, String[].class),
  INT_CHAR_V("int2char-v", Integer.class, char[].class),
  INT_INT_V("int2int-v", Integer.class, int[].class),
  INT_LONG_V("int2long-v", Integer.class, long[].class),
  INT_FLOAT_V("int2float-v", Integer.class, float[].class),
  INT_DOUBLE_V("int2double-v", Integer.class, double[].class),
  INT_STRING_V("int2str-v", Integer.class, String[].class),
  LONG_CHAR_V("long2char-v", Long.class, char[].class),
  LONG_INT_V("long2int-v", Long.class, int[].class),
  LONG_LONG_V("long2long-v", Long.class, long[].class),
  LONG_FLOAT_V("long2float-v", Long.class, float[].class),
  LONG_DOUBLE_V("long2double-v", Long.class, double[].class),
  LONG_STRING_V("long2str-v", Long.class, String[].class),
  STRING_CHAR_V("str2char-v", String.class, char[].class),
  STRING_INT_V("str2int-v", String.class, int[].class),
  STRING_LONG_V("str2long-v", String.class, long[].class),
  STRING_FLOAT_V("str2float-v", String.class, float[].class),
  STRING_DOUBLE_V("str2double-v", String.class, double[].class),
  STRING_STRING_V("str2str-v", String.class, String[].class),
  ;

  /**
   * Holds the text code, such as "char2int-v", which differs from the constant name that name()
   * returns.
   */
  private String name;
  private Class<?> fromClazz;
  private Class<?> toClazz;

  private static Map<String, IndexDataType> indexDataTypeMap;

  static {
    // Built after every constant exists, because enum constants are initialised before this static
    // block; codes are unique, so no entry is overwritten.
    indexDataTypeMap = new HashMap<>();
    for (IndexDataType indexDataType : IndexDataType.values()) {
      indexDataTypeMap.put(indexDataType.name, indexDataType);
    }
  }

  IndexDataType(String name, Class<?> fromClazz, Class<?> toClazz) {
    this.name = name;
    this.fromClazz = fromClazz;
    this.toClazz = toClazz;
  }

  /**
   * Exact, case-sensitive match on the text code; an unknown code or null gives null rather than
   * an exception.
   */
  public static IndexDataType getIndexDataType(String typeName) {
    return indexDataTypeMap.get(typeName);
  }

  public String getName() {
    return name;
  }

  public Class<?> getFromClazz() {
    return fromClazz;
  }

  public Class<?> getToClazz() {
    return toClazz;
  }

}
