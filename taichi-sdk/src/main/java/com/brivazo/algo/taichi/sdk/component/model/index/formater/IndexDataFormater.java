/*
 * Turns the text of an index entry into a typed value chosen by a target class, using a static
 * registry filled once when the class loads. Scalar formatters handle char, int, long, float and
 * double in both primitive and wrapper form. Vector formatters split comma-separated text into
 * fixed-length arrays of those types or of String. Any class that is not registered, such as
 * String, gets the input text back unchanged, so callers must pass a class that matches the type
 * they then use.
 */
package com.brivazo.algo.taichi.sdk.component.model.index.formater;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IndexDataFormater {

  /**
   * Raw Formater values let one formatter be stored under both the wrapper and the primitive
   * class, for example under Integer.class and Integer.TYPE.
   */
  private static Map<Class<?>, Formater> classFormaterMap = new HashMap<>();

  static {
    Formater charFormater = new Formater<Character>() {
      @Override
      public Character format(Class<Character> clazz, String value, int len) {
        // Empty or null text gives the char zero for the primitive type and null for the wrapper;
        // otherwise only the first character is kept, so "ab" gives 'a'.
        if (StringUtils.isEmpty(value)) {
          return clazz.equals(Character.TYPE) ? (char) 0 : null;
        } else {
          return value.charAt(0);
        }
      }
    };
    classFormaterMap.put(Character.class, charFormater);
    classFormaterMap.put(Character.TYPE, charFormater);

    Formater intFormater = new Formater<Integer>() {
      @Override
      public Integer format(Class<Integer> clazz, String value, int len) {
        // Same empty rule as for chars: 0 for int.class and null for Integer.class. Non-numeric
        // text makes Integer.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(value)) {
          return clazz.equals(Integer.TYPE) ? 0 : null;
        } else {
          return Integer.valueOf(value);
        }
      }
    };
    classFormaterMap.put(Integer.class, intFormater);
    classFormaterMap.put(Integer.TYPE, intFormater);

    Formater longFormater = new Formater<Long>() {
      @Override
      public Long format(Class<Long> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return clazz.equals(Long.TYPE) ? 0l : null;
        } else {
          return Long.valueOf(value);
        }
      }
    };
    classFormaterMap.put(Long.class, longFormater);
    classFormaterMap.put(Long.TYPE, longFormater);

    Formater floatFormater = new Formater<Float>() {
      @Override
      public Float format(Class<Float> clazz, String value, int len) {
        // Float.valueOf accepts forms such as "1e3" or "NaN", which the integer formatters reject.
        if (StringUtils.isEmpty(value)) {
          return clazz.equals(Float.TYPE) ? (float) 0 : null;
        } else {
          return Float.valueOf(value);
        }
      }
    };
    classFormaterMap.put(Float.class, floatFormater);
    classFormaterMap.put(Float.TYPE, floatFormater);

    Formater doubleFormater = new Formater<Double>() {
      @Override
      public Double format(Class<Double> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return clazz.equals(Double.TYPE) ? (double) 0 : null;
        } else {
          return Double.valueOf(value);
        }
      }
    };
    classFormaterMap.put(Double.class, doubleFormater);
    classFormaterMap.put(Double.TYPE, doubleFormater);

    Formater charVectorFormater = new Formater<char[]>() {
      @Override
      public char[] format(Class<char[]> clazz, String value, int len) {
        // Vectors have no primitive-zero case: empty text gives null, not an all-zero array.
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        char[] vector = new char[len];
        // splitPreserveAllTokens keeps empty tokens so positions stay aligned; an empty token
        // becomes char zero instead of shifting later values left.
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        // The array always has len slots: extra tokens are dropped and missing ones stay zero.
        int max = values.length > len ? len : values.length;
        for (int i = 0; i < max; i++) {
          vector[i] = StringUtils.isEmpty(values[i]) ? (char) 0 : values[i].charAt(0);
        }
        return vector;
      }
    };
    classFormaterMap.put(char[].class, charVectorFormater);

    Formater intVectorFormater = new Formater<int[]>() {
      @Override
      public int[] format(Class<int[]> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        int[] vector = new int[len];
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        // Worked example with len 4: "1,,3" fills [1, 0, 3, 0]; with len 2, "1,2,3" gives [1, 2].
        int max = values.length > len ? len : values.length;
        for (int i = 0; i < max; i++) {
          vector[i] = StringUtils.isEmpty(values[i]) ? 0 : Integer.valueOf(values[i]);
        }
        return vector;
      }
    };
    classFormaterMap.put(int[].class, intVectorFormater);

    Formater longVectorFormater = new Formater<long[]>() {
      @Override
      public long[] format(Class<long[]> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        long[] vector = new long[len];
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        int max = values.length > len ? len : values.length;
        for (int i = 0; i < max; i++) {
          vector[i] = StringUtils.isEmpty(values[i]) ? 0l : Long.valueOf(values[i]);
        }
        return vector;
      }
    };
    classFormaterMap.put(long[].class, longVectorFormater);

    Formater floatVectorFormater = new Formater<float[]>() {
      @Override
      public float[] format(Class<float[]> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        float[] vector = new float[len];
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        int max = values.length > len ? len : values.length;
        for (int i = 0; i < max; i++) {
          vector[i] = StringUtils.isEmpty(values[i]) ? (float) 0 : Float.valueOf(values[i]);
        }
        return vector;
      }
    };
    classFormaterMap.put(float[].class, floatVectorFormater);

    Formater doubleVectorFormater = new Formater<double[]>() {
      @Override
      public double[] format(Class<double[]> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        double[] vector = new double[len];
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        int max = values.length > len ? len : values.length;
        for (int i = 0; i < max; i++) {
          vector[i] = StringUtils.isEmpty(values[i]) ? (double) 0 : Double.valueOf(values[i]);
        }
        return vector;
      }
    };
    classFormaterMap.put(double[].class, doubleVectorFormater);

    Formater stringVectorFormater = new Formater<String[]>() {
      @Override
      public String[] format(Class<String[]> clazz, String value, int len) {
        if (StringUtils.isEmpty(value)) {
          return null;
        }
        String[] vector = new String[len];
        String[] values = StringUtils.splitPreserveAllTokens(value, ',');
        int max = values.length > len ? len : values.length;
        // Empty tokens stay as empty strings, and slots past the last token stay null.
        for (int i = 0; i < max; i++) {
          vector[i] = values[i];
        }
        return vector;
      }
    };
    classFormaterMap.put(String[].class, stringVectorFormater);
  }

  @SuppressWarnings("unchecked")
  public static <T> T format(Class<T> clazz, String value, int len) {
    // Lookup is by exact class, so a subclass or an unlisted array type such as Integer[] falls
    // through to the raw text.
    Formater formater = classFormaterMap.get(clazz);
    return null == formater ? (T) value : (T) formater.format(clazz, value, len);
  }

  public static <T> T format(Class<T> clazz, String value) {
    // With len 1, a vector target keeps only its first element; for example, int[] from "5,6"
    // gives [5].
    return format(clazz, value, 1);
  }

  private static interface Formater<T> {

    /**
     * len is the vector length; the scalar formatters ignore it.
     */
    T format(Class<T> clazz, String value, int len);

  }

}
