import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The start of the game on the phone, and its packs read through Game's own readers. */
public class GameTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("memory");
    }

    @Test
    public void startsThroughSoundPromptAndSplashToMainMenu() throws Exception {
        // Logo and loading screen, then the sound prompt with its Yes/No footer.
        Phone.waitFor("state", 23, 20);
        assertNotNull(Phone.running("labelTable"));
        Phone.press("SOFT1");
        assertEquals(Boolean.TRUE, Phone.running("audioReady"));
        // The splash (18) runs out into the main menu (2), whose strip appears once the intro is done.
        Phone.waitFor("state", 2, 20);
        Phone.waitFor("introDone", Boolean.TRUE, 20);
        Thread.sleep(500);
        // The first entry's label (40 wide, centred at 120,285) has its outline at x 100; the
        // second label is 54 wide, so moving the cursor puts the outline at x 93 instead.
        int outline = Phone.pixel(100, 285);
        assertNotEquals(Phone.pixel(110, 285), outline);
        Phone.press("RIGHT");
        assertEquals(1, Phone.running("menuCursor"));
        Thread.sleep(300);
        assertEquals(outline, Phone.pixel(93, 285));
        assertNotEquals(outline, Phone.pixel(100, 285));
    }

    @Test
    public void everyPackParsesThroughGamesReaders() throws Exception {
        // A second copy of Game, loaded like the running one, so its readers share no stream with it.
        MIDletClassLoader loader = new MIDletClassLoader(GameTest.class.getClassLoader());
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        loader.disableClassPreporcessing("jdk.internal.reflect.ConstructorAccessorImpl");
        Class<?> game = loader.loadClass("Game");
        Method open = method(game, "openResource", String.class);
        Method read = method(game, "readBytesAt", int.class);
        Method close = method(game, "closeStream");
        Method sprite = method(game, "loadSprite", int.class);

        method(game, "loadStrings", int.class).invoke(null, 1);
        method(game, "loadStrings", int.class).invoke(null, 0);
        String[][] strings = (String[][]) field(game, "labelTable");
        assertTrue(strings[0].length > 606 && strings[1].length > 183);
        assertTrue(strings[0][38].contains("X.X.X"));

        method(game, "loadSineTable").invoke(null);
        Method sin = method(game, "sin", int.class);
        assertEquals(0, sin.invoke(null, 0));
        assertEquals(256, sin.invoke(null, 90));
        assertEquals(-256, sin.invoke(null, 270));

        int[] packSizes = {6, 63};
        for (int p = 0; p < 2; p++) {
            open.invoke(null, "/" + (p + 1));
            for (int i = 0; i < packSizes[p]; i++) {
                Object s = sprite.invoke(null, i);
                s.getClass().getMethod("configure", int.class, int.class, int.class, int.class).invoke(s, 0, 0, -1, -1);
                s.getClass().getMethod("releaseModuleData").invoke(s);
            }
            close.invoke(null);
        }
        open.invoke(null, "/2");
        Object player = sprite.invoke(null, 0);
        close.invoke(null);
        assertTrue(((int[][]) player.getClass().getField("animations").get(player)).length > 48);

        open.invoke(null, "/24");
        for (int i = 0; i < 10; i++) {
            assertEquals("MThd", new String((byte[]) read.invoke(null, i), 0, 4, "ISO-8859-1"));
        }
        close.invoke(null);

        Method tiles = method(game, "loadTileData", int.class);
        Method level = method(game, "loadLevel", int.class);
        Method flagSprites = method(game, "markLoadedSprites");
        Method tileAt = method(game, "getTileAt", int.class, int.class);
        for (int stage = 0; stage < 18; stage++) {
            field(game, "stage", stage);
            tiles.invoke(null, stage);
            int width = (Integer) field(game, "mapWidth") / 20;
            int height = (Integer) field(game, "mapHeight") / 20;
            assertTrue(width >= 12 && height >= 16);
            // Open air at the top, solid ground on the bottom row.
            assertEquals(0, tileAt.invoke(null, 1, 0));
            assertEquals(20, tileAt.invoke(null, 1, height - 1));
            level.invoke(null, stage);
            flagSprites.invoke(null);
            // The player (kind 0, sprite 0) stands among the stage's objects.
            assertEquals(1, ((int[]) field(game, "spriteNeeded"))[0]);
        }
    }

    private static Method method(Class<?> c, String name, Class<?>... args) throws Exception {
        Method m = c.getDeclaredMethod(name, args);
        m.setAccessible(true);
        return m;
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void field(Class<?> c, String name, int value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(null, value);
    }
}
