/*
 * Drives the game by keys in two tests that must run in name order and share one started MIDlet
 * through Phone's static fields. The first starts from the link jad, refuses the start-up offers
 * and unlocks locked boxer 39 through the link dialog. The second changes sound, money, a won
 * variant and difficulty, exits, and starts the MIDlet again in the same JVM. It then checks that
 * every one of those values was read back from the file-backed records.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The web-link bonus boxer (started with GloftKOFI-link.jad) and progress read back from record 2. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerLinkTest
{
    /**
     * Reads an int field of Game by name, e.g. s("gameState") gives Game.gameState.
     */
    private static int s(String field)
    {
        return Phone.i("Game." + field);
    }

    /**
     * Checks done before each press, so a condition already true sends no key; after 40 presses
     * the failure message also shows the current game state.
     */
    private static void pressUntil(int key, BooleanSupplier done, String what)
    {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
            Phone.press(key);
        assertTrue(what + " (state " + s("gameState") + ")", done.getAsBoolean());
    }

    /**
     * The action table maps [menu][cursor] to an item id; only the cursor moves here, and the
     * caller selects the item itself.
     */
    private static void menuTo(int item)
    {
        pressUntil(Phone.DOWN, () -> ((short[][]) Phone.get("Game.actionTable"))[s("currentMenu")][s("menuCursor")] == item,
            "menu item " + item);
    }

    /** Starts the game with its records in files under a fresh home, so that a second start reads them. */
    private static void start() throws Exception
    {
        // Only the first start gets a new temporary home; the restart in b_ keeps it, so the
        // records written by the first run are found again.
        if (Phone.midlet == null) // MicroEmulator keeps file records under the user's home
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--propertiesjad", "GloftKOFI-link.jad",
            "--resizableDevice", "240", "320", "GloftKOFI" });
        // Phone's helpers act on these two fields, so they are refreshed on every start; otherwise
        // keys after a restart would go to the destroyed MIDlet's canvas.
        Phone.midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // Until the game shows its canvas, getCurrent may be another screen or null, and
        // instanceof is false for both.
        Phone.assertUntil("canvas", () -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Canvas, 10000);
        Phone.canvas = (Canvas) Display.getDisplay(Phone.midlet).getCurrent();
    }

    @Test
    public void a_webLinkUnlocksBoxer39() throws Exception
    {
        // As the README's start with -Djad=GloftKOFI-link.jad (URL-IGE http://127.0.0.1/ige, stay on click)
        start();
        // State 4 with the sound prompt open; LSK on its first entry refuses sound, then FIRE
        // leaves the title (state 3).
        Phone.waitState(4, 20000);
        Phone.press(Phone.LSK);
        Phone.waitState(3, 10000);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("main menu", () -> s("gameState") == 4 && s("currentMenu") == 1, 10000);
        menuTo(51);
        Phone.press(Phone.FIRE);
        // Item 51 opens an offer; RSK declines it, and the three LSK steps then pass the
        // difficulty menu (4) and arena menu (2) into selection (state 7).
        pressUntil(Phone.RSK, () -> s("confirmStep") == 1, "offer declined");
        pressUntil(Phone.LSK, () -> s("currentMenu") == 4, "difficulty menu");
        pressUntil(Phone.LSK, () -> s("currentMenu") == 2, "arena menu");
        pressUntil(Phone.LSK, () -> s("gameState") == 7, "select");
        Phone.sleep(500);
        // LEFT steps through the boxers until the locked bonus boxer 39 is highlighted.
        pressUntil(Phone.LEFT, () -> s("highlightedBoxerId") == 39, "bonus boxer shown");
        Phone.sleep(500);
        Phone.press(Phone.LSK);
        assertEquals("locked boxer refused", 0, s("pickingSide"));
        // 48 is the character code of '0'; the key opens the link dialog for the locked boxer.
        pressUntil(48, () -> Phone.get("Game.resetPending").equals(true), "link dialog");
        // Moving down and back up checks that the dialog's cursor answers both keys and leaves it
        // on the first option.
        pressUntil(Phone.DOWN, () -> s("menuIndex") == 1, "second option");
        pressUntil(Phone.UP, () -> s("menuIndex") == 0, "first option");
        pressUntil(Phone.LSK, () -> Phone.get("Game.gameStarted").equals(true), "boxer unlocked");
        // pendingText becomes null once the link has been handed off, while the game stays in
        // selection (state 7).
        Phone.assertUntil("link opened, game kept running", () -> Phone.get("Game.pendingText") == null, 3000);
        assertEquals(7, s("gameState"));
        pressUntil(Phone.LSK, () -> Phone.get("Game.urlChecked").equals(false), "notice closed");
        pressUntil(Phone.LSK, () -> s("pickingSide") == 1, "bonus boxer picked");
        assertEquals(39, s("leftBoxerId"));
    }

    /**
     * Continues on the selection screen that a_ left, with boxer 39 picked.
     */
    @Test
    public void b_progressReadBack() throws Exception
    {
        pressUntil(Phone.RSK, () -> s("pickingSide") == 0, "back a step");
        pressUntil(Phone.RSK, () -> s("gameState") == 4 && s("currentMenu") == 1, "main menu");
        menuTo(5);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("options", () -> s("currentMenu") == 5, 3000);
        // Item 5 opened the options (menu 5); item 54 is the sound switch.
        menuTo(54); // sound was refused at start: switch it on
        Phone.press(Phone.FIRE);
        Phone.assertUntil("sound on", () -> Phone.get("SoundPlayer.soundEnabled").equals(true), 3000);
        menuTo(22);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("difficulty", () -> s("currentMenu") == 4, 3000);
        ((int[][]) Phone.get("Profile.stats"))[1][13] = 4321; // career money, saved in record 1
        ((boolean[][]) Phone.get("Board.unlockedGrid"))[0][3] = true; // a won variant, saved in record 2
        // The stats and grid were changed in memory just before this selection, so the saves that
        // follow carry them into the records.
        menuTo(25);
        Phone.press(Phone.FIRE); // hard, saved with everything else in record 2
        Phone.assertUntil("back in options", () -> s("currentMenu") == 5, 3000);
        pressUntil(Phone.RSK, () -> s("currentMenu") == 1, "main menu");
        menuTo(9);
        Phone.press(Phone.LSK);
        // The first LSK selects exit (item 9), the second confirms it.
        Phone.press(Phone.LSK); // exit, confirmed
        Phone.assertUntil("destroyed", () -> Phone.get("GloftKOFI.display") == null, 3000);
        start(); // a second start of the MIDlet: new classes, the same record store "a"
        Phone.waitState(4, 20000);
        // 2 is the level set by item 25 above; each later check reads a value restored from the
        // records by the new classes.
        assertEquals(2, s("difficultyLevel"));
        assertEquals(true, Phone.get("Game.gameStarted"));
        assertEquals(true, Phone.get("SoundPlayer.soundEnabled"));
        assertEquals("lesson offer used", false, Phone.get("Game.soundOn"));
        assertEquals(4321, ((int[][]) Phone.get("Profile.stats"))[1][13]);
        assertTrue(((boolean[][]) Phone.get("Board.unlockedGrid"))[0][3]);
    }
}
