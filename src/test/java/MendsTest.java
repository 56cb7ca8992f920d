/*
 * Runs four checks in name order on one phone, each starting where the last one left the game. The
 * start is answered No, so the check is that no music plays from the logo up to the main menu. A
 * new game then opens the shop from the pause menu, which returns there and keeps coins for later
 * tests. The hub's own shop then returns to play, and the challenge list's cursor reaches its
 * third entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13 on one phone, in name order: sound No at the start, the pause menu's shop, then the hub's, the challenge list. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MendsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Unlike the other classes, this does not go on to the main menu, because test a drives
        // the start itself and answers the sound prompt with No.
        Phone.start("memory");
    }

    private static boolean musicPlaying() throws Exception {
        Player music = (Player) Phone.running("musicPlayer");
        return music != null && music.getState() == Player.STARTED;
    }

    @Test
    public void a_soundNoLeavesNoMusicPlaying() throws Exception {
        // Music is checked at each screen of the start in turn: logo (1), sound prompt (23),
        // splash after SOFT2, and main menu (2).
        Phone.waitFor("state", 1, 10);
        Thread.sleep(1000);
        assertFalse("logo", musicPlaying());
        Phone.waitFor("state", 23, 20);
        assertFalse("sound prompt", musicPlaying());
        Phone.press("SOFT2");
        assertEquals(Boolean.FALSE, Phone.running("audioReady"));
        assertFalse("splash", musicPlaying());
        Phone.waitFor("state", 2, 20);
        Phone.waitFor("introDone", Boolean.TRUE, 20);
        assertFalse("main menu", musicPlaying());
    }

    @Test
    public void b_pauseMenuShopReturnsToPauseMenu() throws Exception {
        Phone.newGameToStage1();
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 5);
        // The fifth pause row is the shop; shopFromMenu marks that it was opened from the menu.
        for (int i = 0; i < 4; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.waitFor("state", 38, 5);
        assertEquals(Boolean.TRUE, Phone.running("shopFromMenu"));
        // The pause menu's list starts at row 8 of upgradeTable: 300 coins for a charge of slot 8.
        Phone.press("SELECT");
        assertEquals(200, Phone.running("coins"));
        assertEquals(3, ((int[]) Phone.running("bonusCharges"))[8]);
        // Its last row, 15, sells slot 3 again for 100.
        for (int i = 0; i < 7; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        assertEquals(100, Phone.running("coins"));
        assertEquals(3, ((int[]) Phone.running("bonusCharges"))[3]);
        Phone.press("SOFT2");
        Phone.waitFor("state", 14, 5);
        // Four UPs go back to the first row, resume.
        for (int i = 0; i < 4; i++) {
            Phone.press("UP");
        }
        Phone.press("SELECT");
        Phone.waitFor("state", 8, 5);
    }

    @Test
    public void c_hubShopAfterPauseMenuShopReturnsToPlay() throws Exception {
        Phone.toHub();
        Phone.walkTo(320);
        Phone.press("SELECT");
        Phone.waitFor("state", 38, 5);
        // The flag set by the pause-menu shop is cleared here, so SOFT2 returns to play (8)
        // instead of the pause menu.
        assertEquals(Boolean.FALSE, Phone.running("shopFromMenu"));
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);
    }

    @Test
    public void d_challengeCursorReachesThirdEntry() throws Exception {
        Phone.walkTo(200);
        Phone.press("SELECT");
        Phone.waitFor("state", 37, 5);
        Phone.press("DOWN");
        Phone.press("DOWN");
        assertEquals(2, Phone.running("menuCursor"));
        Phone.press("SELECT");
        Phone.press("SELECT");
        // Taking the third challenge sets playerLuck to 2, and confirming loads stage 4 and marks
        // entry 2 taken.
        assertEquals(2, Phone.running("playerLuck"));
        Phone.press("SOFT1");
        Phone.waitFor("state", 9, 5);
        assertEquals(4, Phone.running("stage"));
        assertEquals(1, ((int[]) Phone.running("challengeTaken"))[2]);
    }
}
