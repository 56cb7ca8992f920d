import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story: the hub's scripted scene, missions (phase) taken by play at the hub, travel, the arena, and the stage chain to the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu();
        Phone.newGameToStage1();
        Phone.toHub();
    }

    private static void select(int state) throws Exception {
        Phone.press("SELECT");
        Phone.waitFor("state", state, 5);
    }

    /** In play: the stage's goal (x 740), its text (21) skipped, the clear (15) taken on to the next stage. */
    private static void clearStage() throws Exception {
        Phone.walkTo(740);
        Phone.waitFor("state", 21, 10);
        Phone.press("SOFT2");
        Phone.waitFor("state", 15, 5);
        Thread.sleep(1000);
        Phone.press("SELECT");
        Phone.startLoadedStage();
    }

    @Test
    public void a0_hubDialogPlaysItsScene() throws Exception {
        // Closing the hub's dialog (x 0) starts its script: the camera pans to 240, the actor
        // it spawns walks to 330, takes pose 2, leaves to 560; a fade to black; then play again.
        Phone.walkTo(20);
        select(21);
        Phone.press("SOFT1");
        Phone.press("SOFT1");
        Phone.waitFor("state", 8, 5);
        assertEquals(Boolean.TRUE, Phone.running("scriptRunning"));
        Phone.waitFor("viewX", 240, 5);
        Object actor = ((Object[]) Phone.running("pendingActors"))[0];
        Phone.waitFor("letterboxTarget", 160, 5);
        Phone.waitFor("scriptRunning", Boolean.FALSE, 10);
        assertEquals(0, Phone.running("viewX"));
        assertEquals(560, Phone.of(actor, "posX"));
        assertEquals(2, Phone.of(actor, "state"));
        assertEquals(0, Phone.running("pendingSize"));
        assertTrue(Phone.walkTo(60) > 40);
    }

    @Test
    public void a_missionPickupsAdvancePhaseAndUnlockTravel() throws Exception {
        // Mission 0: the travel trigger does nothing yet.
        Phone.walkTo(560);
        select(8);
        // Each mission pickup touched is the next mission.
        Phone.walkTo(700);
        assertEquals(1, Phone.running("phase"));
        Phone.walkTo(740);
        Phone.walkTo(785);
        assertEquals(3, Phone.running("phase"));
        // Mission 3 is a story step: the story trigger opens "travel?" (64), yes: the picker (58).
        Phone.walkTo(670);
        select(64);
        Phone.press("SOFT1");
        Phone.waitFor("state", 58, 5);
        assertEquals(4, Phone.running("phase"));
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        assertEquals(3, Phone.running("stage"));
        // Mission 4 is a travel step; on the way to the area's goal the two-way choice (40).
        Phone.walkTo(740);
        Phone.waitFor("state", 40, 5);
        select(8);
        clearStage();
        assertEquals(0, Phone.running("stage"));
        // And at the hub the travel trigger now opens it too.
        Phone.walkTo(560);
        select(58);
        Phone.press("SOFT2");
        Phone.waitFor("state", 8, 5);
    }

    /** Stage 3 again, by the hub's travel picker: its actor of kind 11 (x 360), hidden and held, then the choice answered. */
    private static Object choose(boolean refuse) throws Exception {
        Phone.walkTo(560);
        select(58);
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        Object actor = null;
        for (Object a : (Object[]) Phone.running("activeActors")) {
            if (a != null && Integer.valueOf(11).equals(Phone.of(a, "kind"))) {
                actor = a;
            }
        }
        assertEquals(0xA0, Phone.of(actor, "flags"));
        Phone.walkTo(740);
        Phone.waitFor("state", 40, 5);
        if (refuse) {
            Phone.press("DOWN");
        }
        select(8);
        assertEquals(refuse ? 101 : 100, Phone.running("menuResult"));
        Thread.sleep(2000);
        return actor;
    }

    @Test
    public void aa_choiceRefusedKeepsTheActorOutAcceptedBringsItIn() throws Exception {
        // Mission 4, a travel step (closing the picker above took it back to 3).
        Phone.set("phase", 4);
        // Refused: still hidden and held where it stood.
        Object actor = choose(true);
        assertEquals(0xA0, Phone.of(actor, "flags"));
        assertEquals(0, Phone.of(actor, "state"));
        assertEquals(360, Phone.of(actor, "posX"));
        clearStage();
        // Accepted: 0x10 makes it update, and it comes at the player.
        actor = choose(false);
        assertEquals(0x10, (Integer) Phone.of(actor, "flags") & 0x10);
        assertTrue((Integer) Phone.of(actor, "posX") > 400);
        clearStage();
        assertEquals(0, Phone.running("stage"));
    }

    @Test
    public void b_arenaWavesEndAtTheirKillTargets() throws Exception {
        // The hub's arena prompt (x 120), yes: the arena, stage 9.
        Phone.walkTo(130);
        select(43);
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(9, Phone.running("stage"));
        Phone.walkTo(100);
        int coins = (Integer) Phone.running("coins");
        // Each wave's enemies come to the player, who strikes until its kill target (5, then 6)
        // is reached; the arena then offers the next wave (43).
        for (int wave = 0; wave < 2; wave++) {
            if (wave > 0) {
                Phone.press("SOFT1");
            }
            for (int i = 0; i < 100 && Integer.valueOf(8).equals(Phone.running("state")); i++) {
                Phone.press("SELECT");
            }
            assertEquals(43, Phone.running("state"));
            assertEquals(wave, Phone.running("Actor.waveIndex"));
            assertTrue((Integer) Phone.running("Actor.killCount") >= (Integer) Phone.running("Actor.killTarget"));
        }
        // Some of the defeated enemies' drops, taken where they fell, were coins.
        assertTrue((Integer) Phone.running("coins") > coins);
        // Leaving after a wave that is not the last: the clear (15) goes straight back to the hub.
        Phone.press("SOFT2");
        Phone.startLoadedStage();
        Phone.waitFor("state", 8, 5);
        assertEquals(0, Phone.running("stage"));
    }

    @Test
    public void c_lastStoryStageEndsTheStory() throws Exception {
        // At mission 36 (a travel step past 32) the picker's third area, stage 7, is open; its
        // clear leads on to stage 8.
        Phone.set("phase", 36);
        Phone.walkTo(560);
        select(58);
        // The cursor was left on the first area (1).
        Phone.press("DOWN");
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        assertEquals(7, Phone.running("stage"));
        clearStage();
        assertEquals(8, Phone.running("stage"));
        // Stage 8's goal text ends the story: credits (52), the closing pages (53), the main menu.
        Phone.walkTo(740);
        Phone.waitFor("state", 21, 10);
        Phone.press("SOFT2");
        Phone.waitFor("state", 52, 5);
        Phone.press("SOFT1");
        Phone.waitFor("state", 53, 5);
        Phone.press("SOFT1");
        Phone.press("SOFT1");
        Phone.waitFor("state", 2, 10);
        assertEquals(Boolean.TRUE, Phone.running("endingSeen"));
        // The main menu answers again.
        Phone.waitFor("introDone", Boolean.TRUE, 20);
        Thread.sleep(1000);
        Phone.press("RIGHT");
        assertEquals(1, Phone.running("menuCursor"));
    }
}
