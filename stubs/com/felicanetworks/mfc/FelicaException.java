/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 * A failed chip operation; getType() tells what failed.
 */
package com.felicanetworks.mfc;

public class FelicaException extends Exception {

    /** Any other failure: not activated or not open, a block or service the card lacks. */
    static final int TYPE_ACCESS = 1;
    /** No card is held to the phone yet (polling goes on). */
    static final int TYPE_NO_CARD_HELD = 9;
    /** No card: the chip is missing or nothing is selected. */
    static final int TYPE_NO_CARD = 11;

    private final int type;

    FelicaException(int type, String message) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
