/*
 * Encrypts and decrypts strings with AES-CBC under a key derived from two byte arrays, and keeps
 * one encrypted blob in the app-private file KXFZ03.dat. Callers pair encrypt with writeData and
 * readData with decrypt, passing the same KEY and HASH in both directions. Checked failures are
 * not rethrown. Setup and I/O errors go to InputValidator.showErrorAndExit. Padding and block-size
 * errors show a MessageDialog with a labeled message, call App.exitApp and return null.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import waon.app.App;

public abstract class SecureFileStore {
    /**
     * Uses the same derived key and IV as encrypt and decodes the plaintext with the platform
     * default charset. A wrong key or altered data surfaces as BadPaddingException when the final
     * block's padding does not check out.
     */
    public static String decrypt(byte[] encryptedData, byte[] KEY, byte[] HASH) {
        try {
            if (encryptedData == null) {
                InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            }
            SecretKeySpec secretKey = deriveKey(KEY, HASH);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(ZERO_IV));
            return new String(cipher.doFinal(encryptedData));
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            return null;
        } catch (BadPaddingException e2) {
            new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3K")).execute();
            App.exitApp();
            return null;
        } catch (IllegalBlockSizeException e3) {
            new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3K")).execute();
            App.exitApp();
            return null;
        }
    }

    /**
     * Returns false when no file exists; otherwise it returns the result of Context.deleteFile.
     */
    public static boolean deleteData() {
        if (!hasData()) {
            return false;
        }
        return App.getContext().deleteFile("KXFZ03.dat");
    }

    public static byte[] encrypt(String data, byte[] KEY, byte[] HASH) {
        try {
            if (data == null) {
                InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            }
            SecretKeySpec secretKey = deriveKey(KEY, HASH);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ZERO_IV));
            // Output is the input length rounded up to the next multiple of 16, with a full extra
            // block when already aligned: 5 bytes give 16, and 16 bytes give 32.
            return cipher.doFinal(data.getBytes());
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            return null;
        } catch (BadPaddingException e2) {
            new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3J")).execute();
            App.exitApp();
            return null;
        } catch (IllegalBlockSizeException e3) {
            new MessageDialog(16, DefinitionStore.getLabeledItem("MSG_KMMZ3J")).execute();
            App.exitApp();
            return null;
        }
    }

    /**
     * Builds a 16-byte AES-128 key. The first 8 bytes of HASH are repeated to fill 16 bytes and
     * XORed byte by byte with KEY, so merged[3] = KEY[3]^HASH[3] and merged[11] = KEY[11]^HASH[3].
     * KEY needs at least 16 bytes and HASH at least 8; extra bytes are ignored.
     */
    private static SecretKeySpec deriveKey(byte[] KEY, byte[] HASH) {
        if (KEY == null || HASH == null) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        }
        byte[] hashCopy = new byte[16];
        System.arraycopy(HASH, 0, hashCopy, 0, 8);
        System.arraycopy(HASH, 0, hashCopy, 8, 8);
        byte[] merged = new byte[16];
        for (int i = 0; i < 16; i++) {
            merged[i] = (byte) (KEY[i] ^ hashCopy[i]);
        }
        return new SecretKeySpec(merged, "AES");
    }

    public static boolean hasData() {
        // Resolves the name in the app's private files directory, the same place openFileOutput
        // writes to.
        File file = App.getContext().getFileStreamPath("KXFZ03.dat");
        return file.exists();
    }

    /**
     * Without MODE_APPEND, any earlier contents are replaced. Returns false only for null input.
     */
    public static boolean writeData(byte[] encryptedData) {
        if (encryptedData == null) {
            return false;
        }
        OutputStream os = null;
        try {
            os = App.getContext().openFileOutput("KXFZ03.dat", App.getContext().MODE_PRIVATE);
            os.write(encryptedData, 0, encryptedData.length);
        } catch (IOException e) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                    InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
                }
            }
        }
        return true;
    }

    /**
     * Returns null when the file is missing or empty; otherwise it returns the full contents.
     */
    public static byte[] readData() {
        byte[] data = null;
        byte[] buf = new byte[1024];
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        if (!hasData()) {
            return null;
        }
        try {
            fis = App.getContext().openFileInput("KXFZ03.dat");
            baos = new ByteArrayOutputStream();
            while (true) {
                // Reads in 1024-byte chunks until read returns -1, so a 2500-byte file takes reads
                // of 1024, 1024 and 452 bytes.
                int len = fis.read(buf);
                if (len == -1) {
                    break;
                }
                baos.write(buf, 0, len);
            }
            if (baos.toByteArray().length > 0) {
                data = baos.toByteArray();
            }
        } catch (IOException e) {
            InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e2) {
                InputValidator.showErrorAndExit("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)");
            }
        }
        return data;
    }

    /**
     * One AES block of zero bytes, used as the IV by both encrypt and decrypt so that decrypt
     * reverses encrypt.
     */
    private static final byte[] ZERO_IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
