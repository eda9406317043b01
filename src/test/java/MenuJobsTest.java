/*
 * Walks one game through its menus by keys in tests run in name order, each starting on the menu
 * the previous one left. Items are found through Game.actionTable, indexed [menu][cursor]. select
 * moves the cursor down to an item and waits until Game.selecting clears. Records are read back
 * through Game.loadRecord. Tests that change the bonus table or flags set them back, except the
 * last, which runs last by name because its tutorial item leaves the menus.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu jobs, driven by keys through one game in order: boot, sound prompt (no), title, main
 * menu, bonus list, promotion, help, about, the hidden debug menu, and last the options, whose
 * tutorial item leaves the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
    private static short[][] table()
    {
        return (short[][]) Phone.get("Game.actionTable");
    }

    private static int cursorItem()
    {
        return table()[Phone.i("Game.currentMenu")][Phone.i("Game.menuCursor")];
    }

    /** Moves the cursor of the open menu down to the item and selects it with FIRE. */
    private static void select(int item)
    {
        // At most 12 DOWN presses; if the item is not in the menu, the assertion fails before FIRE
        // is pressed.
        for (int n = 0; n < 12 && cursorItem() != item; n++)
            Phone.press(Phone.DOWN);
        assertEquals("cursor on item", item, cursorItem());
        Phone.press(Phone.FIRE);
        Phone.assertUntil("item " + item + " selected", () -> !(Boolean) Phone.get("Game.selecting"), 3000);
    }

    private static void waitMenu(int menu)
    {
        Phone.assertUntil("menu " + menu, () -> Phone.i("Game.gameState") == 4 && Phone.i("Game.currentMenu") == menu,
            8000);
    }

    private static byte[] record(int n)
    {
        return (byte[]) Phone.call("Game", "loadRecord", n);
    }

    @Test
    public void a1Launch() throws Exception
    {
        Phone.start();
        Phone.waitState(4, 20000);
        assertEquals("first menu is the sound prompt", 0, Phone.i("Game.currentMenu"));
        // Each history entry packs a state in its low byte and a sub-state above it: 1 | 3 << 8 is
        // 1 + 768 = 769, state 1 with 3.
        short[] trail = (short[]) Phone.get("Game.stateHistory");
        boolean logo = false, script1 = false;
        for (short s : trail)
        {
            logo |= s == (1 | 3 << 8);
            script1 |= s == 2;
        }
        assertTrue("logo played (S1/3), then script 1 (S2)", logo && script1);
        for (int n = 1; n <= 3; n++)
            assertNotNull("record " + n, record(n));
        assertEquals("MIDlet-Version", "1.0.0", Phone.get("Game.keySuffix"));
        assertEquals("promotion item in the main menu", 6, table()[1][7]);
    }

    @Test
    public void a2SoundPromptNo()
    {
        // The cursor starts on 45, the entry that refuses sound; FIRE selects it.
        assertEquals(45, cursorItem());
        Phone.press(Phone.FIRE);
        Phone.waitState(3, 3000);
        assertFalse((Boolean) Phone.get("SoundPlayer.soundEnabled"));
    }

    @Test
    public void a3TitleAnyKey()
    {
        // Any key leaves the title, here '7'; its image slot, sprite sheet 1, is then null.
        Phone.press('7');
        waitMenu(1);
        assertNull("title image freed", ((Object[]) Phone.get("Game.spriteSheets"))[1]);
        assertFalse("music not restarted", (Boolean) Phone.get("SoundPlayer.soundEnabled"));
    }

    @Test
    public void a4MainMenu()
    {
        assertEquals(4, cursorItem());
        Phone.press(Phone.UP);
        // The menu wraps both ways: UP from the first item 4 reaches 9, and DOWN goes back to 4.
        assertEquals("UP wraps to the last item", 9, cursorItem());
        Phone.press(Phone.DOWN);
        assertEquals("DOWN wraps to the first", 4, cursorItem());
        Phone.press(Phone.RSK);
        assertEquals("RSK does nothing", 1, Phone.i("Game.currentMenu"));
        select(7);
        Phone.waitState(14, 3000);
        Phone.press(Phone.RSK);
        waitMenu(1);
        assertEquals("cursor kept", 7, cursorItem());
    }

    @Test
    public void b08BonusList()
    {
        short[][] bonus = (short[][]) Phone.get("Game.bonusTable");
        // One row unlocked, so the percent is 100 / bonus.length in integer division, e.g. 20 rows
        // give 5; the flag is cleared at the end.
        bonus[0][8] = 1;
        select(113);
        Phone.waitState(17, 3000);
        Phone.sleep(300);
        assertEquals("percent unlocked", 100 / bonus.length, Phone.i("Game.unlockPercent"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("Game.listCursor"));
        // Held DOWN stops on the last row, so UP then gives the row before it.
        Phone.hold(Phone.DOWN, 1500);
        assertEquals("held DOWN repeats to the end", bonus.length - 1, Phone.i("Game.listCursor"));
        Phone.press(Phone.UP);
        assertEquals(bonus.length - 2, Phone.i("Game.listCursor"));
        Phone.press(Phone.RSK);
        waitMenu(1);
        bonus[0][8] = 0;
    }

    @Test
    public void b09Promo()
    {
        select(6);
        Phone.waitState(16, 3000);
        // Byte 0 of record 3 is set to 1 the first time the promotion opens.
        assertEquals("first use saved in record 3", 1, record(3)[0]);
        Phone.press(Phone.DOWN);
        assertEquals("keys answer", 1, Phone.i("Promo.cursor"));
        Phone.press(Phone.RSK);
        // the menus reload with the promotion's graphics freed
        waitMenu(1);
        assertNotNull(((Object[]) Phone.get("Game.spriteSheets"))[97]);
    }

    @Test
    public void b11Help()
    {
        select(7);
        Phone.waitState(14, 3000);
        // RIGHT, FIRE and LSK each turn a page, giving 3; four LEFT presses pass 2, 1 and 0 and
        // wrap to 5.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LSK);
        assertEquals(3, Phone.i("Game.helpPage"));
        for (int n = 0; n < 4; n++)
            Phone.press(Phone.LEFT);
        assertEquals("pages wrap", 5, Phone.i("Game.helpPage"));
        Phone.press(Phone.RSK);
        waitMenu(1);
    }

    @Test
    public void b12About()
    {
        select(8);
        Phone.waitState(18, 3000);
        assertTrue("version line", new String((byte[]) Phone.get("Game.derivedKey")).endsWith("1.0.0"));
        // The credits scroll up with time; held for 800 ms, DOWN must move them more than 80 from
        // 200.
        int y = Phone.i("Game.aboutScrollY");
        Phone.sleep(300);
        assertTrue("credits scroll up", Phone.i("Game.aboutScrollY") < y);
        Phone.set("Game.aboutScrollY", 200);
        Phone.hold(Phone.DOWN, 800);
        assertTrue("DOWN held scrolls faster", Phone.i("Game.aboutScrollY") < 200 - 10 * 8);
        Phone.press(Phone.RSK);
        waitMenu(1);
    }

    @Test
    public void e0DebugMenu()
    {
        // The key sequence *1379 in the main menu opens the debug menu (7).
        for (int key : new int[] { '*', '1', '3', '7', '9' })
            Phone.press(key);
        waitMenu(7);
        select(69);
        assertTrue("auto-win", (Boolean) Phone.get("Game.autoWin"));
        // Auto-lose turns auto-win off, and the entry at [7][4] still shows item 69; item 70 then
        // turns auto-lose off.
        select(71);
        assertTrue("auto-lose", (Boolean) Phone.get("Game.autoLose"));
        assertFalse("excludes auto-win", (Boolean) Phone.get("Game.autoWin"));
        assertEquals(69, table()[7][4]);
        select(70);
        assertFalse((Boolean) Phone.get("Game.autoLose"));
        select(108);
        assertTrue("all arenas", (Boolean) Phone.get("Game.optionSeven"));
        select(107);
        Phone.press(Phone.RSK);
        waitMenu(1);
    }

    @Test
    public void z10Options()
    {
        select(5);
        waitMenu(5);
        assertEquals("sound label shows off", 54, cursorItem());
        // Item 54 toggles sound; LSK selects at once without the wait in select, so it toggles it
        // back.
        select(54);
        assertTrue((Boolean) Phone.get("SoundPlayer.soundEnabled"));
        Phone.press(Phone.LSK);
        assertFalse("LSK selects at once", (Boolean) Phone.get("SoundPlayer.soundEnabled"));
        select(55);
        assertFalse((Boolean) Phone.get("SoundPlayer.vibrationEnabled"));
        select(56);
        assertTrue((Boolean) Phone.get("SoundPlayer.vibrationEnabled"));

        // Item 22 opens difficulty (menu 4); item 25 sets level 2 in Game and in the profile, and
        // returns to options.
        select(22);
        waitMenu(4);
        select(25);
        waitMenu(5);
        assertEquals("hard", 2, Phone.i("Game.difficultyLevel"));
        assertEquals(2, Phone.i("Profile.difficulty"));

        // reset career: two prompts, the first one runs it
        Phone.call("Profile", "save");
        assertTrue(record(1).length > 1);
        // Reset career: the first LSK already cuts record 1 to a single byte, and the second
        // closes the prompt.
        select(48);
        Phone.press(Phone.LSK);
        assertEquals("record 1 cleared", 1, record(1).length);
        Phone.press(Phone.LSK);
        assertEquals(-1, Phone.i("Game.confirmStep"));

        // reset all progress: RSK cancels, then both prompts confirmed
        short[][] bonus = (short[][]) Phone.get("Game.bonusTable");
        bonus[0][8] = 1;
        Phone.set("Game.soundOn", false);
        // Reset all: RSK cancels and leaves the flag set; two LSK presses clear the flags and
        // record 2, switch sound on, set the offer flag again and stay in options.
        select(47);
        Phone.press(Phone.RSK);
        assertEquals("cancelled", 1, bonus[0][8]);
        select(47);
        Phone.press(Phone.LSK);
        Phone.press(Phone.LSK);
        assertEquals(-1, Phone.i("Game.confirmStep"));
        assertEquals("bonus flags cleared", 0, bonus[0][8]);
        assertTrue("sound on", (Boolean) Phone.get("SoundPlayer.soundEnabled"));
        assertTrue("tutorial offer re-armed", (Boolean) Phone.get("Game.soundOn"));
        assertEquals("record 2 cleared", 1, record(2).length);
        assertEquals(5, Phone.i("Game.currentMenu"));

        // Item 28 starts the tutorial fight (type 7), which loads and opens on the first lesson's
        // coach state, 110.
        select(28);
        Phone.assertUntil("tutorial", () -> Phone.i("Game.fightType") == 7, 3000);
        Phone.waitState(19, 20000);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("first lesson", () -> Phone.i("Game.battleState") == 110, 10000);
    }
}
