import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level clear (15) and the fail screen (12), played from a new game: stage 1, then stage 2 from the hub, then stage 3 by travel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelClearTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
        Phone.toMainMenu();
        Phone.newGameToStage1();
    }

    @Test
    public void a_stage1ClearGoesToNextStage() throws Exception {
        // The goal: its text (21), skipped, then the clear goes straight on to the next stage.
        Phone.walkTo(740);
        Phone.waitFor("state", 21, 10);
        Phone.press("SOFT2");
        Phone.waitFor("state", 9, 10);
        assertEquals(0, Phone.running("stage"));
        assertEquals(1, Phone.running("chapterIndex"));
    }

    @Test
    public void b_stage2EnemiesFailRetryThenClearSlidesGrantsSavesAndGoesOn() throws Exception {
        Phone.startLoadedStage();
        // The hub's challenge trigger: the list (37), entry 0, yes, confirm: stage 2.
        Phone.walkTo(200);
        Phone.press("SELECT");
        Phone.waitFor("state", 37, 5);
        Phone.press("SELECT");
        Phone.press("SELECT");
        Phone.press("SOFT1");
        Phone.waitFor("state", 9, 5);
        assertEquals(2, Phone.running("stage"));
        // At mission 4 a clear is worth 500 coins.
        Phone.set("phase", 4);
        Phone.startLoadedStage();
        // Standing idle between two enemies: their hits take the health, the fail screen, then a
        // retry with full health.
        Phone.walkTo(360);
        Phone.waitFor("state", 12, 180);
        Thread.sleep(1000);
        Phone.press("SOFT1");
        Phone.waitFor("state", 8, 10);
        assertEquals(2, Phone.running("stage"));
        assertEquals(1000, Phone.running("heroHp"));
        Phone.walkTo(740);
        Phone.waitFor("state", 21, 10);
        Phone.press("SOFT2");
        Phone.waitFor("state", 15, 10);
        // The reward text slides in; the first key once it rests grants, saves and goes on.
        Phone.waitFor("rewardSlideX", -220, 5);
        assertEquals(500, Phone.running("coins"));
        Phone.press("SELECT");
        Phone.waitFor("state", 9, 5);
        assertEquals(1000, Phone.running("coins"));
        assertEquals(0, Phone.running("stage"));
        // The challenge taken is marked done in the list.
        assertEquals(1, ((int[]) Phone.running("challengeDone"))[0]);
    }

    @Test
    public void c_objectTakenBeforeAFailStaysGoneOnRetry() throws Exception {
        // Stage 3 by the hub's travel picker (mission 4, a travel step); its mission pickup at
        // x 200 is taken, then the enemies' hits end the try and the retry restores the stage.
        Phone.startLoadedStage();
        Phone.set("phase", 4);
        Phone.walkTo(560);
        Phone.press("SELECT");
        Phone.waitFor("state", 58, 5);
        // The picker's entry 1 is stage 3.
        Phone.press("DOWN");
        Thread.sleep(1000);
        Phone.press("SOFT1");
        Phone.startLoadedStage();
        assertEquals(3, Phone.running("stage"));
        Phone.walkTo(200);
        assertEquals(5, Phone.running("phase"));
        Phone.walkTo(300);
        Phone.waitFor("state", 12, 180);
        Thread.sleep(1000);
        Phone.press("SOFT1");
        Phone.waitFor("state", 8, 10);
        int pickups = 0;
        for (Object a : (Object[]) Phone.running("activeActors")) {
            if (a != null && Integer.valueOf(46).equals(Phone.of(a, "kind"))) {
                pickups++;
            }
        }
        assertEquals(4, pickups);
    }
}
