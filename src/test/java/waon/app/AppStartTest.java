/*
 * Tests app start-up with the issued card file and checks the main menu. The first of menuFigures
 * is the balance. Stored KXF files are compared by name and modification time across two launches.
 * tearDown finishes the app and stops the center after each test, so each test starts its own
 * center.
 */
package waon.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import app.core.DefinitionStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        AppHarness.finish();
        AppHarness.stopCenter();
    }

    @Test
    public void issuedCardReachesMenuWithCardBalance() {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.heldCard(null);
        AppHarness.launch(null);
        AppHarness.waitMenu();
        assertEquals("\\1,600", AppHarness.menuFigures()[0]);
    }

    /**
     * Maps each stored KXF file name to its last-modified time in a TreeMap sorted by name, so two
     * snapshots are equal only when the same files exist and none was rewritten in between.
     */
    private static Map<String, Long> storedFiles() {
        Map<String, Long> files = new TreeMap<>();
        for (File f : App.getContext().getFilesDir().listFiles())
            if (f.getName().startsWith("KXF") && !f.getName().equals("KXFZ02.dat"))   // the work area is written at each start
                files.put(f.getName(), f.lastModified());
        return files;
    }

    /** The first start takes the center's current versions (21110); the next start keeps every stored file. */
    @Test
    public void nextStartKeepsTheStoredVersions() throws Exception {
        AppHarness.startCenter(null);
        AppHarness.useCard("stubs/cards/issued.txt");
        AppHarness.launch(null);
        AppHarness.waitMenu();
        assertEquals("30220", DefinitionStore.getAreaVersion(App.getContext(), 0));
        assertEquals("30224", DefinitionStore.getAreaVersion(App.getContext(), 4));
        Map<String, Long> first = storedFiles();
        AppHarness.finish();
        // The 20 ms pause lets a file rewritten by the second launch get a later lastModified, so
        // the map comparison can tell it apart from the first snapshot.
        Thread.sleep(20);
        AppHarness.launch(null);
        AppHarness.waitMenu();
        assertEquals(first, storedFiles());
    }
}
