/*
 * Stand-in for the FeliCa chip library, for running under Robolectric.
 *
 * A bound service running one chip session for the server: start(url) returns at once; another
 * thread then fetches the new 640-byte image with an HTTP GET of the url, writes it into the
 * phone's own chip (see Chip) and calls finished(0); an empty image takes the card off the chip.
 * Any failure goes to errorOccurred.
 */
package com.felicanetworks.mfc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FSC extends Service {

    /** Status of errorOccurred when the server cannot be reached. */
    private static final int STATUS_NETWORK = 3;
    /** Status of errorOccurred when the server's answer is no image or there is no chip. */
    private static final int STATUS_BAD_IMAGE = 1;
    private static final int TIMEOUT_MS = 10000;

    private Felica felica;
    private FSCEventListener listener;
    private DeviceList deviceList;

    public class LocalBinder extends Binder {
        public FSC getInstance() {
            return FSC.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public synchronized void setFelica(Felica felica) {
        this.felica = felica;
    }

    public synchronized void setFSCEventListener(FSCEventListener listener) {
        this.listener = listener;
    }

    public synchronized void setDeviceList(DeviceList deviceList) {
        this.deviceList = deviceList;
    }

    public synchronized void start(final String url) throws FelicaException {
        if (felica == null || listener == null || deviceList == null) {
            throw new FelicaException(FelicaException.TYPE_ACCESS, "FSC not set up");
        }
        final FSCEventListener target = listener;
        new Thread(new Runnable() {
            public void run() {
                runSession(url, target);
            }
        }, "FSC-session").start();
    }

    private static void runSession(String url, FSCEventListener target) {
        byte[] image;
        try {
            image = fetch(url);
        } catch (IOException e) {
            target.errorOccurred(STATUS_NETWORK, e.toString());
            return;
        }
        Chip chip = Chip.own();
        if (image == null || (image.length != Chip.IMAGE_SIZE && image.length != 0) || chip == null) {
            target.errorOccurred(STATUS_BAD_IMAGE, chip == null ? "no card" : "no image from " + url);
            return;
        }
        chip.write(image);
        target.finished(0);
    }

    /** The body of a GET of url, or null when the answer is not HTTP 200. */
    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }
}
