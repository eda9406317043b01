/*
 * Starts its own game, answers the sound prompt yes, and opens exit from the main menu. It cancels
 * the confirmation once, then confirms it on the second try. The confirmed exit destroys the
 * MIDlet, after which its display field reads null, so this test needs a game of its own.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the main menu ends the MIDlet, so it runs on a game of its own (answering yes to sound). */
public class MenuExitTest
{
    private static int cursorItem()
    {
        return ((short[][]) Phone.get("Game.actionTable"))[Phone.i("Game.currentMenu")][Phone.i("Game.menuCursor")];
    }

    @Test
    public void exitAsksThenCloses() throws Exception
    {
        Phone.start();
        Phone.waitState(4, 20000);
        // DOWN moves the prompt's cursor from 45 to 44, the entry that turns sound on.
        Phone.press(Phone.DOWN);
        assertEquals(44, cursorItem());
        Phone.press(Phone.LSK);
        Phone.waitState(3, 3000);
        assertTrue("sound on", (Boolean) Phone.get("SoundPlayer.soundEnabled"));
        assertEquals("menu music from m12", 0, Phone.i("SoundPlayer.playingIndex"));
        Phone.press(Phone.FIRE);
        Phone.assertUntil("main menu", () -> Phone.i("Game.currentMenu") == 1, 3000);

        // UP wraps from the first main menu item to the last, 9, which is exit.
        Phone.press(Phone.UP);
        assertEquals(9, cursorItem());
        Phone.press(Phone.LSK);
        assertEquals("confirm 154", 154, Phone.i("Game.confirmTextId"));
        Phone.press(Phone.RSK);
        assertEquals("cancelled", -1, Phone.i("Game.confirmStep"));
        assertNotNull(Phone.get("GloftKOFI.display"));

        Phone.press(Phone.LSK);
        Phone.press(Phone.LSK);
        Phone.assertUntil("destroyed", () -> Phone.get("GloftKOFI.display") == null, 3000);
    }
}
