import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play screen: every frame fully drawn, the weapon special's cut-in, and the magic. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayScreenTest {

    /** The backdrop's placeholder fill (pack /2, sprite 29). */
    private static final int BACKDROP = 0x6080A0;
    /** The magic burst's placeholder fill (pack /2, sprites 50-53, animations 12-18). */
    private static final int BURST = 0xFFF0A0;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu();
        Phone.newGameToStage1();
        Phone.toHub();
    }

    @Test
    public void a_missionSixteenAtTheHubUnlocksTheWeaponCycle() throws Exception {
        // Mission 16's step (x 500) waits for the four direction keys pressed since the stage began.
        Phone.set("phase", 16);
        Phone.walkTo(510);
        assertEquals(0, Phone.running("Actor.menuDepth"));
        for (String key : new String[] {"UP", "DOWN", "LEFT", "RIGHT"}) {
            Phone.press(key);
        }
        Phone.walkTo(510);
        assertEquals(17, Phone.running("phase"));
        assertEquals(1, Phone.running("Actor.menuDepth"));
    }

    @Test
    public void b_zeroPlaysTheCutInAndTheNextFrameRepaintsWhereItStood() throws Exception {
        // The hub's challenge trigger (x 200): the list (37), entry 0, yes, confirm: stage 2.
        Phone.walkTo(200);
        Phone.press("SELECT");
        Phone.waitFor("state", 37, 5);
        Phone.press("SOFT1");
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(2, Phone.running("stage"));
        Thread.sleep(500);
        assertEquals(BACKDROP, Phone.pixel(120, 130));
        // '0' with weapon 0 (a charge in enemySlots[0]): the cut-in (63) draws its actor at
        // 120,160 over a black band (y 56-195), then play (8) resumes.
        assertEquals(0, Phone.running("Actor.attackType"));
        assertTrue(((int[]) Phone.running("specialCharges"))[0] > 0);
        Phone.hold("0", 60);
        Phone.waitFor("state", 63, 2);
        assertNotEquals(BACKDROP, Phone.pixel(120, 130));
        Phone.waitFor("state", 8, 5);
        // Above the tiles only the backdrop is behind the level: where the cut-in stood a moment
        // ago the backdrop shows again.
        Thread.sleep(300);
        assertEquals(BACKDROP, Phone.pixel(120, 130));
    }

    @Test
    public void c_poundTakesTheNextWeaponAndSevenCastsItsMagic() throws Exception {
        // '#' switches only once the special's pose (25) has ended.
        Object player = Phone.running("activeHead");
        for (int i = 0; i < 50 && Integer.valueOf(25).equals(Phone.of(player, "state")); i++) {
            Thread.sleep(100);
        }
        Phone.press("POUND");
        // The switch shows its weapon (56) before play resumes.
        Thread.sleep(500);
        Phone.waitFor("state", 8, 5);
        assertEquals(1, Phone.running("Actor.attackType"));
        assertEquals(-1, burstAt(258));
        // The burst in front of the player, then its shot flying on.
        Phone.hold("7", 60);
        int x = -1;
        for (int i = 0; i < 40 && x < 0; i++) {
            x = burstAt(258);
            Thread.sleep(50);
        }
        assertTrue(x > (Integer) Phone.of(player, "posX"));
    }

    /** The first x on screen row y that shows the burst, or -1. */
    private static int burstAt(int y) throws Exception {
        for (int x = 0; x < 240; x += 4) {
            if (Phone.pixel(x, y) == BURST) {
                return x;
            }
        }
        return -1;
    }
}
