package com.quarafen.global.orca.common.sentry.type;

/**
 * A finished flatbuffer: its byte count and its bytes.
 */
public class FlatbufferReturn {
    private final int length;
    private final byte[] data;

    public FlatbufferReturn(int length, byte[] data) {
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }
}
