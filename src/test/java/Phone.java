import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone the tests play on: MicroEmulator, headless, starting cMidlet from game.jad on a
 * 240x320 screen, its classes loaded (and their resource calls rewritten) by the emulator. Keys
 * go in through the emulator's input method; fields are read back from the running classes.
 * Each test class runs in a JVM of its own (see the pom), so each starts one phone.
 */
final class Phone {

    private Phone() {
    }

    static void start(String rms) throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms,
                "--propertiesjad", "game.jad", "--appclasspath", "target/classes", "cMidlet"});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
    }

    /** A class of the running MIDlet ("Game", "Actor"). */
    static Class<?> type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Field field(String name) throws Exception {
        String owner = "Game";
        if (name.indexOf('.') > 0) {
            owner = name.substring(0, name.indexOf('.'));
            name = name.substring(name.indexOf('.') + 1);
        }
        Field f = type(owner).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of Game ("state") or of another class ("Actor.phase"). */
    static Object running(String name) throws Exception {
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** A field of an object (an Actor, an array's element). */
    static Object of(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void waitFor(String name, Object value, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !value.equals(running(name)); i++) {
            Thread.sleep(100);
        }
        assertEquals(name, value, running(name));
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(name)) {
                return (J2SEButton) o;
            }
        }
        throw new AssertionError(name);
    }

    /** Holds a key (SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0-9 ASTERISK POUND) for ms, then lets go. */
    static void hold(String key, int ms) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(key), '\0');
        Thread.sleep(ms);
        input.buttonReleased(button(key), '\0');
        Thread.sleep(300);
    }

    static void press(String key) throws Exception {
        hold(key, 300);
    }

    /** One pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) throws Exception {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        int[] rgb = new int[1];
        ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent().getDisplayImage()
                .getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the start through the sound prompt (answered Yes) and the splash to the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("state", 23, 20);
        press("SOFT1");
        waitFor("state", 2, 20);
        waitFor("introDone", Boolean.TRUE, 20);
    }

    /** On the loading screen (9): SELECT once the stage is loaded, which starts it. */
    static void startLoadedStage() throws Exception {
        waitFor("state", 9, 10);
        for (int i = 0; i < 60 && Integer.valueOf(9).equals(running("state")); i++) {
            press("SELECT");
        }
    }

    /** From the main menu: a new game (entry 0), through the story crawl (20), into stage 1. */
    static void newGameToStage1() throws Exception {
        press("SELECT");
        waitFor("state", 20, 5);
        Thread.sleep(500);
        press("SOFT1");
        startLoadedStage();
        waitFor("state", 8, 5);
        assertEquals(1, running("stage"));
    }

    /** In play (8): taps RIGHT/LEFT until the player (activeHead) stands within 10 px of x. */
    static int walkTo(int x) throws Exception {
        int px = 0;
        for (int i = 0; i < 80; i++) {
            px = (Integer) of(running("activeHead"), "posX");
            if (Math.abs(px - x) <= 10 || !Integer.valueOf(8).equals(running("state"))) {
                break;
            }
            hold(px < x ? "RIGHT" : "LEFT", Math.abs(px - x) > 60 ? 250 : 60);
        }
        return px;
    }

    /** In play with a game going: pause menu, Main menu (confirmed), Quick play, into the hub (stage 0). */
    static void toHub() throws Exception {
        press("SOFT1");
        waitFor("state", 14, 5);
        for (int i = 0; i < 3; i++) {
            press("DOWN");
        }
        press("SELECT");
        press("SOFT1");
        waitFor("state", 2, 5);
        Thread.sleep(1000);
        waitFor("introDone", Boolean.TRUE, 20);
        press("RIGHT");
        Thread.sleep(1500);
        press("SELECT");
        startLoadedStage();
        waitFor("state", 8, 5);
        assertEquals(0, running("stage"));
    }
}
