import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Save and load: a phone with a file record store (under target/), the MIDlet started twice on it. */
public class SaveLoadTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        File home = new File("target/rms-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("file");
    }

    private static boolean isNewGame(Object before) {
        Object now = MIDletBridge.getCurrentMIDlet();
        return now != null && now != before && now.getClass().getName().equals("cMidlet");
    }

    private static void delete(File f) {
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        f.delete();
    }

    @Test
    public void progressSavedOnLeavingMenuIsBackAfterRestart() throws Exception {
        Phone.toMainMenu();
        Phone.newGameToStage1();
        // A stat point spent (screen 34), then the character menu left for play, which saves.
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        Phone.press("SELECT");
        Phone.waitFor("state", 34, 5);
        Phone.press("SELECT");
        int attack = ((int[]) Phone.running("weaponAttack"))[0];
        assertEquals(1, Phone.running("statPoints"));
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);

        // The phone ends this MIDlet, then the emulator starts a new one with classes of its own.
        Object before = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess().destroyApp(true);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == before; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 100 && !isNewGame(before); i++) {
            Thread.sleep(100);
        }
        assertTrue(isNewGame(before));
        Phone.toMainMenu();
        assertEquals(1, Phone.running("statPoints"));
        assertEquals(attack, ((int[]) Phone.running("weaponAttack"))[0]);
        assertEquals(Boolean.FALSE, Phone.running("noSavedGame"));
    }
}
