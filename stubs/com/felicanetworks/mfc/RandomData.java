/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * A block of a random service: its 16 raw bytes.
 */
package com.felicanetworks.mfc;

public class RandomData extends Data {

    private final byte[] bytes;

    RandomData(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public int getType() {
        return TYPE_RANDOM;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
