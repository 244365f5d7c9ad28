/*
 * Sends HTTP GET or form-encoded POST requests and reports each outcome as an int code. The body
 * of a 200 response is stored in the public responseBody field. getConfigured, postConfigured and
 * postForm choose a timeout and delegate to getWithTimeout or postWithTimeout. Those build the
 * connection with openConnection and read the reply with readAll. Codes are 0 for success, -9 for
 * a non-200 status and -7 for a TLS failure; any other exception is turned into -6, -8 or -2 by
 * checkNetworkAvailability.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import waon.app.App;

/**
 * HTTP通信実処理クラス
 */
public class HttpRequester {
    /**
     * Holds the body of the last 200 response. A failed request leaves it unchanged, so read it
     * only after a call returned 0.
     */
    public byte[] responseBody;

    /**
     * ネットワーク利用可否状態確認
     *
     * @return 結果コード
     */
    private int checkNetworkAvailability() {
        // Explains a failed request from device state. Returns -6 with airplane mode on. Returns
        // -8 when there is no connection manager or no connected active network, or on API 23+
        // when the active network is neither cellular nor Wi-Fi. Returns -2 when the airplane
        // setting cannot be read.
        try {
            int flag = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
            if (flag == 1) {
                return -6;
            }

            ConnectivityManager cm = (ConnectivityManager) App.getContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                return -8;
            }

            // Before API 23 only NetworkInfo's connected flag is checked; from API 23 the
            // transports of the active network are checked instead.
            if (Build.VERSION.SDK_INT < 23) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || ni.isConnected() == false) {
                    return -8;
                }
            } else {
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    return -8;
                }
                NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                if (nc == null) {
                    return -8;
                }
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return -8;
                }
            }

        } catch (Settings.SettingNotFoundException e) {
            return -2;
        }

        // Reaching here means a usable network exists, so the failure is reported as -2.
        return -2;
    }

    /**
     * HTTP GET 通信処理
     *
     * @param targetUrl　URL
     * @return 結果コード
     */
    private int getWithTimeout(String targetUrl, int timeout) {
        HttpURLConnection con = null;
        try {
            con = openConnection(targetUrl, false, timeout);
            con.connect();

            // Only status 200 counts as success. Any other status returns -9, including 3xx,
            // because redirects are not followed.
            int resCode = con.getResponseCode();
            if (200 == resCode) {
                responseBody = readAll(con.getInputStream());
            } else {
                return -9;
            }
        } catch (SSLException e) {
            // SSLException is caught before Exception, so TLS failures get -7 instead of a
            // network-state code.
            return -7;
        } catch (Exception e) {
            return checkNetworkAvailability();
        } finally {
            // Runs on every path, including the early returns inside try.
            if (con != null) con.disconnect();
        }
        return 0;
    }

    /**
     * パラメータをMS932でURLエンコードして順に連結
     */
    private String buildQueryString(final List list) {
        // Appends keys as they are and MS932-encodes only the values. Each pair gets a trailing
        // "&" and the last one is dropped, e.g. [("a","x y"),("b","1")] gives "a=x+y&b=1".
        StringBuilder sb = new StringBuilder();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            @SuppressWarnings("rawtypes")
            TransactionManager.RequestParam pair = (TransactionManager.RequestParam) i.next();
            try {
                sb.append((String) pair.first).append("=").append(URLEncoder.encode((String) pair.second, "MS932")).append("&");
            } catch (UnsupportedEncodingException e) {
                // A pair whose value cannot be encoded is left out entirely, key included.
                continue;
            }
        }
        // At least one pair must have been appended, since deleteCharAt(-1) throws on an empty
        // builder. In postWithTimeout that exception is turned into a network-state code.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * コネクションを開く
     */
    private HttpURLConnection openConnection(String targetUrl, boolean isPost, int timeout) throws IOException {
        URL url = new URL(targetUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        boolean isHttps = false;
        if (con instanceof HttpsURLConnection) {
            isHttps = true;
        }
        if (isPost) {
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setDoOutput(true);
        } else {
            con.setRequestMethod("GET");
            con.setDoOutput(false);
        }
        // The User-Agent carries the device model and OS release.
        con.setRequestProperty("User-Agent", "Android-WaonApp " + Build.MODEL + " Android-Version:" + Build.VERSION.RELEASE);
        // The same millisecond value bounds both connecting and each read.
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        con.setDoInput(true);
        con.setUseCaches(false);
        // Redirects are not followed, so a 3xx reaches the caller as its own status.
        con.setInstanceFollowRedirects(false);

        return con;
    }

    /**
     * HTTP POST 通信処理
     *
     * @param targetUrl　URL
     * @return 結果コード
     */
    private int postWithTimeout(String targetUrl, List requestData, int timeout) {
        HttpURLConnection con = null;
        try {
            con = openConnection(targetUrl, true, timeout);
            con.connect();

            // The body is written after connect(). Closing the writer also closes the output
            // stream, which completes the request body before getResponseCode.
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(buildQueryString(requestData));
            writer.close();

            int resCode = con.getResponseCode();
            if (200 == resCode) {
                responseBody = readAll(con.getInputStream());
            } else {
                return -9;
            }
        } catch (SSLException e) {
            return -7;
        } catch (Exception e) {
            return checkNetworkAvailability();
        } finally {
            if (con != null) con.disconnect();
        }
        return 0;
    }

    /**
     * EOFまで読み取る
     *
     * @return 読み取ったデータ
     */
    private byte[] readAll(InputStream is) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1. The stream is not closed
        // here; the caller's disconnect releases the connection.
        BufferedInputStream reader = new BufferedInputStream(is);
        ByteArrayOutputStream writer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        while (true) {
            int readLength = reader.read(data, 0, data.length);
            if (readLength == -1) {
                break;
            }
            writer.write(data, 0, readLength);
        }
        writer.flush();

        return writer.toByteArray();
    }

    /**
     * @param targetUrl URL
     * @return 結果コード
     */
    public int getConfigured(String targetUrl) {
        // The GET path also reads the TIMEOUT_POST item.
        int timeout = DefinitionStore.getIntItem("TIMEOUT_POST");
        return getWithTimeout(targetUrl, timeout);
    }

    /**
     * @param targetUrl   URL
     * @param requestData パラメータ群
     * @return 結果コード
     */
    public int postConfigured(String targetUrl, List requestData) {
        int timeout = DefinitionStore.getIntItem("TIMEOUT_POST");
        return postWithTimeout(targetUrl, requestData, timeout);
    }

    /**
     * @param targetUrl   URL
     * @param requestData パラメータ群
     * @return 結果コード
     */
    public int postForm(String targetUrl, List requestData) {
        // Uses a fixed 5000 ms timeout instead of the configured item.
        return postWithTimeout(targetUrl, requestData, 5000);
    }
}
