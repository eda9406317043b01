/*
 * Plays one quick match by keys in six tests, run in name order, that share a single started game.
 * Each test starts on the screen the previous one left, so a test run alone fails. The helpers
 * read the battle state and the game state from Game fields through Phone. They read each
 * fighter's private int array state by reflection, and FightLossTest reuses them. The tests check
 * the tier boxer and roulette, the loading tip, moves, the computer's actions, round timing and
 * scoring. They then go through the pause menu and hiding, a knockout win with its unlocks, a
 * restart and a quit.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick match to the result card, all by keys: tier boxer and roulette, loading screen, a fight (moves,
 * computer opponent, timer, rounds), the pause menu, a knockout win with its unlocks, restart and quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightJobsTest
{

    /**
     * Battle states used here: 20 is the round intro, 40 the fight, 70 the result card.
     */
    static int b()
    {
        return Phone.i("Game.battleState");
    }

    /**
     * Field.get returns the array itself, so writes into it (as in t3) change the live fighter;
     * any reflection failure becomes an AssertionError.
     */
    static int[] fighter(String name)
    {
        try
        {
            Object actor = Phone.get("Game." + name);
            java.lang.reflect.Field f = actor.getClass().getDeclaredField("state");
            f.setAccessible(true);
            return (int[]) f.get(actor);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The "now" in the message is read once, when the wait begins.
     */
    static void waitB(int state, long ms)
    {
        Phone.assertUntil("battle state " + state + " (now " + b() + ")", () -> b() == state, ms);
    }

    static boolean inMenu(int menu)
    {
        return Phone.i("Game.gameState") == 4 && Phone.i("Game.currentMenu") == menu;
    }

    /** Boots with sound on, opens Quick match past the first-time lesson offer: S7. */
    static void openQuickMatch()
    {
        // DOWN then LSK answers the sound prompt yes; after the title, the three soft keys open
        // quick match and get past the lesson offer into selection (state 7).
        Phone.waitState(4, 20000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.waitState(3, 5000);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("main menu", () -> inMenu(1), 5000);
        Phone.press(Phone.LSK);
        Phone.press(Phone.RSK);
        Phone.press(Phone.LSK);
        Phone.waitState(7, 10000);
        Phone.sleep(300);
    }

    /** Double-taps FIRE next to the opponent, walking in when out of reach, until the fight leaves B40. */
    static void punchUntilDown(long ms)
    {
        // Entry 3 of each state array is compared as a position: with the opponent at 300 and the
        // player at 150, the gap of 150 is over 100, so RIGHT is held to walk in. Closer than
        // that, repeated short FIRE holds make the double taps. The loop stops when the battle
        // leaves 40 or the time runs out.
        long end = System.currentTimeMillis() + ms;
        while (b() == 40 && System.currentTimeMillis() < end)
            if (fighter("playerTwo")[3] - fighter("leftActor")[3] > 100)
                Phone.hold(Phone.RIGHT, 200);
            else
                Phone.hold(Phone.FIRE, 30);
    }

    @Test
    public void t1QuickMatchPicksTierBoxerAndRouletteOpponent() throws Exception
    {
        Phone.start();
        openQuickMatch();
        // Mode 1 opens on tier boxer 9; RIGHT moves to 23 and LEFT back again.
        assertEquals("mode 1, first tier boxer", 9, Phone.i("Game.highlightedBoxerId"));
        Phone.press(Phone.RIGHT);
        assertEquals(23, Phone.i("Game.highlightedBoxerId"));
        Phone.press(Phone.LEFT);
        assertEquals(9, Phone.i("Game.highlightedBoxerId"));
        Phone.press(Phone.FIRE);
        // The opponent is drawn while rouletteTimer counts down, and must come from 4 to 17.
        Phone.assertUntil("roulette ends", () -> Phone.i("Game.rouletteTimer") <= 0, 4000);
        int opponent = Phone.i("Game.highlightedBoxerId");
        assertTrue("opponent from tier 9: " + opponent, opponent >= 4 && opponent <= 17);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("loading", () -> Phone.i("Game.gameState") == 2, 3000);
        assertEquals(9, Phone.i("Game.leftBoxerId"));
        assertEquals(opponent, Phone.i("Game.rightBoxerId"));
    }

    @Test
    public void t2LoadingShowsTipThenWaitsForFire()
    {
        // State 19 is the loading screen with a tip; after a second it is still 19, so it waits
        // for FIRE before the fight (state 6) begins with the intro (20).
        Phone.waitState(19, 20000);
        assertTrue("tip chosen", Phone.i("Game.tipIndex") >= 0 && Phone.get("Game.tipTitle") != null);
        Phone.sleep(1000);
        assertEquals("waits for a key", 19, Phone.i("Game.gameState"));
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 10000);
        waitB(20, 2000);
    }

    @Test
    public void t3FightMovesOpponentTimerAndRounds() throws Exception
    {
        Phone.press(Phone.LSK); // skips the round intro
        waitB(40, 8000);
        // The watcher records entry 1, the current move, of both fighters every 15 ms while the
        // fight runs; concurrent sets let it write while the test thread reads, and the daemon
        // flag keeps it from holding the JVM open.
        Set<Integer> mine = new ConcurrentSkipListSet<>(), his = new ConcurrentSkipListSet<>();
        Thread watch = new Thread(() -> {
            while (b() == 40)
            {
                mine.add(fighter("leftActor")[1]);
                his.add(fighter("playerTwo")[1]);
                Phone.sleep(15);
            }
        });
        watch.setDaemon(true);
        watch.start();
        // Kept to show later that the round timer fell by more than 2000.
        long time = (Long) Phone.get("Game.roundTimer");
        Phone.hold(Phone.RIGHT, 400);
        assertTrue("hold RIGHT walks (move 1) " + mine, mine.contains(1));
        Phone.press(Phone.FIRE);
        for (int n = 0; n < 5 && !mine.contains(3); n++) // again when a punch of the computer cut it off
        {
            Phone.sleep(400);
            Phone.press(Phone.FIRE);
        }
        assertTrue("FIRE jabs (move 3) " + mine, mine.contains(3));
        for (int n = 0; n < 5 && !mine.contains(19); n++) // the same for the double tap
        {
            Phone.sleep(400);
            Phone.hold(Phone.FIRE, 30);
            Phone.hold(Phone.FIRE, 30);
        }
        assertTrue("double tap FIRE: move 19 " + mine, mine.contains(19));
        Phone.sleep(400);
        Phone.hold(Phone.DOWN, 700);
        assertTrue("hold DOWN blocks (move 8) " + mine, mine.contains(8));
        Phone.assertUntil("opponent acts " + his, () -> his.size() > 1, 8000);
        // The computer's move sequence 0 (a jab) next to the player: once it has run to its last step, the rules pause.
        int[] me = fighter("leftActor"), him = fighter("playerTwo"), combo = (int[]) Phone.get("Boxer.comboBuffer");
        // The condition also acts: whenever the computer has no sequence running (combo[0] is -1),
        // it places the player at the opponent's position plus 60 times his entry 19. It then
        // clears steps 1 to 3 and starts sequence 0, e.g. 200 and -1 put the player at 140. It
        // holds once Boxer.cooldown turns positive.
        Phone.assertUntil("pause after a move sequence", () -> {
            if (Phone.i("Boxer.cooldown") > 0)
                return true;
            if (combo[0] == -1)
            {
                me[3] = me[4] = him[3] + 60 * him[19];
                combo[1] = combo[2] = combo[3] = 0;
                combo[0] = 0;
            }
            return false;
        }, 8000);
        assertTrue("round timer runs", (Long) Phone.get("Game.roundTimer") < time - 2000);
        Phone.set("Game.roundTimer", 1500L); // the last second of round 1 instead of a minute
        // currentRound counts from 0, so 1 is the second round; scoring the first gives 10 to one
        // of the two fighters.
        Phone.assertUntil("round 2 intro", () -> b() == 20 && Phone.i("Game.currentRound") == 1, 10000);
        int[][] scores = (int[][]) Phone.get("Game.roundScores");
        assertEquals("10-point must", 10, Math.max(scores[0][0], scores[1][0]));
        Phone.press(Phone.LSK);
        waitB(40, 8000);
    }

    @Test
    public void t4PauseMenuResumesOptionsHelpExitPrompt() throws Exception
    {
        // RSK opens the pause menu (3); the timer read next must not change while paused.
        Phone.press(Phone.RSK);
        Phone.assertUntil("pause menu", () -> inMenu(3), 2000);
        long time = (Long) Phone.get("Game.roundTimer");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.assertUntil("sound/vibration options", () -> inMenu(6), 2000);
        Phone.press(Phone.RSK);
        Phone.assertUntil("back to pause", () -> inMenu(3), 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.waitState(14, 2000);
        Phone.press(Phone.RSK);
        Phone.assertUntil("help back to pause", () -> inMenu(3), 2000);
        Phone.press(Phone.DOWN); // the cursor stays on help: past quit to exit
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        // The entries are counted by DOWN presses from the help entry where the cursor was left;
        // 154 is the exit confirmation text, and RSK cancels it.
        Phone.assertUntil("exit asks first", () -> Phone.i("Game.confirmStep") == 0 && Phone.i("Game.confirmTextId") == 154, 2000);
        Phone.press(Phone.RSK);
        Phone.assertUntil("exit cancelled", () -> Phone.i("Game.confirmStep") == -1, 2000);
        assertTrue("still paused", inMenu(3));
        assertEquals("clock stopped", time, ((Long) Phone.get("Game.roundTimer")).longValue());
        Phone.press(Phone.RSK);
        Phone.waitState(6, 2000);
        assertEquals(40, b());
        // getDeclaredMethod finds only methods declared on the canvas's own class; calling
        // hideNotify directly stands for the screen being hidden, which must pause the fight.
        java.lang.reflect.Method hide = Phone.canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(Phone.canvas);
        Phone.assertUntil("paused when hidden", () -> inMenu(3), 2000);
        java.lang.reflect.Method show = Phone.canvas.getClass().getDeclaredMethod("showNotify");
        show.setAccessible(true);
        show.invoke(Phone.canvas);
        Phone.sleep(800);
        // After showNotify the game stays paused until resume is chosen.
        Phone.press(Phone.LSK); // resume is the first entry
        Phone.waitState(6, 2000);
        assertEquals(40, b());
    }

    @Test
    public void t5KnockoutWinShowsResultCardWithUnlocks() throws Exception
    {
        // Counts the bonus rows with a nonzero column 8 before the fight, to compare after the
        // win.
        List<Integer> vibrations = Phone.recordVibrations();
        short[][] bonus = (short[][]) Phone.get("Game.bonusTable");
        int unlocked = 0;
        for (short[] row : bonus)
            unlocked += row[8] != 0 ? 1 : 0;
        // A knockdown ends B40 without ending the fight: after each run of punches it waits for
        // the fight to resume (40) or the result card (70), and punches again until the card
        // shows.
        while (b() != 70)
        {
            punchUntilDown(40000);
            assertNotEquals("fight ended in time", 40, b());
            Phone.until(() -> b() == 40 || b() == 70, 20000);
        }
        // The opponent's entry 14 is 0, the state FightLossTest also sees on a knocked-down
        // player.
        assertEquals("opponent knocked out", 0, fighter("playerTwo")[14]);
        assertTrue("knockdown vibrates " + vibrations, vibrations.contains(1000));
        assertTrue("win", (Boolean) Phone.call("BattleRenderer", "isPlayerAhead"));
        Phone.assertUntil("the win clip from m12 plays", () -> Phone.i("SoundPlayer.playingIndex") == 3, 5000);
        int now = 0;
        for (short[] row : bonus)
            now += row[8] != 0 ? 1 : 0;
        assertTrue("a win unlocks bonus entries", now > unlocked);
        Phone.sleep(1500);
        // FIRE is pressed while an unlock notice holds a slot, so the keys below reach the card.
        while ((Boolean) Phone.call("Game", "hasActiveSlot"))
            Phone.press(Phone.FIRE); // dismisses the unlock notices
        // '0' opens the restart prompt on the card; RSK closes it and leaves the card (70)
        // showing.
        Phone.press('0');
        assertTrue("restart prompt", (Boolean) Phone.get("Game.restartPromptOpen"));
        Phone.press(Phone.RSK);
        assertFalse((Boolean) Phone.get("Game.restartPromptOpen"));
        assertEquals(70, b());
    }

    @Test
    public void t6ResultCardRestartThenQuitToMenu()
    {
        // '0' then LSK restarts the match from the intro of round 0.
        Phone.press('0');
        Phone.press(Phone.LSK);
        waitB(20, 2000);
        assertEquals("round 1 again", 0, Phone.i("Game.currentRound"));
        Phone.press(Phone.RSK);
        Phone.assertUntil("pause menu", () -> inMenu(3), 2000);
        // Three DOWN presses from resume reach quit; 155 is its confirmation text, and LSK accepts
        // and returns to the main menu.
        for (int i = 0; i < 3; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.LSK);
        Phone.assertUntil("quit asks first", () -> Phone.i("Game.confirmStep") == 0 && Phone.i("Game.confirmTextId") == 155, 2000);
        Phone.press(Phone.LSK);
        Phone.assertUntil("main menu", () -> inMenu(1), 15000);
    }
}
