/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * One block to read: a service code and a block number in that service.
 */
package com.felicanetworks.mfc;

public class Block {

    final int serviceCode;
    final int blockNo;

    public Block(int serviceCode, int blockNo) {
        this.serviceCode = serviceCode;
        this.blockNo = blockNo;
    }
}
