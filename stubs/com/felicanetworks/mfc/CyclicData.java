/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * A block of a cyclic service: its 16 raw bytes.
 */
package com.felicanetworks.mfc;

public class CyclicData extends Data {

    private final byte[] bytes;

    CyclicData(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public int getType() {
        return TYPE_CYCLIC;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
