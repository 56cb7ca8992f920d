/*
 * Plays one game from start to exit on a single emulated phone, and checks each screen by reading
 * the running Game's static fields through Phone. The tests share that game, so each one starts on
 * the screen where the one before it stopped, and JUnit runs them in name order for that reason.
 * For example, d starts the game that e to i play in, g ends on the hub that h shops in, and z
 * ends the MIDlet, so it has to run last. Helpers here combine key presses with polling, because
 * the game reacts on its own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The player's jobs on one phone, one game, in name order: main menu, new game, play, hub, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Runs once for the whole class: each test after it relies on the phone started here, left on
     * the main menu with sound answered Yes.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu();
    }

    /**
     * Counts as playing only while a player exists and is in STARTED, so a player that was never
     * created reads as silent.
     */
    private static boolean musicPlaying() throws Exception {
        Player music = (Player) Phone.running("musicPlayer");
        return music != null && music.getState() == Player.STARTED;
    }

    /** Main menu: its intro replays on each entry; input is read once it has ended. */
    private static void menuReady() throws Exception {
        // The pause gives the replayed intro time to begin, so the wait is not satisfied by the
        // flag's value from before the menu was entered again.
        Thread.sleep(1000);
        Phone.waitFor("introDone", Boolean.TRUE, 20);
    }

    /** Main menu: RIGHT until the strip's cursor is on entry, and its move has ended. */
    private static void menuTo(int entry) throws Exception {
        // Reads the cursor before each press, so no key is sent when it is already on entry; at
        // most 6 presses, after which the assert fails. Waiting for eventCount to reach 0 lets the
        // press take effect before the cursor is read again. Going from 0 to entry 2 takes two
        // presses.
        for (int i = 0; i < 6 && !Integer.valueOf(entry).equals(Phone.running("menuCursor")); i++) {
            Phone.press("RIGHT");
            Phone.waitFor("eventCount", 0, 5);
        }
        assertEquals(entry, Phone.running("menuCursor"));
    }

    /** Another screen (a call) takes the display, then the canvas gets it back. */
    private static void phoneTakesScreen() throws Exception {
        // The canvas is kept so it can be put back; showing a Form over it hides the canvas the
        // way a call would. The sleeps give the hide and the show time to be handled.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("Incoming call"));
        Thread.sleep(1000);
        display.setCurrent(canvas);
        Thread.sleep(500);
    }

    private static int charges(int slot) throws Exception {
        return ((int[]) Phone.running("bonusCharges"))[slot];
    }

    /**
     * Music must already be playing from the Yes at the start. Entry 2 opens options (3), where
     * each SELECT turns audioReady and the music off or on together.
     */
    @Test
    public void a_optionsToggleSoundAndMusic() throws Exception {
        assertTrue(musicPlaying());
        menuTo(2);
        Phone.press("SELECT");
        Phone.waitFor("state", 3, 5);
        Phone.press("SELECT");
        assertEquals(Boolean.FALSE, Phone.running("audioReady"));
        assertFalse(musicPlaying());
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.running("audioReady"));
        assertTrue(musicPlaying());
        Phone.press("SOFT2");
        Phone.waitFor("state", 2, 5);
    }

    @Test
    public void b_helpPagesAndAboutReturnToMainMenu() throws Exception {
        menuReady();
        menuTo(3);
        Phone.press("SELECT");
        Phone.waitFor("state", 5, 5);
        // Each SELECT turns a help page, and the cursor goes 1, 2, 3, then wraps to 0, which is
        // page % 4.
        for (int page = 1; page <= 4; page++) {
            Phone.press("SELECT");
            assertEquals(page % 4, Phone.running("menuCursor"));
        }
        Phone.press("SELECT");
        Phone.press("SOFT2");
        Phone.waitFor("state", 2, 5);
        // Coming back from help resets the strip to its first entry, which is why about has to be
        // reached again with menuTo(4).
        assertEquals(0, Phone.running("menuCursor"));
        menuReady();
        menuTo(4);
        Phone.press("SELECT");
        Phone.waitFor("state", 6, 5);
        Phone.press("SOFT2");
        Phone.waitFor("state", 2, 5);
    }

    @Test
    public void c_phoneTakesScreenOnMainMenu() throws Exception {
        menuReady();
        phoneTakesScreen();
        // Losing the screen on the main menu leads to state 68 instead of the menu; SOFT2 leaves
        // it.
        Phone.waitFor("state", 68, 5);
        Phone.press("SOFT2");
        Phone.waitFor("state", 2, 5);
    }

    @Test
    public void d_newGameThroughStoryIntoStage1() throws Exception {
        menuReady();
        menuTo(0);
        Phone.newGameToStage1();
        // Once a game has started, the menu no longer counts as having no saved game, which g
        // relies on.
        assertEquals(Boolean.FALSE, Phone.running("noSavedGame"));
    }

    @Test
    public void e_pauseResumesAndPhoneTakesScreenInPlay() throws Exception {
        // SOFT1 pauses (14) and SELECT resumes (8); a call taken during play comes back to the
        // pause menu, not to play.
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 5);
        Phone.press("SELECT");
        Phone.waitFor("state", 8, 5);
        phoneTakesScreen();
        Phone.waitFor("state", 14, 5);
        Phone.press("SELECT");
        Phone.waitFor("state", 8, 5);
    }

    @Test
    public void f_pauseMenuSoundAndHelp() throws Exception {
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 5);
        // The second pause row toggles audio; the next row opens help (5), and SOFT2 from there
        // goes back to the pause menu rather than the main menu.
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertEquals(Boolean.FALSE, Phone.running("audioReady"));
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.running("audioReady"));
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor("state", 5, 5);
        Phone.press("SELECT");
        assertEquals(1, Phone.running("menuCursor"));
        Phone.press("SOFT2");
        Phone.waitFor("state", 14, 5);
        Phone.press("SELECT");
        Phone.waitFor("state", 8, 5);
    }

    @Test
    public void g_continueAsksBeforeNewGameAndLoadsHub() throws Exception {
        // Main menu from the pause menu (entry 3, confirmed): the game is kept in progress.
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 5);
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Phone.waitFor("state", 2, 5);
        menuReady();
        // With a game in progress, entry 0 (new game) asks first (65), and SOFT2 declines, which
        // keeps the game.
        Phone.press("SELECT");
        Phone.waitFor("state", 65, 5);
        Phone.press("SOFT2");
        Phone.waitFor("state", 2, 5);
        assertEquals(Boolean.FALSE, Phone.running("noSavedGame"));
        menuReady();
        // Entry 1 continues the kept game, which loads stage 0, the hub.
        menuTo(1);
        Phone.press("SELECT");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(0, Phone.running("stage"));
    }

    @Test
    public void h_shopsSellAndRefuse() throws Exception {
        // Gear shop (48): 500 coins, row 0 costs 200 and sells once.
        assertEquals(500, Phone.running("coins"));
        Phone.walkTo(440);
        Phone.press("SELECT");
        Phone.waitFor("state", 48, 5);
        // The first SELECT spends 200 (500 to 300); the second, on a row already sold, leaves
        // coins alone and opens a confirmation that the third SELECT closes.
        Phone.press("SELECT");
        assertEquals(300, Phone.running("coins"));
        Phone.press("SELECT");
        assertEquals(300, Phone.running("coins"));
        assertEquals(Boolean.TRUE, Phone.running("confirming"));
        Phone.press("SELECT");
        assertEquals(Boolean.FALSE, Phone.running("confirming"));
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);
        // Item shop (38): row 0 is a charge of slot 0 for 100; row 8 costs 300, above the 200 left.
        Phone.walkTo(320);
        Phone.press("SELECT");
        Phone.waitFor("state", 38, 5);
        Phone.press("SELECT");
        assertEquals(200, Phone.running("coins"));
        assertEquals(3, charges(0));
        for (int i = 0; i < 8; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertEquals(200, Phone.running("coins"));
        assertEquals(2, charges(8));
        assertEquals(Boolean.TRUE, Phone.running("confirming"));
        Phone.press("SELECT");
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);
    }

    @Test
    public void i_characterMenuItemsGearStatsAndSave() throws Exception {
        // SOFT2 in play opens the character menu (31).
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        // Item bag (entry 1): the action box opens on its second action, the quick slot.
        Phone.press("SELECT");
        Phone.waitFor("state", 32, 5);
        Phone.press("SELECT");
        Phone.press("SELECT");
        // The first SELECT picks the quick-slot action and the second assigns item 0 to quick slot
        // key 1. Then SELECT, UP, SELECT uses the item, so charges of slot 0 go from 3 to 2.
        assertEquals(0, Phone.running("quickSlotKey1"));
        Phone.press("SELECT");
        Phone.press("UP");
        Phone.press("SELECT");
        assertEquals(2, charges(0));
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        // Equipment (entry 2): the gear bought in the shop is row 1 of the first column.
        Phone.press("RIGHT");
        Phone.press("SELECT");
        Phone.waitFor("state", 33, 5);
        // Equipping the gear bought in the shop changes the first weapon attack value; the value
        // is read before the change to compare with.
        int attack = ((int[]) Phone.running("weaponAttack"))[0];
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("SELECT");
        assertEquals(1, Phone.running("equippedGear0"));
        assertNotEquals(attack, ((int[]) Phone.running("weaponAttack"))[0]);
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        // Stat points (entry 3): one point into the first stat.
        Phone.press("RIGHT");
        Phone.press("SELECT");
        Phone.waitFor("state", 34, 5);
        attack = ((int[]) Phone.running("weaponAttack"))[0];
        Phone.press("SELECT");
        assertEquals(attack + 1, ((int[]) Phone.running("weaponAttack"))[0]);
        // statPoints is what is left after one point was spent.
        assertEquals(1, Phone.running("statPoints"));
        Phone.press("SOFT2");
        Phone.waitFor("state", 31, 5);
        // Back to play writes the save record: its stat-point byte (18) now holds 1.
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);
        assertEquals(1, ((byte[]) Phone.running("saveBuffer"))[18]);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 5);
        // The sixth pause row is exit: SELECT arms input, SOFT2 cancels and leaves the pause menu
        // (14) as it was, and the next SELECT arms it again.
        for (int i = 0; i < 5; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertEquals(Boolean.TRUE, Phone.running("inputArmed"));
        Phone.press("SOFT2");
        assertEquals(Boolean.FALSE, Phone.running("inputArmed"));
        assertEquals(14, Phone.running("state"));
        Phone.press("SELECT");
        // Phone.type looks the class up through the current MIDlet, so the field and the MIDlet
        // are taken before SOFT1 ends it. State 11 is checked right after, then up to 5 s (50 ×
        // 100 ms) for another MIDlet to become current.
        Field state = Phone.type("Game").getDeclaredField("state");
        state.setAccessible(true);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press("SOFT1");
        assertEquals(11, state.get(null));
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
