import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A fresh game: a quick match lost by standing still. The first knockdown is beaten by mashing FIRE, the
 * second is not; the count runs out, the result card shows the loss and confirm returns to the main menu.
 */
public class FightLossTest
{
    /** Walks up to the opponent and stands there until the player is down and the get-up count starts. */
    static void waitForCount(int countIns)
    {
        for (long end = System.currentTimeMillis() + 60000; FightJobsTest.b() != 61 && System.currentTimeMillis() < end; )
            if (FightJobsTest.b() == 40 && FightJobsTest.fighter("playerTwo")[3] - FightJobsTest.fighter("leftActor")[3] > 100)
                Phone.hold(Phone.RIGHT, 200);
            else
                Phone.sleep(100);
        assertEquals("knocked down", 61, FightJobsTest.b());
        assertEquals(countIns, Phone.i("Game.leftKnockdowns"));
        Phone.sleep(500);
    }

    @Test
    public void knockdownGetUpByFireThenCountedOutLoses() throws Exception
    {
        Phone.start();
        FightJobsTest.openQuickMatch();
        // Tier boxer 9 gets 150 health instead of 1200: each knockdown takes a few hits rather than half a minute.
        ((short[][]) Phone.get("Game.boxerTable"))[9][26] = 150;
        Phone.press(Phone.FIRE);
        Phone.assertUntil("roulette ends", () -> Phone.i("Game.rouletteTimer") <= 0, 4000);
        Phone.press(Phone.FIRE);
        Phone.waitState(19, 20000);
        Phone.press(Phone.FIRE);
        FightJobsTest.waitB(20, 10000);
        Phone.press(Phone.LSK);
        FightJobsTest.waitB(40, 8000);

        waitForCount(1);
        assertEquals(0, FightJobsTest.fighter("leftActor")[14]);
        for (int i = 0; i < 16 && FightJobsTest.b() == 61; i++)
            Phone.hold(Phone.FIRE, 40);
        FightJobsTest.waitB(40, 3000);
        int[] me = FightJobsTest.fighter("leftActor");
        assertEquals("back up with half health", me[10] / 2, me[12]);
        assertTrue(me[14] > 0);

        waitForCount(2);
        FightJobsTest.waitB(64, 25000);
        FightJobsTest.waitB(70, 5000);
        assertFalse("lost", (Boolean) Phone.call("BattleRenderer", "isPlayerAhead"));
        int[][] scores = (int[][]) Phone.get("Game.roundScores");
        assertTrue(scores[0][4] < scores[1][4]);
        CareerJobsTest.pressUntil(Phone.FIRE, () -> FightJobsTest.inMenu(1), "main menu");
    }
}
