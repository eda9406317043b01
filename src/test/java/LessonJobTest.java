import static org.junit.Assert.*;

import org.junit.Test;

/** D5: the tutorial offered before the first quick match; a lesson failed, retried, done, then the rest skipped. */
public class LessonJobTest
{
    private static int b()
    {
        return Phone.i("Game.battleState");
    }

    /** Presses LSK (pages the coach's message) until battle state want shows. */
    private static void lskUntil(int want)
    {
        for (int n = 0; n < 8 && b() != want; n++)
            Phone.press(Phone.LSK);
        assertEquals("lesson " + Phone.i("Game.lessonStep"), want, b());
    }

    @Test
    public void offeredTutorialFailsRetriesPassesAndSkips() throws Exception
    {
        Phone.start();
        Phone.waitState(4, 20000);
        Phone.press(Phone.LSK);                       // sound prompt: no
        Phone.waitState(3, 5000);
        Phone.press(Phone.FIRE);                      // title
        Phone.assertUntil("main menu", () -> Phone.i("Game.currentMenu") == 1, 5000);
        Phone.press(Phone.LSK);                       // quick match: the tutorial offer (text 156)
        assertEquals(0, Phone.i("Game.confirmStep"));
        assertEquals(false, Phone.get("Game.soundOn"));
        Phone.press(Phone.LSK);                       // yes: lesson fight of type 7
        assertEquals(7, Phone.i("Game.fightType"));
        Phone.waitState(19, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 10000);
        Phone.assertUntil("coach", () -> b() == 110, 3000);
        assertEquals(0, Phone.i("Game.lessonStep"));
        lskUntil(111);                                // task shown: throw a jab
        Phone.sleep(500);
        Phone.press(Phone.DOWN);                      // a block instead
        Phone.assertUntil("task failed", () -> b() == 113, 3000);
        lskUntil(111);                                // failure message, then the same lesson again
        assertEquals(0, Phone.i("Game.lessonStep"));
        Phone.sleep(500);
        Phone.press(Phone.FIRE);                      // the jab
        Phone.assertUntil("task done", () -> b() == 112, 3000);
        lskUntil(110);
        assertEquals(1, Phone.i("Game.lessonStep"));
        lskUntil(111);
        Phone.press(Phone.LSK);                       // skip lesson 1
        Phone.assertUntil("lesson 2", () -> Phone.i("Game.lessonStep") == 2, 2000);
        lskUntil(111);
        Phone.press(Phone.LSK);                       // skip the last lesson: back to the main menu
        Phone.assertUntil("main menu", () -> Phone.i("Game.gameState") == 4 && Phone.i("Game.currentMenu") == 1,
            15000);
    }
}
