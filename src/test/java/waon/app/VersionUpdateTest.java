/*
 * Tests what the app does at start-up when the center offers an update. Each test copies the
 * stubs/center data into a new temporary directory and writes one file into its update folder. It
 * starts the center on that copy and launches with the issued card. The tests then check what
 * DefinitionStore holds afterwards, the error dialog shown for a broken archive, or the store link
 * opened from the VerUp screen. tearDown finishes the app and stops the center after each test.
 */
package waon.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.DefinitionStore;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    /** Starts the center on a copy of stubs/center whose update/ holds the file; launches an issued card. */
    private static App launchWithUpdate(String name, byte[] data) throws IOException {
        // A fresh directory per call keeps one test's update file out of every other test.
        Path dir = Files.createTempDirectory("center");
        // Files.walk gives the root first and each directory before its contents, so every target
        // folder exists before its files are copied into it.
        try (Stream<Path> files = Files.walk(Paths.get("stubs/center"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, dir.resolve(Paths.get("stubs/center").relativize(p).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
        }
        // This needs an update folder in stubs/center. If the copy has none, Files.write fails
        // with NoSuchFileException.
        Files.write(dir.resolve("update").resolve(name), data);
        AppHarness.startCenter(dir.toString());
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        return AppHarness.launch(null);
    }

    /** An archive of one text entry whose header announces count entries. */
    private static byte[] archive(String version, int count, String id, String text) {
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is the version as given, the count left-justified in 3 characters, the id
        // padded to 20 and the data length padded to 8. For example, ("30201", 1, "KDFCZ6", "Get
        // new version") gives "30201", "1" plus 2 spaces, "KDFCZ6" plus 14 spaces, "15" plus 6
        // spaces, and then the 15 text bytes. A wider count or id stretches its field rather than
        // being cut.
        out.writeBytes(String.format("%s%-3d%-20s%-8d", version, count, id, data.length).getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(data);
        return out.toByteArray();
    }

    @Test
    public void newerArchiveFromCenterIsAppliedAtStartUp() throws IOException {
        launchWithUpdate("KXFC01.img", archive("30201", 1, "KDFCZ6", "Get new version"));
        AppHarness.waitMenu();
        assertEquals("30201", DefinitionStore.getAreaVersion(App.getContext(), 3));
        assertEquals("Get new version", DefinitionStore.loadDecodedText(App.getContext(), "KDFCZ6"));
    }

    @Test
    public void brokenArchiveShowsKmmz3mAndKeepsTheArea() throws IOException {
        // The header announces 2 entries but only one follows, so the archive is incomplete. The
        // test expects the KMMZ3M dialog, and area 3 stays at version 30000.
        launchWithUpdate("KXFC01.img", archive("30201", 2, "KDFCZ6", "Get new version"));
        AppHarness.waitScreen("Dialog");
        // The expected id is "Dialog" followed by the message text stored under MSG_KMMZ3M.
        assertEquals("Dialog" + DefinitionStore.getLabeledItem("MSG_KMMZ3M"), AppHarness.activeScreen());
        assertEquals("30000", DefinitionStore.getAreaVersion(App.getContext(), 3));
    }

    @Test
    public void newerAppVersionOpensVerUpWhoseButtonOpensTheStoreUrl() throws IOException {
        launchWithUpdate("soft_ver.txt", "x02.28.00".getBytes(StandardCharsets.US_ASCII));
        AppHarness.waitScreen("VerUp");
        String url = DefinitionStore.getAppItemString("UPDATE_URL_ANDROID");
        AppHarness.addBrowser(url);
        AppHarness.click(1);
        Intent started = AppHarness.waitStartedActivity();
        // If no activity was started, the comparison is made against null instead of throwing a
        // NullPointerException.
        assertEquals(url, started == null ? null : started.getDataString());
    }
}
