/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * A block of a purse service, split into its fields: bytes 0-3 purse and 4-7 cash-back (both
 * little-endian), 8-13 user data, 14-15 exec ID (big-endian).
 */
package com.felicanetworks.mfc;

public class PurseData extends Data {

    private final int purse;
    private final int cashBack;
    private final byte[] userData = new byte[6];
    private final int execId;

    PurseData(byte[] block) {
        purse = littleEndian(block, 0);
        cashBack = littleEndian(block, 4);
        System.arraycopy(block, 8, userData, 0, 6);
        execId = ((block[14] & 0xFF) << 8) | (block[15] & 0xFF);
    }

    private static int littleEndian(byte[] block, int start) {
        return (block[start] & 0xFF) | ((block[start + 1] & 0xFF) << 8)
                | ((block[start + 2] & 0xFF) << 16) | ((block[start + 3] & 0xFF) << 24);
    }

    @Override
    public int getType() {
        return TYPE_PURSE;
    }

    public int getPurseData() {
        return purse;
    }

    public int getCashBackData() {
        return cashBack;
    }

    public byte[] getUserData() {
        return userData.clone();
    }

    public int getExecID() {
        return execId;
    }
}
