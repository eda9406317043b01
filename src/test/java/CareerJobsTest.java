import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Exhibition, custom boxer, career and the champion screen, in one game played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerJobsTest
{
    /**
     * Reads a field of Game by its bare name, as in s("gameState").
     */
    private static int s(String field)
    {
        return Phone.i("Game." + field);
    }

    private static int[][] stats()
    {
        return (int[][]) Phone.get("Profile.stats");
    }

    /**
     * Presses the key at most 40 times, stopping once done holds, so repeats cover screens that
     * ignore keys for a while, such as the hub's key lock after it is entered. On failure the
     * message shows gameState and battleState.
     */
    static void pressUntil(int key, BooleanSupplier done, String what)
    {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
            Phone.press(key);
        assertTrue(what + " (state " + s("gameState") + " B" + s("battleState") + ")", done.getAsBoolean());
    }

    /** Moves the menu cursor down to the entry with this action. */
    private static void menuTo(int item)
    {
        // Presses down until the action of the current menu's cursor entry equals item; the menu
        // must contain that action within 40 steps.
        pressUntil(Phone.DOWN, () -> ((short[][]) Phone.get("Game.actionTable"))[s("currentMenu")][s("menuCursor")] == item,
            "menu item " + item);
    }

    private static void mainMenu()
    {
        Phone.assertUntil("main menu", () -> s("gameState") == 4 && s("currentMenu") == 1, 20000);
    }

    /** The main menu is drawn and answers: its cursor moves, help opens and closes again. */
    private static void menuAnswers()
    {
        mainMenu();
        menuTo(7);
        Phone.press(Phone.FIRE);
        Phone.waitState(14, 3000);
        Phone.press(Phone.RSK);
        mainMenu();
    }

    /** Press to start, win by the debug menu's auto-win flag, confirm the result card until it is left. */
    private static void fightAndWin()
    {
        // The fight is won through the autoWin flag, which is cleared again once the result card
        // (battleState 70) appears so that later fights are not won by it.
        Phone.waitState(19, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 20000);
        Phone.set("Game.autoWin", true);
        Phone.assertUntil("result card", () -> s("battleState") == 70, 20000);
        Phone.set("Game.autoWin", false);
        // Stops on leaving state 6 or on battleState 122, the champion screen that d_champion
        // expects.
        pressUntil(Phone.FIRE, () -> s("gameState") != 6 || s("battleState") == 122, "result confirmed");
    }

    /** The career hub, entered first through the difficulty menu, is left at once to the main menu. */
    @Test
    public void a0_hubLeft() throws Exception
    {
        Phone.start();
        Phone.waitState(4, 20000);
        Phone.press(Phone.LSK); // sound prompt
        Phone.waitState(3, 10000);
        Phone.press(Phone.FIRE);
        mainMenu();
        menuTo(17);
        Phone.press(Phone.FIRE);
        // Left soft key repeats until the difficulty step is passed and the hub (state 5) is up.
        pressUntil(Phone.LSK, () -> s("gameState") == 5, "career hub");
        pressUntil(Phone.RSK, () -> s("gameState") != 5, "hub left");
        // Leaving the hub with back calls Profile.save; byte 0 of record 1 is the started flag,
        // set to 1 by enterHub.
        assertEquals("career saved", 1, ((byte[]) Phone.call("Game", "loadRecord", 1))[0]);
        menuAnswers();
    }

    @Test
    public void a_exhibition() throws Exception
    {
        menuTo(51);
        Phone.press(Phone.FIRE); // first time: the lesson offer; no, then OK
        pressUntil(Phone.RSK, () -> s("confirmStep") == 1, "offer declined");
        pressUntil(Phone.LSK, () -> s("currentMenu") == 4, "difficulty menu");
        menuTo(25);
        Phone.press(Phone.LSK);
        Phone.assertUntil("arena menu", () -> s("currentMenu") == 2, 5000);
        assertEquals("hard", 2, s("difficultyLevel"));
        // Only the arenas opened in levelStates can be entered; the game stays in state 4.
        menuTo(13); // the third arena is locked: refused
        Phone.press(Phone.LSK);
        Phone.sleep(500);
        assertEquals("locked arena refused", 4, s("gameState"));
        menuTo(11);
        Phone.press(Phone.LSK);
        Phone.waitState(7, 10000);
        assertEquals("exhibition select", 0, s("selectMode"));
        Phone.sleep(500);
        pressUntil(Phone.LSK, () -> s("pickingSide") == 1, "boxer picked");
        pressUntil(Phone.RSK, () -> s("pickingSide") == 0, "back a step");
        Phone.press(Phone.LEFT); // boxer 2
        pressUntil(Phone.LSK, () -> s("pickingSide") == 1, "boxer picked again");
        // The opponent cursor moves among unlocked boxers only, and boxer 1 is one of them.
        pressUntil(Phone.RIGHT, () -> s("highlightedBoxerId") == 1, "opponent among the unlocked");
        pressUntil(Phone.LSK, () -> s("gameState") != 7, "opponent picked");
        assertEquals(2, s("leftBoxerId"));
        assertEquals(1, s("rightBoxerId"));
        assertEquals(1, s("selectedLevel"));
        fightAndWin();
        assertEquals("type-0 fight", 0, s("fightType"));
        mainMenu();
    }

    @Test
    public void b_customBoxer() throws Exception
    {
        menuTo(51);
        Phone.press(Phone.FIRE);
        pressUntil(Phone.LSK, () -> s("currentMenu") == 2, "arena menu");
        menuTo(11);
        Phone.press(Phone.LSK);
        Phone.waitState(7, 10000);
        Phone.sleep(500);
        assertEquals(3, s("highlightedBoxerId"));
        // Row 0 of the grid marks won variants; with only variant 3 won, one press right must skip
        // locked variants 1 and 2 and land on 3.
        boolean[] heads = ((boolean[][]) Phone.get("Board.unlockedGrid"))[0];
        heads[3] = true; // a won variant; variants 1 and 2 are still locked
        short[][] table = (short[][]) Phone.get("Game.boxerTable");
        table[3][3] = 0;
        // 48 is the key code of the 0 key.
        pressUntil(48, () -> s("gameState") == 12, "custom boxer screen");
        Phone.press(Phone.RIGHT);
        Phone.assertUntil("locked variants skipped", () -> table[3][3] == 3, 2000);
        pressUntil(Phone.RSK, () -> s("gameState") == 7, "back to select");
        pressUntil(Phone.RSK, () -> s("gameState") != 7, "first step back to the menu");
        mainMenu();
        menuTo(5);
        Phone.press(Phone.FIRE);
        menuTo(48);
        Phone.press(Phone.FIRE);
        Phone.assertUntil("reload prompt", () -> s("confirmStep") == 0, 3000);
        // The count is read before it is zeroed, so the check afterwards shows the reload restored
        // it from record 2.
        int wins = s("winCount"); // the exhibition win, saved with the next difficulty choice
        table[3][3] = 0; // only in memory: the reload reads record 2 again
        heads[3] = false;
        Phone.set("Game.winCount", 0);
        pressUntil(Phone.LSK, () -> s("confirmStep") < 0, "tables reloaded");
        assertEquals(3, ((short[][]) Phone.get("Game.boxerTable"))[3][3]);
        assertTrue(heads[3]);
        assertEquals(1, wins);
        assertEquals(wins, s("winCount"));
        pressUntil(Phone.RSK, () -> s("currentMenu") == 1, "options left");
    }

    @Test
    public void c_career() throws Exception
    {
        menuTo(17);
        Phone.press(Phone.FIRE);
        pressUntil(Phone.LSK, () -> s("gameState") == 5, "career hub");
        int[][] st = stats();
        int rank = st[1][6];
        pressUntil(Phone.LSK, () -> s("gameState") == 7, "money fight select");
        assertEquals(2, s("selectMode"));
        Phone.sleep(500);
        pressUntil(48, () -> s("comparePage") == 1, "stat comparison");
        pressUntil(48, () -> s("comparePage") == 0, "comparison closed");
        int money = st[1][13];
        // With no money the fee cannot be paid, so booking shows the notice and stays on the
        // select screen.
        st[1][13] = 0;
        pressUntil(Phone.LSK, () -> Phone.get("Game.feeDialogOpen").equals(true), "fee dialog");
        int fee = s("matchFee");
        assertTrue(fee > 0);
        pressUntil(Phone.LSK, () -> Phone.get("Game.notEnoughMoneyShown").equals(true), "not enough money");
        assertEquals(7, s("gameState"));
        pressUntil(Phone.FIRE, () -> Phone.get("Game.notEnoughMoneyShown").equals(false), "notice closed");
        // Money is restored before the real booking so that the fee can be checked against it.
        st[1][13] = money;
        int opponent = s("highlightedBoxerId");
        int theirs = st[opponent][6];
        // A higher-ranked opponent has a smaller rank number, so recordMatch takes the fee and a
        // win swaps the ranks.
        assertTrue(theirs < rank);
        pressUntil(Phone.LSK, () -> s("gameState") != 7, "fight booked");
        fightAndWin();
        Phone.waitState(5, 20000);
        assertEquals("fee paid", money - fee, st[1][13]);
        assertEquals("ranks swapped", theirs, st[1][6]);
        assertEquals(rank, st[opponent][6]);
    }

    @Test
    public void d_champion() throws Exception
    {
        int[][] st = stats();
        int champ = 0;
        for (int id = 1; id < st.length; id++)
            if (st[id][6] == 1)
                champ = id;
        int second = 0;
        for (int id = 1; id < st.length; id++)
            if (st[id][6] == 2)
                second = id;
        // The player takes rank 2 and the former second takes the player's old rank, keeping every
        // rank held once; 200000 leaves enough to pay the fee.
        st[second][6] = st[1][6];
        st[1][6] = 2;
        st[1][13] = 200000;
        // Leaving saves the edited ranks to record 1 before the hub is entered again.
        pressUntil(Phone.RSK, () -> s("gameState") != 5, "hub left");
        mainMenu();
        menuTo(17);
        Phone.press(Phone.FIRE);
        Phone.waitState(5, 10000);
        pressUntil(Phone.LSK, () -> s("gameState") == 7, "select");
        Phone.sleep(500);
        final int c = champ;
        // Offers span three ranks above the player's, so from rank 2 the champion at rank 1 is
        // among them.
        pressUntil(Phone.RIGHT, () -> s("highlightedBoxerId") == c, "champion offered");
        Phone.press(Phone.LSK);
        pressUntil(Phone.LSK, () -> s("gameState") != 7, "title fight");
        fightAndWin();
        // Beating the rank-1 boxer swaps the ranks and brings up the champion screen, which sets
        // bonusShown to 1.
        assertEquals("champion screen", 122, s("battleState"));
        assertEquals(1, st[1][6]);
        assertEquals(1, Phone.i("Profile.bonusShown"));
        Phone.press(Phone.FIRE);
        Phone.waitState(16, 20000);
    }

    /**
     * Column 4 of each score row is the total; recordMatch counts the player as winner when row
     * 0's total is at least row 1's, so 40 against 30 wins.
     */
    private static void book(int mode, int opponent, boolean won)
    {
        Phone.set("Game.selectMode", mode);
        Phone.set("Game.rightBoxerId", opponent);
        int[][] scores = won ? new int[][] { { 0, 0, 0, 0, 40 }, { 0, 0, 0, 0, 30 } }
            : new int[][] { { 0, 0, 0, 0, 30 }, { 0, 0, 0, 0, 40 } };
        Phone.call("Profile", "recordMatch", scores, false);
    }

    /** Profile.recordMatch: money fights, rank changes and title fights. */
    @Test
    public void e_recordMatchRules()
    {
        int[][] st = stats();
        st[1][6] = 10;
        st[4][6] = 12;
        st[5][6] = 8;
        st[1][13] = 5000;
        st[1][15] = 0;
        Phone.set("Game.matchFee", 1000);
        // mine 10 is not at least theirs 12, so no fee is taken, and the win adds 1000: 5000 +
        // 1000 = 6000; the player already holds the better rank, so ranks stay.
        book(2, 4, true); // a lower-ranked boxer beaten: the fee is won, ranks stay
        assertEquals(6000, st[1][13]);
        assertEquals(10, st[1][6]);
        // mine 10 is at least theirs 8, so 1000 is paid back down to 5000; a loss to a better rank
        // swaps nothing.
        book(2, 5, false); // a higher-ranked boxer: the fee is paid, even when lost
        assertEquals(5000, st[1][13]);
        assertEquals(10, st[1][6]);
        // Neither fee rule applies; the loser held the better rank 10, so the ranks swap: the
        // player gets 12, boxer 4 gets 10.
        book(2, 4, false); // lost to a lower-ranked boxer: the ranks swap, no money
        assertEquals(5000, st[1][13]);
        assertEquals(12, st[1][6]);
        assertEquals(10, st[4][6]);
        st[1][6] = 9;
        int stars = Phone.i("Profile.stars");
        // The expected pay takes base cost as 100000, divided by the holder's rank 8; title 0
        // opens arena 0 + 2 and moves on to title 1, and rank 8 beats 9, so the ranks swap.
        book(3, 5, true); // title won: base cost over the holder's rank, next title, next arena
        assertEquals(5000 + 100000 / 8, st[1][13]);
        assertEquals(8, st[1][6]);
        assertEquals(9, st[5][6]);
        assertEquals(1, st[1][15]);
        assertEquals(stars + 1, Phone.i("Profile.stars"));
        assertEquals(1, ((short[]) Phone.get("Profile.levelStates"))[2]);
        st[1][13] = 7;
        // recordMatch saved the career, so refresh overwrites the 7 with the saved money.
        Phone.call("Profile", "refresh"); // all of it read back from record 1
        assertEquals(5000 + 100000 / 8, st[1][13]);
        assertEquals(1, st[1][15]);
        assertEquals(9, st[5][6]);
    }
}
