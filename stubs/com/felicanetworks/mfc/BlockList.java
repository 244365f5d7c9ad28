/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * The blocks of one read, in order.
 */
package com.felicanetworks.mfc;

import java.util.ArrayList;
import java.util.List;

public class BlockList {

    private final List<Block> blocks = new ArrayList<Block>();

    public BlockList() {
    }

    public void add(Block block) {
        blocks.add(block);
    }

    public int size() {
        return blocks.size();
    }

    Block get(int index) {
        return blocks.get(index);
    }
}
