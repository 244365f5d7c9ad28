/*
 * Keeps eight numbered data files in app-private storage, each seeded from the asset of the same
 * name: file 0 is key=value definition text in MS932, files 1 to 6 hold images, and file 7 is a
 * fixed-layout work area. Every write goes through writeAtomic, which replaces the whole file and
 * empties the text, bitmap and decoded caches, so later reads parse fresh data. Image lookups need
 * loadImageIndex to have run for the owning file, which writeFile, restoreFile and resetFile do
 * after writing. Each caught I/O failure opens a blocking dialog whose button exits the app.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import waon.app.App;

public abstract class DefinitionStore {
    public static final String PERMITS_FILE = "MFCPermits" + File.separator + "permitslist.txt";
    /**
     * Captures exactly five digits after the key, searched for anywhere in the whole text of asset
     * file 0.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("DEFINITION_AREA_VERSION=(\\d{5})");
    // Work area items in file 7: offset and length of each item
    private static final Map ITEM_RANGES = new HashMap();
    /**
     * Guards parsing of file 0 into TEXT_CACHE, the version reset and the cache clearing after
     * each write.
     */
    private static Object FILE_LOCK = new Object();
    /**
     * Serialises reads and writes of the file 7 work area and its size check.
     */
    private static Object PAGE_LOCK = new Object();
    /**
     * Maps image id to {data offset, length}. Ids from all image files share this one table, so
     * the id alone must tell them apart; entries are removed only by clearAll.
     */
    private static Hashtable IMAGE_INDEX;
    /**
     * Parsed items of file 0, filled lazily by getItemData whenever it is empty.
     */
    private static Map TEXT_CACHE;
    /**
     * Decoded bitmaps; loadBitmap stores only ids that start with KDFB.
     */
    private static Map BITMAP_CACHE;
    /**
     * MS932 text of image entries, keyed by id.
     */
    private static Map DECODED_CACHE;

    static {
        // The ranges run back to back: 0 to 8, 9, 10, 11 to 24 and 25 to 38, which is 39 bytes in
        // all, the size ensureFileSize checks for.
        ITEM_RANGES.put("KISHUHEN_ONETIMEPWD", new Pair(0, 9));
        ITEM_RANGES.put("CONNECT_CONFIRM_SETTING", new Pair(9, 1));
        ITEM_RANGES.put("CNT_WAON_NOTICE_FLG", new Pair(10, 1));
        ITEM_RANGES.put("CNT_ACCSESS_SUCCESS_DATE", new Pair(11, 14));
        ITEM_RANGES.put("CNT_ACCSESS_FAIL_DATE", new Pair(25, 14));
        IMAGE_INDEX = new Hashtable();
        TEXT_CACHE = new HashMap();
        BITMAP_CACHE = new HashMap();
        DECODED_CACHE = new HashMap();
    }

    /**
     * Reads the version that ships in the assets, not the installed file. For file 0 it is the
     * five digits after DEFINITION_AREA_VERSION=, falling back to 30000 when the key is absent;
     * for any other file it is the first five bytes.
     */
    public static String readVersion(Context context, int fileNo) {
        String version;
        if (fileNo != 0) {
            version = new String(readAssetHead(context, fileNo, 5));
        } else {
            Matcher matcher = VERSION_PATTERN.matcher(new String(readAssetFile(context, fileNo)));
            version = matcher.find() ? matcher.group(1) : "30000";
        }
        return version;
    }

    /**
     * Reads the installed version instead: file 0 through its parsed item, other files from bytes
     * 0 to 4 of the stored file, so a file reports 30000 after resetFile.
     */
    public static String getAreaVersion(Context context, int fileNo) {
        return fileNo == 0 ? getAppItemString("DEFINITION_AREA_VERSION") : readFileSegmentText(context, fileNo, 0, 5);
    }

    /**
     * Unknown ids throw IllegalArgumentException; known ones decode their byte range of file 7 as
     * MS932.
     */
    public static String readWorkArea(Context context, String workAreaId) {
        String text;
        synchronized (PAGE_LOCK) {
            Pair pair = (Pair) ITEM_RANGES.get(workAreaId);
            if (pair == null) {
                throw new IllegalArgumentException("Invalid WorkAreaID id=" + workAreaId);
            }
            text = readFileSegmentText(context, 7, (Integer) pair.first, (Integer) pair.second);
        }
        return text;
    }

    /**
     * Only the length is checked, so any non-null 8-character string passes; loadBitmap uses this
     * to pick its decode options.
     */
    public static boolean isValidCode(String code) {
        return code != null && code.length() == 8;
    }

    public static boolean hasImage(String imageId) {
        return IMAGE_INDEX.get(imageId) != null;
    }

    /**
     * Drops the first character of file 4's version and compares the rest as text. Only type 02
     * can pass: e.g. 30220 gives 0220, which is not above 0223, so the result is true.
     */
    public static boolean isRevisedIn02(Context context, String type) {
        String version = getAreaVersion(context, 4).substring(1);
        return "02".equals(type) ? "0223".compareTo(version) >= 0 : false;
    }

    /**
     * Uses the same comparison against file 0's version, with 0219 as the limit for type 02 and
     * 0318 for type 03. Every other type gives false.
     */
    public static boolean checkUpdateDate(Context context, String type) {
        String version = getAreaVersion(context, 0).substring(1);
        return "02".equals(type) ? "0219".compareTo(version) >= 0 : "03".equals(type) && "0318".compareTo(version) >= 0;
    }

    /**
     * Checks file 5's version with its first character dropped: type 02 stays valid up to 0202 and
     * type 03 up to 0303. For example, 30303 with type 03 is valid and 30304 is not; other types
     * return false.
     */
    public static boolean isValidPeriod(Context context, String type) {
        String areaVersion = getAreaVersion(context, 5);
        boolean valid = true;
        String version = areaVersion.substring(1);
        boolean isType02 = "02".equals(type);
        boolean result = false;
        if (isType02) {
            if ("0202".compareTo(version) < 0) {
                valid = false;
            }
        } else {
            if (!"03".equals(type)) {
                return result;
            }
            if ("0303".compareTo(version) < 0) {
                valid = false;
            }
        }
        result = valid;
        return result;
    }

    public static boolean hasFile(Context context, int fileNo) {
        File file = context.getFileStreamPath(getFileName(fileNo));
        return file != null && file.exists();
    }

    /**
     * Restores file 0 with its version reset, then files 1 to 5; files 6 and 7 are left as they
     * are.
     */
    public static void resetAll(Context context) {
        resetVersion(context);
        for (int fileNo = 1; fileNo <= 5; fileNo++) {
            resetFile(context, fileNo);
        }
    }

    /**
     * Copies the asset in, stamps 30000 over the first five bytes and re-indexes the file's
     * images.
     */
    public static void resetFile(Context context, int fileNo) {
        writeAtomic(context, fileNo, readAssetFile(context, fileNo));
        writeAtOffset(context, fileNo, "30000".getBytes(), 0, 5);
        loadImageIndex(context, fileNo);
    }

    /**
     * Same as resetFile, but keeps the asset's own version bytes.
     */
    public static void restoreFile(Context context, int fileNo) {
        writeAtomic(context, fileNo, readAssetFile(context, fileNo));
        loadImageIndex(context, fileNo);
    }

    public static void writeFile(Context context, int fileNo, byte[] data) {
        writeAtomic(context, fileNo, data);
        loadImageIndex(context, fileNo);
    }

    /**
     * Overwrites exactly the first 29 bytes, the length of the text written, so the version line
     * is expected at the very start of the asset.
     */
    public static void resetVersion(Context context) {
        synchronized (FILE_LOCK) {
            writeAtomic(context, 0, readAssetFile(context, 0));
            writeAtOffset(context, 0, "DEFINITION_AREA_VERSION=30000".getBytes(), 0, 29);
            return;
        }
    }

    /**
     * Semicolons become line breaks before MS932 encoding. Because the write empties TEXT_CACHE,
     * the status lookup right after it parses the new text. Always returns true, since I/O errors
     * go to the dialog instead.
     */
    public static boolean writeDefinition(Context context, String text) {
        synchronized (FILE_LOCK) {
            writeAtomic(context, 0, TransactionManager.encodeMs932(text.replace(';', '\n')));
            InputValidator.status = getAppItemString("EMM_FILE_TYPE");
            return true;
        }
    }

    /**
     * The text must have exactly as many characters as the range is long, e.g. 14 for
     * CNT_ACCSESS_SUCCESS_DATE. Otherwise the method returns false and writes nothing.
     */
    public static boolean writeWorkArea(Context context, String workAreaId, String text, int unusedValue) {
        synchronized (PAGE_LOCK) {
            Pair pair = (Pair) ITEM_RANGES.get(workAreaId);
            if (pair == null || text == null || text.length() != ((Integer) pair.second).intValue()) {
                return false;
            }
            writeAtOffset(context, 7, text.getBytes(), (Integer) pair.first, (Integer) pair.second);
        }
        return true;
    }

    /**
     * Deletes any existing target first and then renames; a missing source leaves the target as it
     * was.
     */
    private static void moveToFilesDir(Context context, String fromName, String toName) {
        File from = context.getFileStreamPath(fromName);
        File to = new File(context.getFilesDir(), toName);
        if (from.exists()) {
            if (to.exists()) {
                to.delete();
            }
            from.renameTo(to);
        }
    }

    // Writes under a temporary name, then renames it over the file, which stays whole until then.
    private static void writeAtomic(Context context, int fileNo, byte[] data) {
        try {
            String name = getFileName(fileNo);
            String tempName = "incomplete" + name;
            FileOutputStream stream = context.openFileOutput(tempName, Context.MODE_PRIVATE);
            stream.write(data);
            stream.close();
            moveToFilesDir(context, tempName, name);
        } catch (IOException e) {
            showIoError(context);
        }
        // The caches are emptied whether or not the write succeeded.
        synchronized (FILE_LOCK) {
            BITMAP_CACHE.clear();
            DECODED_CACHE.clear();
            TEXT_CACHE.clear();
        }
    }

    /**
     * Rewrites the whole file with length bytes of data placed at offset. Data shorter than
     * length, or a range past the end of the file, makes System.arraycopy throw.
     */
    private static void writeAtOffset(Context context, int fileNo, byte[] data, int offset, int length) {
        byte[] content = readFileSegment(context, fileNo, 0, getFileLength(context, fileNo));
        System.arraycopy(data, 0, content, offset, length);
        writeAtomic(context, fileNo, content);
    }

    // After an 8-byte header, each entry is a 20-byte id, an 8-byte size and the data.
    public static void loadImageIndex(Context context, int fileNo) {
        int fileLength = getFileLength(context, fileNo);
        int size;
        for (int offset = 8; offset < fileLength; offset += size) {
            byte[] keyBytes = readFileSegment(context, fileNo, offset, 20);
            String key = new String(keyBytes).trim();
            int[] entry = new int[2];
            byte[] sizeBytes = readFileSegment(context, fileNo, offset + 20, 8);
            size = Integer.parseInt(new String(sizeBytes).trim());
            // Offset now points at the entry's data, and adding size in the loop step reaches the
            // next header. For example, a first entry of size 100 has data at 36 to 135 and the
            // next header at 136.
            offset += 28;
            entry[0] = offset;
            entry[1] = size;
            // An entry replaces any earlier one with the same key and is never removed here.
            IMAGE_INDEX.put(key, entry);
        }
    }

    /**
     * Blocks the calling thread until OK is tapped. context must be an Activity, and an interrupt
     * while waiting throws App.ExitSignal.
     */
    private static void showIoError(final Context context) {
        Object lock = new Object();
        synchronized (lock) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(context)
                            .setMessage("予期しないエラーが発生しました。アプリケーションを終了します。(KMMZZZ)")
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            App.exitApp();
                            synchronized (lock) {
                                lock.notify();
                                return;
                            }
                        }
                    }).create().show();
                }
            });
            try {
                lock.wait();
            } catch (InterruptedException e) {
                throw new App.ExitSignal();
            }
        }
    }

    // Header bytes 5 to 7 hold the expected number of entries.
    public static boolean validateBytes(byte[] data) {
        try {
            byte[] header = copyRange(data, 5, 3);
            int expected = Integer.parseInt(new String(header).trim());
            int offset = 8;
            int count = 0;
            // Walks the same layout as loadImageIndex without keeping anything. A size of zero or
            // less, a block running past the end, or any parse or range error gives false; e.g.
            // header 002 needs exactly two entries.
            while (offset < data.length) {
                byte[] sizeBytes = copyRange(data, offset + 20, 8);
                int size = Integer.parseInt(new String(sizeBytes).trim());
                if (size <= 0) {
                    return false;
                }
                offset += 28;
                offset += size;
                if (offset > data.length) {
                    return false;
                }
                count++;
            }
            return expected == count;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean isValidFile(Context context, int fileNo) {
        return validateBytes(readFileSegment(context, fileNo, 0, getFileLength(context, fileNo)));
    }

    /**
     * Recycles each cached bitmap not already recycled and then empties the cache, so bitmaps
     * handed out earlier from the cache can no longer be drawn.
     */
    public static void recycleBitmaps() {
        for (String imageId : (Set<String>) BITMAP_CACHE.keySet()) {
            Bitmap bitmap = (Bitmap) BITMAP_CACHE.get(imageId);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        BITMAP_CACHE.clear();
    }

    /**
     * Also forgets all image offsets, so image lookups throw until loadImageIndex runs again.
     */
    public static void clearAll() {
        IMAGE_INDEX.clear();
        TEXT_CACHE.clear();
        recycleBitmaps();
        DECODED_CACHE.clear();
    }

    /**
     * Restores file 7 from its asset when the file is shorter than the 39 bytes the ranges cover,
     * which replaces every stored work-area value.
     */
    public static void ensureFileSize(Context context) {
        synchronized (PAGE_LOCK) {
            int total = 0;
            for (Pair pair : (Collection<Pair>) ITEM_RANGES.values()) {
                total += ((Integer) pair.second).intValue();
            }
            if (getFileLength(context, 7) < total) {
                writeAtomic(context, 7, readAssetFile(context, 7));
            }
        }
    }

    // The fourth character of the image id selects the image file.
    private static byte[] loadImageBytes(Context context, String imageId) {
        int fileNo = 3;
        char typeChar = imageId.charAt(3);
        if (typeChar != 'B') {
            if (typeChar != 'C') {
                // B gives file 1, C file 3, E file 6, M file 2, S file 4 and T file 5, so KDFB0001
                // reads from file 1. Any other letter gives -1, which getFileName rejects, but
                // only after the id has been found in the index.
                fileNo = typeChar != 'E' ? typeChar != 'M' ? typeChar != 'S' ? typeChar != 'T' ? -1 : 5 : 4 : 2 : 6;
            }
        } else {
            fileNo = 1;
        }
        int[] entry = (int[]) IMAGE_INDEX.get(imageId);
        if (entry == null) {
            throw new IllegalArgumentException("Invalid ImageID imageID=" + imageId);
        }
        return readFileSegment(context, fileNo, entry[0], entry[1]);
    }

    private static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /**
     * Sizes the buffer from available() and reads once. After an I/O error the dialog runs and
     * null is returned.
     */
    private static byte[] readAsset(Context context, String name) {
        byte[] result = null;
        try {
            InputStream stream = context.getAssets().open(name);
            result = new byte[stream.available()];
            stream.read(result);
            stream.close();
        } catch (IOException e) {
            showIoError(context);
        }
        return result;
    }

    /**
     * Bytes that are not read, such as those past the end of the file, stay zero.
     */
    private static byte[] readFileSegment(Context context, int fileNo, int offset, int length) {
        byte[] data = new byte[length];
        try {
            FileInputStream stream = context.openFileInput(getFileName(fileNo));
            stream.skip(offset);
            stream.read(data);
            stream.close();
        } catch (IOException e) {
            showIoError(context);
        }
        return data;
    }

    private static byte[] readAssetFile(Context context, int fileNo) {
        return readAsset(context, getFileName(fileNo));
    }

    private static byte[] readAssetHead(Context context, int fileNo, int length) {
        byte[] data = null;
        try {
            data = new byte[length];
            InputStream stream = context.getAssets().open(getFileName(fileNo));
            stream.read(data, 0, length);
            stream.close();
        } catch (IOException e) {
            showIoError(context);
        }
        return data;
    }

    /**
     * Only numbers 0 to 7 are valid.
     */
    private static String getFileName(int fileNo) {
        String[] names = {"KXFZ01.dat", "KXFB01.img", "KXFM01.img", "KXFC01.img", "KXFS01.img", "KXFT01.img", "KXFE01.img",
                "KXFZ02.dat"};
        if (fileNo >= 8 || fileNo < 0) {
            throw new IllegalArgumentException("Invalid fileNo=" + fileNo);
        }
        return names[fileNo];
    }

    /**
     * Returns a cached bitmap only while it is unrecycled. 8-character ids decode as ARGB_8888 at
     * the device density, and every result is then marked DENSITY_HIGH. Undecodable bytes make
     * decodeByteArray return null and setDensity throw.
     */
    public static Bitmap loadBitmap(Context context, String imageId) {
        if (BITMAP_CACHE.containsKey(imageId) && !((Bitmap) BITMAP_CACHE.get(imageId)).isRecycled()) {
            return (Bitmap) BITMAP_CACHE.get(imageId);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (isValidCode(imageId)) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inDensity = displayMetrics.densityDpi;
        }
        byte[] imageBytes = loadImageBytes(context, imageId);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        if (imageId.startsWith("KDFB")) {
            BITMAP_CACHE.put(imageId, bitmap);
        }
        return bitmap;
    }

    /**
     * Parses file 0 once, while TEXT_CACHE is empty. The key is the text before the first = and
     * the value is the rest, trimmed, with each backslash-n pair turned into a line break. A line
     * with nothing after = maps to the empty string, a later duplicate key replaces an earlier
     * one, and a missing id returns the empty string.
     */
    private static String getItemData(Context context, String itemId) {
        String value;
        synchronized (FILE_LOCK) {
            if (DefinitionStore.TEXT_CACHE.isEmpty()) {
                for (String line : readFileText(context, 0).split("\n")) {
                    String[] parts = line.split("=");
                    if (parts.length > 1) {
                        String key = parts[0];
                        DefinitionStore.TEXT_CACHE.put(key, line.substring(key.length() + 1).trim().replace("\\n", "\n"));
                    } else {
                        DefinitionStore.TEXT_CACHE.put(parts[0], "");
                    }
                }
            }
            Logger.log("PersistData.getItemData id=" + itemId + " item=" + DefinitionStore.TEXT_CACHE.get(itemId));
            value = DefinitionStore.TEXT_CACHE.containsKey(itemId) ? (String) DefinitionStore.TEXT_CACHE.get(itemId) : "";
        }
        return value;
    }

    private static int getFileLength(Context context, int fileNo) {
        return (int) context.getFileStreamPath(getFileName(fileNo)).length();
    }

    /**
     * Each line of the list names a file in the MFCPermits folder; the result holds each file's
     * trimmed text in list order.
     */
    public static String[] listPermitFiles(Context context) {
        String[] lines = readAssetText(context, PERMITS_FILE).split("\n");
        String[] results = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            results[i] = readAssetText(context, "MFCPermits" + File.separator + lines[i].trim()).trim();
        }
        return results;
    }

    /**
     * An unknown id gives the empty string, which splits into a single empty element.
     */
    public static String[] getItemList(String itemId, String delimiter) {
        String value = getItemData(App.getContext(), itemId);
        if (value == null) {
            return new String[0];
        }
        return value.split(delimiter);
    }

    /**
     * An unknown id or a non-numeric value throws NumberFormatException.
     */
    public static int getItemInt(Context context, String itemId) {
        return Integer.parseInt(getItemData(context, itemId));
    }

    public static int getIntItem(String itemId) {
        return getItemInt(App.getContext(), itemId);
    }

    public static String getItemString(Context context, String itemId) {
        return getItemData(context, itemId);
    }

    public static String getAppItemString(String itemId) {
        return getItemString(App.getContext(), itemId);
    }

    /**
     * Appends the id from its fifth character on, in parentheses: e.g. EMM_FILE_TYPE gives its
     * value followed by (FILE_TYPE). Ids shorter than four characters throw.
     */
    public static String getLabeledItem(String itemId) {
        return getAppItemString(itemId) + "(" + itemId.substring(4) + ")";
    }

    private static String readAssetText(Context context, String name) {
        return new String(readAsset(context, name));
    }

    private static String readFileText(Context context, int fileNo) {
        return TransactionManager.decodeMs932(readFileSegment(context, fileNo, 0, getFileLength(context, fileNo)));
    }

    private static String readFileSegmentText(Context context, int fileNo, int offset, int length) {
        return TransactionManager.decodeMs932(readFileSegment(context, fileNo, offset, length));
    }

    /**
     * Results are cached per id until the next write. When MS932 is unsupported, the dialog runs
     * and the empty string is returned without being cached.
     */
    public static String loadDecodedText(Context context, String imageId) {
        if (DECODED_CACHE.containsKey(imageId)) {
            return (String) DECODED_CACHE.get(imageId);
        }
        String text = "";
        try {
            text = new String(loadImageBytes(context, imageId), "MS932");
            DECODED_CACHE.put(imageId, text);
        } catch (UnsupportedEncodingException e) {
            showIoError(context);
        }
        return text;
    }
}
