/*
 * Wraps a TensorFlow result tensor and caches what is read from it. Metadata getters query the
 * tensor on their first call and keep the answer, with zero or null meaning not yet read. Each
 * value getter reads the content into the one shared data field and closes the tensor on that
 * first read; later calls return the cached object. close() releases the tensor when no value has
 * been read.
 */
package com.brivazo.algo.taichi.sdk.component.model.domain;

import java.io.Serializable;

import org.tensorflow.Tensor;

public class ZTensor implements Serializable {

    private Tensor<?> tensor;
    private int numDimensions;
    private int numBytes;
    private int numElements;
    private long[] shape;
    private Object data;

    public ZTensor(Tensor<?> tensor) {
        this.tensor = tensor;
    }

    public int numDimensions() {
        // Zero doubles as "unread", so a scalar tensor, which has zero dimensions, is queried
        // again on every call.
        if (numDimensions == 0) {
            numDimensions = tensor.numDimensions();
        }
        return numDimensions;
    }

    public int numBytes() {
       if (numBytes == 0) {
           numBytes = tensor.numBytes();
       }
       return numBytes;
    }

    public int numElements() {
        if (numElements == 0) {
            numElements = tensor.numElements();
        }
        return numElements;
    }

    public long[] shape() {
        if (null == shape) {
            shape = tensor.shape();
        }
        return shape;
    }

    public float floatValue() {
        if (null == data) {
            data = tensor.floatValue();
            tensor.close();
        }
        return (float)data;
    }

    public double doubleValue() {
        if (null == data) {
            data = tensor.doubleValue();
            tensor.close();
        }
        return (double)data;
    }

    public int intValue() {
        if (null == data) {
            data = tensor.intValue();
            tensor.close();
        }
        return (int)data;
    }

    public long longValue() {
        if (null == data) {
            data = tensor.longValue();
            tensor.close();
        }
        return (long)data;
    }

    public boolean booleanValue() {
        if (null == data) {
            data = tensor.booleanValue();
            tensor.close();
        }

        return (boolean)data;
    }

    public byte[] bytesValue() {
        if (null == data) {
            data = tensor.bytesValue();
            tensor.close();
        }
        return  (byte[])data;
    }

    /**
     * Whatever copyTo returns is cached; dst must be an array matching the tensor's type and
     * shape, such as float[2][3] for a 2x3 float tensor.
     */
    public <U> U copyTo(U dst) {
        if (null == data) {
            data = tensor.copyTo(dst);
            tensor.close();
        }
        return (U) data;
    }

    /**
     * Needed only when no value getter has run, since those already close the tensor.
     */
    public void close() {
        tensor.close();
    }

}
