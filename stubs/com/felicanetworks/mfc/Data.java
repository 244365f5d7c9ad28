/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * One block as read: RandomData, CyclicData or PurseData, told apart by getType().
 */
package com.felicanetworks.mfc;

public abstract class Data {

    static final int TYPE_RANDOM = 1;
    static final int TYPE_CYCLIC = 2;
    static final int TYPE_PURSE = 3;

    public abstract int getType();

    /** The data of a block as the service it comes from holds it (general FeliCa service attributes). */
    static Data of(int serviceCode, byte[] block) {
        int attribute = serviceCode & 0x3F;
        if (attribute >= 0x08 && attribute <= 0x0B) {
            return new RandomData(block);
        }
        if (attribute >= 0x0C && attribute <= 0x0F) {
            return new CyclicData(block);
        }
        if (attribute >= 0x10 && attribute <= 0x17) {
            return new PurseData(block);
        }
        return null;
    }
}
