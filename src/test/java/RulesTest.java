import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the jobs rest on: key input, timers, sound and vibration options, the data files, damage and knock-out. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
    interface Step
    {
        Object call() throws Throwable;
    }

    /** Runs c between two frames of the game (on MicroEmulator's event thread, as the game loop does). */
    private static Object onGame(Step c) throws Exception
    {
        Object[] out = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            try
            {
                out[0] = c.call();
            }
            catch (Throwable e)
            {
                out[1] = e;
            }
            done.countDown();
        });
        done.await();
        if (out[1] != null)
            throw new AssertionError(out[1]);
        return out[0];
    }

    private static void key(String handler, int code) throws Exception
    {
        Method m = Canvas.class.getDeclaredMethod(handler, int.class);
        m.setAccessible(true);
        m.invoke(Phone.canvas, code);
    }

    /** A static method of the game as a handle: Phone.call's reflection fails after ~15 calls of one method. */
    private static MethodHandle mh(String cls, String name, Class<?>... types) throws Exception
    {
        Method m = Phone.type(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    /** isJustPressed, isPressed, isDoubleTapped or isLongHeld of the game: pressed this frame, pressed (< 300 ms), double tap, held (>= 300 ms). */
    private static boolean mask(String name, int bit)
    {
        try
        {
            return (boolean) mh("GameLogic", name, int.class).invoke(bit);
        }
        catch (Throwable e)
        {
            throw new AssertionError(e);
        }
    }

    /** The live state array of a fighter ("leftActor" or "playerTwo"). */
    private static int[] st(String actor) throws Exception
    {
        Object a = Phone.get("Game." + actor);
        Field f = a.getClass().getDeclaredField("state");
        f.setAccessible(true);
        return (int[]) f.get(a);
    }

    private static int intField(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    private static int b()
    {
        return Phone.i("Game.battleState");
    }

    @Test
    public void a_keyBitsAndPerFrameKeyStates() throws Throwable
    {
        Phone.start();
        int[] codes = { -1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 50, 53, 56, 57, 99 };
        int[] bits = { 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x80000, 0x40000, 1, 4, 32, 256, 512, 0 };
        MethodHandle bitForId = mh("GameLogic", "bitForId", int.class);
        for (int i = 0; i < codes.length; i++)
            assertEquals("key code " + codes[i], bits[i], (int) bitForId.invoke(codes[i]));
        Phone.waitState(4, 20000);
        Phone.press(Phone.LSK);                                // sound prompt: no
        Phone.waitState(3, 5000);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("main menu", () -> Phone.i("Game.currentMenu") == 1, 5000);

        // '0' (bit 1) does nothing on the main menu. Pressed: inputMask for one frame, latched until 300 ms.
        // A frame can be short: poll without sleeping. A press lost to a busy machine (a frame gap over
        // 2 s relocks the keys) is released and made again.
        boolean seen = false;
        for (int n = 0; n < 5 && !seen; n++)
        {
            Phone.assertUntil("keys taken", () -> Phone.i("Game.inputLockTicks") <= 0, 3000);
            key("keyPressed", 48);
            for (long end = System.currentTimeMillis() + 500; !seen && System.currentTimeMillis() < end; )
                seen = mask("isJustPressed", 1);
            if (!seen)
            {
                key("keyReleased", 48);
                Phone.sleep(500);
            }
        }
        assertTrue("pressed this frame", seen);
        Phone.assertUntil("only one frame", () -> !mask("isJustPressed", 1) && (Phone.i("Game.heldState") & 1) != 0, 500);
        assertTrue("pressed (< 300 ms)", mask("isPressed", 1));
        Phone.assertUntil("held >= 300 ms", () -> mask("isLongHeld", 1), 600);
        assertFalse(mask("isPressed", 1));
        key("keyReleased", 48);
        Phone.assertUntil("released", () -> !mask("isLongHeld", 1) && Phone.i("Game.heldState") == 0, 500);

        // A second press within 300 ms of the release is a double tap; after 400 ms it is a new press.
        key("keyPressed", 48);
        Phone.assertUntil("tap", () -> mask("isPressed", 1), 500);
        key("keyReleased", 48);
        Phone.assertUntil("tap released", () -> !mask("isPressed", 1), 500);
        key("keyPressed", 48);
        Phone.assertUntil("double tap", () -> mask("isDoubleTapped", 1), 250);
        key("keyReleased", 48);
        Phone.sleep(400);
        key("keyPressed", 48);
        Phone.assertUntil("new press", () -> mask("isPressed", 1), 500);
        assertFalse("no double tap after 400 ms", mask("isDoubleTapped", 1));
        key("keyReleased", 48);
        Phone.sleep(200);

        // A key repeat in the same frame as another key's press adds to it: the '0' press is kept.
        onGame(() -> {
            key("keyPressed", 48);
            key("keyRepeated", 35);
            return null;
        });
        Phone.assertUntil("press kept beside a repeat", () -> (Phone.i("Game.heldState") & 1) != 0, 500);
        key("keyReleased", 48);
        key("keyReleased", 35);
        Phone.sleep(200);

        // decayTimer takes frameDelta / divisor off: a 50 ms frame removes 25 at half speed.
        assertEquals(975L, onGame(() -> {
            Phone.set("Game.frameDelta", 50L);
            return Phone.call("GameLogic", "decayTimer", 1000L, 2);
        }));
    }

    @Test
    public void b_soundAndVibrationOptions() throws Exception
    {
        List<Integer> vibrations = Phone.recordVibrations();
        short[][] layouts = (short[][]) Phone.get("Game.actionTable");
        for (int n = 0; n < 8 && layouts[1][Phone.i("Game.menuCursor")] != 5; n++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);                                // Options
        Phone.assertUntil("options", () -> Phone.i("Game.currentMenu") == 5, 3000);

        assertFalse(Phone.get("SoundPlayer.soundEnabled").equals(true));
        Phone.call("SoundPlayer", "playClip", 9);
        assertEquals("sound off plays nothing", -1, Phone.i("SoundPlayer.playingIndex"));
        Phone.press(Phone.LSK);                                // sound on: plays clip 9
        assertEquals(true, Phone.get("SoundPlayer.soundEnabled"));
        assertEquals(9, Phone.i("SoundPlayer.playingIndex"));
        assertEquals(53, layouts[5][3]);
        Phone.press(Phone.LSK);                                // sound off: stops it
        assertEquals(false, Phone.get("SoundPlayer.soundEnabled"));
        assertEquals(-1, Phone.i("SoundPlayer.playingIndex"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);                                // vibration off
        assertEquals(false, Phone.get("SoundPlayer.vibrationEnabled"));
        Phone.call("SoundPlayer", "startVibration", 300);
        assertEquals("no vibration while off", 0, vibrations.size());
        Phone.press(Phone.LSK);                                // vibration on: buzzes 200 ms
        assertEquals(true, Phone.get("SoundPlayer.vibrationEnabled"));
        assertEquals("[200]", vibrations.toString());
    }

    @Test
    public void c_everyDataFileReadsThroughTheGameLoaders() throws Exception
    {
        MethodHandle open = mh("Game", "openResource", String.class), read = mh("Game", "readResourceBlock", int.class);
        Method m = Phone.type("Sprite").getDeclaredMethod("load", byte[].class, int.class);
        m.setAccessible(true);
        MethodHandle load = MethodHandles.lookup().unreflect(m);
        java.lang.reflect.Constructor<?> c = Phone.type("Sprite").getDeclaredConstructor();
        c.setAccessible(true);
        MethodHandle sprite = MethodHandles.lookup().unreflectConstructor(c);
        onGame(() -> {
            String[] paths = (String[]) Phone.get("Game.resourcePaths");
            for (String name : paths)
            {
                open.invoke("/" + name);
                int count = Phone.i("Game.resourceCount");
                assertTrue(name + " is there", count >= 1);
                int[] offsets = ((int[]) Phone.get("Game.resourceOffsets")).clone();
                for (int i = 0; i < count - 1; i++)
                {
                    byte[] block = (byte[]) read.invoke(i);
                    int size = offsets[i + 1] - offsets[i];
                    assertEquals(name + " block " + i, size, block == null ? 0 : block.length);
                    if (name.equals("m6") && i == 0)
                        assertTrue("tables", size > 1000);
                }
            }
            // each block a script loads as a sheet (commands 2 and 3) parses as one
            for (int[][] script : (int[][][]) Phone.get("Game.resourceGroups"))
                for (int[] cmd : script)
                    if (cmd[0] == 2 || cmd[0] == 3)
                    {
                        open.invoke("/" + paths[cmd[1]]);
                        byte[] block = (byte[]) read.invoke(cmd[2]);
                        assertNotNull(paths[cmd[1]] + " block " + cmd[2], block);
                        Object sheet = sprite.invoke();
                        load.invoke(sheet, block, 0);
                        assertTrue(paths[cmd[1]] + " block " + cmd[2] + " modules", intField(sheet, "moduleCount") > 0);
                    }
            Phone.call("Game", "closeResource");
            Phone.set("Game.openFileIndex", -1);                 // the script loader reopens its file
            return null;
        });
    }

    @Test
    public void d_damageAndKnockOutInALesson() throws Throwable
    {
        Phone.press(Phone.RSK);                                // options -> main menu
        for (int n = 0; n < 8 && ((short[][]) Phone.get("Game.actionTable"))[1][Phone.i("Game.menuCursor")] != 5; n++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.press(Phone.UP);                                 // Tutorial (last item)
        Phone.press(Phone.LSK);
        Phone.waitState(19, 20000);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("coach", () -> b() == 110, 10000);
        Phone.press(Phone.LSK);
        Phone.assertUntil("task", () -> b() == 111, 2000);
        Phone.press(Phone.LSK);
        Phone.assertUntil("lesson 1", () -> b() == 110, 2000);
        Phone.press(Phone.LSK);
        Phone.assertUntil("task 1", () -> b() == 111, 2000);
        short[][] items = (short[][]) Phone.get("Game.lessonSteps"), moves = (short[][]) Phone.get("Game.moveTable");
        short[][] boxers = (short[][]) Phone.get("Game.boxerTable");
        int[] me = st("leftActor"), him = st("playerTwo");
        int level = Phone.i("Game.difficultyLevel");
        int mine = boxers[me[9]][29], his = boxers[him[9]][29] * ((int[]) Phone.get("Game.dmgPct"))[level] / 100;
        int shield = ((int[]) Phone.get("Game.shieldPct"))[level];

        int h = jab(me, him);                                  // the lesson's flag (column 10) is 0: no damage
        assertEquals(0, h - him[14]);
        items[1][10] = 1;
        h = jab(me, him);                                      // jab: 50 + 10 lasting, times power / 100
        assertEquals(50 * mine / 100 + 10 * mine / 100, h - him[14]);
        h = jab(him, me);                                      // computer's jab: power by dmgPct, damage by shieldPct
        assertEquals(50 * his / 100 * shield / 100 + 10 * his / 100 * shield / 100, h - me[14]);
        int[] score = new int[1];
        h = jab(me, him, score);                               // a clean critical hit: double damage, scores 4
        assertEquals(2 * (50 * mine / 100) + 2 * (10 * mine / 100), h - him[14]);
        assertEquals(4, me[18] - score[0]);
        assertFalse((boolean) mh("GameLogic", "isDefeated", Phone.type("Boxer")).invoke(Phone.get("Game.playerTwo")));
        him[14] = 1;
        jab(me, him);                                          // health reaches 0: defeated and knocked down
        assertEquals(0, him[14]);
        assertTrue((boolean) mh("GameLogic", "isDefeated", Phone.type("Boxer")).invoke(Phone.get("Game.playerTwo")));
        int down = him[1];
        assertTrue("knock-down move " + down, moves[down][0] == 6 || moves[down][0] == 7);
    }

    @Test
    public void e_textPagesAndLoadingBar() throws Exception
    {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        onGame(() -> {
            // A forced page break (%j) after a space and a number: the next page goes on with the next number.
            byte[] text = "a %n%jb %n".getBytes();
            Phone.call("Game", "drawWrapped", g, Phone.get("Game.fontSprites"), -1, null, text, 0, text.length, 0, 0, 200, 300, 1, 0);
            assertEquals("argument at page 2", 1, ((byte[]) Phone.get("Game.blockArgs"))[1]);

            // A scene of two steps (script 2) counts as one step on the loading screen.
            Object scene = Phone.get("Game.currentScene"), dirty = Phone.get("Game.dirty");
            Object loading = Phone.get("Game.hasLoadingSprite");
            Phone.set("Game.currentScene", ((int[][][]) Phone.get("Game.resourceGroups"))[2]);
            try
            {
                Phone.call("Game", "paintScene", g);
            }
            finally
            {
                Phone.set("Game.currentScene", scene);
                Phone.set("Game.dirty", dirty);
                Phone.set("Game.hasLoadingSprite", loading);
            }
            return null;
        });
    }

    private static int jab(int[] from, int[] to) throws Exception
    {
        return jab(from, to, null);
    }

    /**
     * Puts the target 60 in front of the attacker, who jabs (move 3), as a critical hit when scoreBefore is given
     * (state[26] set once the jab has started, before it lands; a jab that landed first is made again); returns
     * the target's health before, and puts the attacker's score before in scoreBefore.
     */
    private static int jab(int[] from, int[] to, int[] scoreBefore) throws Exception
    {
        boolean critical = scoreBefore != null;
        int[] h = new int[1];
        for (int tries = 0; tries < 5; tries++)
        {
            onGame(() -> {
                to[3] = to[4] = from[3] + 60 * from[19];
                h[0] = to[14];
                if (critical)
                    scoreBefore[0] = from[18];
                return mh("GameLogic", "queueMove", Phone.type("Boxer"), int.class).invoke(
                    Phone.get(from[0] == 0 ? "Game.leftActor" : "Game.playerTwo"), 3);
            });
            int[] started = { 0 };                             // 1 set before the hit, 2 too late
            for (int n = 0; critical && n < 200 && started[0] == 0; n++)
                onGame(() -> {
                    if (from[1] == 3 && from[2] < 0)
                    {
                        started[0] = from[31] == 0 && from[33] == 0 ? 1 : 2;
                        if (started[0] == 1)
                            from[26] = 1;
                    }
                    return null;
                });
            Phone.sleep(700);
            if (started[0] != 2)
                break;
        }
        return h[0];
    }
}
