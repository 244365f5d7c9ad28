/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 *
 * A bound service giving access to the phone's own chip and to a card held to the phone, both
 * kept in memory by Chip and loaded from card data files (system properties "felica.card" and
 * "felica.heldCard"). select(systemCode) picks the phone's own chip; select(target, systemCode)
 * polls for the card held to the phone. Felica.reset() makes the next use load the files again.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Felica extends Service {

    private boolean activated;
    private boolean opened;
    /** The card chosen by the last select since open, or null. */
    private Chip selected;

    public class LocalBinder extends Binder {
        public Felica getInstance() {
            return Felica.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** Forgets the cards in memory, so that the next use reads the card files again. */
    public static void reset() {
        Chip.reset();
    }

    /** Activates the chip and calls the listener back from another thread. */
    public synchronized void activateFelica(String[] permits, final FelicaEventListener listener)
            throws FelicaException {
        if (permits == null || permits.length == 0) {
            throw new FelicaException(FelicaException.TYPE_ACCESS, "no permits");
        }
        activated = true;
        new Thread(new Runnable() {
            public void run() {
                listener.finished();
            }
        }, "Felica-activate").start();
    }

    public synchronized void inactivateFelica() throws FelicaException {
        activated = false;
        opened = false;
        selected = null;
    }

    public synchronized void open() throws FelicaException {
        if (!activated) {
            throw new FelicaException(FelicaException.TYPE_ACCESS, "not activated");
        }
        opened = true;
        selected = null;
    }

    public synchronized void close() throws FelicaException {
        opened = false;
        selected = null;
    }

    /** Selects the system of the phone's own chip. */
    public synchronized void select(int systemCode) throws FelicaException {
        checkOpen();
        Chip chip = Chip.own();
        if (chip == null || systemCode != Chip.SYSTEM_CODE) {
            throw new FelicaException(FelicaException.TYPE_NO_CARD, "no card");
        }
        selected = chip;
    }

    /**
     * Polls for a card held to the phone with the given system; the reader passes 1 as target,
     * which is not looked at here.
     */
    public synchronized void select(int target, int systemCode) throws FelicaException {
        checkOpen();
        Chip card = Chip.held();
        if (card == null || (systemCode != Chip.SYSTEM_CODE && systemCode != 0xFFFF)) {
            throw new FelicaException(FelicaException.TYPE_NO_CARD_HELD, "no card held to the phone");
        }
        selected = card;
    }

    /** The stand-in keeps no keys: any service the card has reports key version 1. */
    public synchronized int getKeyVersion(int serviceCode) throws FelicaException {
        checkCard();
        if (!Chip.hasServiceNumber(serviceCode)) {
            throw new FelicaException(FelicaException.TYPE_ACCESS,
                    "no service " + Integer.toHexString(serviceCode));
        }
        return 1;
    }

    /** Reads the blocks in list order, one Data each of the kind its service holds. */
    public synchronized Data[] read(BlockList blockList) throws FelicaException {
        checkCard();
        Data[] result = new Data[blockList.size()];
        for (int i = 0; i < result.length; i++) {
            Block block = blockList.get(i);
            byte[] bytes = selected.block(block.serviceCode, block.blockNo);
            if (bytes == null) {
                throw new FelicaException(FelicaException.TYPE_ACCESS, "no block "
                        + Integer.toHexString(block.serviceCode) + "/" + block.blockNo);
            }
            result[i] = Data.of(block.serviceCode, bytes);
        }
        return result;
    }

    public synchronized byte[] getIDm() throws FelicaException {
        checkSelected();
        return selected.idm.clone();
    }

    public synchronized byte[] getICCode() throws FelicaException {
        checkSelected();
        return selected.icCode.clone();
    }

    public synchronized byte[] getContainerIssueInformation() throws FelicaException {
        checkSelected();
        return selected.container.clone();
    }

    private void checkOpen() throws FelicaException {
        if (!opened) {
            throw new FelicaException(FelicaException.TYPE_ACCESS, "not open");
        }
    }

    private void checkSelected() throws FelicaException {
        checkOpen();
        if (selected == null) {
            throw new FelicaException(FelicaException.TYPE_NO_CARD, "no card selected");
        }
    }

    /** The chip answers, but its card's services only while it holds the card. */
    private void checkCard() throws FelicaException {
        checkSelected();
        if (!selected.hasCard()) {
            throw new FelicaException(FelicaException.TYPE_NO_CARD, "no card on the chip");
        }
    }
}
