/*
 * Stand-in for the card held to the phone as seen over NFC-F (for running under Robolectric):
 * answers the raw frames an NfcF tag would get (length byte first) from the held card's data
 * (Chip.held(), system property "felica.heldCard"): Polling (0x00), Request Service (0x02) and
 * Read Without Encryption (0x06, 2- or 3-byte block list elements). A frame the card would not
 * answer (no card, another system or IDm, another command) gives null.
 */
package com.felicanetworks.mfc;

import java.io.ByteArrayOutputStream;

public final class NfcFCard {

    private NfcFCard() {
    }

    /** The held card's IDm, or null when no card is held. */
    public static byte[] idm() {
        Chip card = Chip.held();
        return card == null ? null : card.idm.clone();
    }

    /** The card's answer to one NFC-F frame, or null for no answer. */
    public static byte[] transceive(byte[] frame) {
        Chip card = Chip.held();
        if (card == null || frame == null || frame.length < 2 || (frame[0] & 0xFF) != frame.length) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(frame[1] + 1);
        if (frame[1] == 0x00) {
            int systemCode = (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
            if (frame.length != 6 || (systemCode != Chip.SYSTEM_CODE && systemCode != 0xFFFF)) {
                return null;
            }
            out.write(card.idm, 0, 8);
            out.write(card.icCode, 0, 2);
            out.write(new byte[6], 0, 6);
            return withLength(out);
        }
        if (frame.length < 11 || !sameIdm(card.idm, frame)) {
            return null;
        }
        out.write(card.idm, 0, 8);
        int n = frame[10] & 0xFF;
        int[] services = new int[n];
        for (int i = 0; i < n; i++) {
            services[i] = (frame[11 + 2 * i] & 0xFF) | (frame[12 + 2 * i] & 0xFF) << 8;
        }
        if (frame[1] == 0x02) {
            out.write(n);
            for (int service : services) {
                boolean has = Chip.hasServiceNumber(service);
                out.write(has ? 0x01 : 0xFF);
                out.write(has ? 0x00 : 0xFF);
            }
            return withLength(out);
        }
        if (frame[1] != 0x06) {
            return null;
        }
        int p = 11 + 2 * n;
        int m = frame[p++] & 0xFF;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < m; i++) {
            int head = frame[p++] & 0xFF;
            int blockNo = frame[p++] & 0xFF;
            if ((head & 0x80) == 0) {
                blockNo |= (frame[p++] & 0xFF) << 8;
            }
            int index = head & 0x0F;
            byte[] block = index < n ? card.block(services[index], blockNo) : null;
            if (block == null) {
                out.write(0xFF);
                out.write(0xA2);
                return withLength(out);
            }
            data.write(block, 0, 16);
        }
        out.write(0);
        out.write(0);
        out.write(m);
        out.write(data.toByteArray(), 0, data.size());
        return withLength(out);
    }

    private static boolean sameIdm(byte[] idm, byte[] frame) {
        for (int i = 0; i < 8; i++) {
            if (idm[i] != frame[2 + i]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] withLength(ByteArrayOutputStream out) {
        byte[] reply = out.toByteArray();
        reply[0] = (byte) reply.length;
        return reply;
    }
}
