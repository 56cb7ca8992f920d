import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The play screen: every frame fully drawn, and the weapon special's cut-in. */
public class PlayScreenTest {

    /** The backdrop's placeholder fill (pack /2, sprite 29). */
    private static final int BACKDROP = 0x6080A0;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
    }

    @Test
    public void zeroPlaysTheCutInAndTheNextFrameRepaintsWhereItStood() throws Exception {
        toStage2();
        Thread.sleep(500);
        assertEquals(BACKDROP, Phone.pixel(120, 130));
        // '0' with weapon 0 (a charge in enemySlots[0]): the cut-in (63) draws its actor at
        // 120,160 over a black band (y 56-195), then play (8) resumes.
        assertEquals(0, Phone.running("Actor.attackType"));
        assertTrue(((int[]) Phone.running("enemySlots"))[0] > 0);
        Phone.hold("0", 60);
        Phone.waitFor("state", 63, 2);
        assertNotEquals(BACKDROP, Phone.pixel(120, 130));
        Phone.waitFor("state", 8, 5);
        // Above the tiles only the backdrop is behind the level: where the cut-in stood a moment
        // ago the backdrop shows again.
        Thread.sleep(300);
        assertEquals(BACKDROP, Phone.pixel(120, 130));
    }

    /** New game, stage 1, back to the menu, quick play to the hub, its challenge trigger, stage 2. */
    private static void toStage2() throws Exception {
        Phone.toMainMenu();
        Phone.newGameToStage1();
        Phone.press("SOFT1");
        Phone.waitFor("state", 14, 3);
        for (int i = 0; i < 3; i++) {
            Phone.press("DOWN");
        }
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Phone.waitFor("state", 2, 5);
        Phone.waitFor("introDone", Boolean.TRUE, 20);
        Phone.press("RIGHT");
        Thread.sleep(1000);
        Phone.press("SELECT");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(0, Phone.running("stage"));
        // The challenge trigger stands at x 200.
        Object player = Phone.running("activeHead");
        for (int i = 0; i < 40 && (Integer) Phone.of(player, "posX") < 190; i++) {
            Phone.hold("RIGHT", (Integer) Phone.of(player, "posX") < 140 ? 250 : 60);
        }
        Phone.press("SELECT");
        Phone.waitFor("state", 37, 5);
        Phone.press("SOFT1");
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(2, Phone.running("stage"));
    }
}
