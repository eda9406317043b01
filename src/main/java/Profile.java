import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The career profile and its hub (state 5). Every boxer of the career has a rank, 1 being the
 * champion; the player is boxer 1 and starts near the bottom. The career (ranks, money, titles) is kept in
 * record 1; the unlock tables below go into record 2 with the rest of the game (Game.saveGame).
 */
final class Profile {

    // Per boxer id (a row of boxerTable): [6] rank (0 = not in the career), and for the player [13]
    // money and [15] the title fought for next (a row of rankTable).
    static int[][] stats;
    // Titles in the order they are fought for: [0] the rank of the holder, [5] the title's name in
    // text row 4. Columns 1 to 4 are not used.
    static int[][] rankTable = {
        { 20, 0, 0, 0, 0, 310 },
        { 10, 0, 0, 0, 0, 311 },
        { 1, 0, 0, 0, 0, 312 }
    };
    // Opponents offered for a money fight (mode 2 of the select screen), and the one last taken.
    static int[] opponentIds = new int[0];
    static int opponentIndex;
    static boolean started;
    static int difficulty;
    // 1 once the champion screen has been shown.
    static int bonusShown;
    static String playerName = "";
    // Career wins won by knock-out, and titles won.
    static int knockoutWins;
    static int stars;
    // Tables of bonus conditions and of the menu-8 list that this build has no entries for.
    static short[][] cardTable = new short[0][];
    static short[][] itemInfo = new short[0][];
    // Pictures and sheets kept for the menus; the game drops them with their layers (120 -> 0,
    // 122 -> 2..6, 127 -> 7) and before the promotion screen.
    static Image[] images = new Image[8];
    static Sprite[] loadedSprites;

    // Saved in record 2: arena states (1 = open) of the arena menu, boxers selectable in the
    // exhibition (1 = yes), and the number of career wins.
    static short[] levelStates = new short[6];
    static short[] unlockedCharacters = new short[40];
    static int progress;

    private static int cursor;
    private static long keyLock;
    // Set when script 8 has brought the hub up; from the main menu it loads nothing.
    private static boolean reloaded;

    static void initialize() {
        stats = new int[Game.boxerTable.length][16];
        refresh();
    }

    // Reads the career from record 1; a cleared record starts a new one near the bottom of the
    // ranks with a tenth of the base cost as money.
    static void refresh() {
        int count = stats.length;
        byte[] data = Game.loadRecord(1);
        difficulty = Game.difficultyLevel;
        if (data == null || data.length <= 1) {
            started = false;
            bonusShown = 0;
            knockoutWins = 0;
            stars = 0;
            for (int id = 0; id < count; id++) {
                stats[id][6] = id >= 4 ? count - id : 0;
            }
            // The player starts last but one, above boxer 4, so there is always a lower boxer to
            // win money from.
            stats[1][6] = count - 3;
            if (count > 4) {
                stats[1][6] = count - 4;
                stats[4][6] = count - 3;
            }
            stats[1][13] = Game.baseCost / 10;
            stats[1][15] = 0;
        } else {
            started = data[0] == 1;
            bonusShown = data[1];
            stats[1][15] = data[2];
            stats[1][13] = GameLogic.readInt(data, 3);
            knockoutWins = GameLogic.readInt(data, 7);
            stars = GameLogic.readInt(data, 11);
            for (int id = 0; id < count; id++) {
                stats[id][6] = GameLogic.readShort(data, 15 + 2 * id);
            }
        }
        updateOffers();
    }

    // Writes the career to record 1, in the order refresh reads it.
    static void save() {
        byte[] data = new byte[15 + 2 * stats.length];
        data[0] = (byte)(started ? 1 : 0);
        data[1] = (byte)bonusShown;
        data[2] = (byte)stats[1][15];
        GameLogic.writeInt(data, 3, stats[1][13]);
        GameLogic.writeInt(data, 7, knockoutWins);
        GameLogic.writeInt(data, 11, stars);
        for (int id = 0; id < stats.length; id++) {
            GameLogic.writeShort(data, 15 + 2 * id, (short)stats[id][6]);
        }
        Game.saveRecordBytes(1, data);
    }

    // Clears the unlocks of record 2; loading the defaults opens the first arenas again.
    static void clear() {
        for (int i = 0; i < levelStates.length; i++) {
            levelStates[i] = 0;
        }
        for (int i = 0; i < unlockedCharacters.length; i++) {
            unlockedCharacters[i] = 0;
        }
        progress = 0;
    }

    // Offers the boxers ranked up to three places above the player and two below. The player's own
    // boxers 1 to 3 are always selectable.
    static void updateOffers() {
        unlockedCharacters[1] = 1;
        unlockedCharacters[2] = 1;
        unlockedCharacters[3] = 1;
        int rank = stats[1][6];
        int[] ids = new int[5];
        int count = 0;
        for (int r = rank - 3; r <= rank + 2; r++) {
            int id = boxerOfRank(r);
            if (r != rank && id > 0) {
                ids[count++] = id;
            }
        }
        opponentIds = new int[count];
        System.arraycopy(ids, 0, opponentIds, 0, count);
        if (opponentIndex >= count) {
            opponentIndex = 0;
        }
    }

    // Enters the hub: 20 from the main menu, 80 after a fight. Keys are ignored for that many ms.
    static void enterHub(int wait) {
        started = true;
        keyLock = wait;
        cursor = 0;
        reloaded = false;
        updateOffers();
    }

    // The hub's pictures are loaded again (script 8); the only caller passes -1, which keeps the cursor.
    static void load(int item) {
        reloaded = true;
    }

    // Books a career fight against rightBoxerId in mode selectMode. Totals are never equal: a tie takes a
    // point off the opponent first.
    static void recordMatch(int[][] scores, boolean ko) {
        int opponent = Game.rightBoxerId;
        int mine = stats[1][6];
        int theirs = stats[opponent][6];
        boolean won = scores[0][4] >= scores[1][4];
        if (Game.selectMode == 2) {
            // The fee (matchFee) is paid to fight a boxer ranked as high or higher, and won from a
            // lower one.
            if (mine >= theirs) {
                stats[1][13] -= Game.matchFee;
            } else if (won) {
                stats[1][13] += Game.matchFee;
            }
        } else if (Game.selectMode == 3 && won) {
            // A title pays the base cost over the holder's rank and opens the next arena.
            stats[1][13] += Game.baseCost / theirs;
            stars++;
            if (stats[1][15] + 2 < levelStates.length) {
                levelStates[stats[1][15] + 2] = 1;
            }
            if (stats[1][15] < rankTable.length - 1) {
                stats[1][15]++;
            }
        }
        // The winner leaves with the better of the two ranks.
        if (won ? theirs < mine : mine < theirs) {
            stats[1][6] = theirs;
            stats[opponent][6] = mine;
        }
        if (won) {
            progress++;
            if (ko) {
                knockoutWins++;
            }
            if (opponent < unlockedCharacters.length) {
                unlockedCharacters[opponent] = 1;
            }
        }
        updateOffers();
        save();
    }

    // The hub: a list of the fights open to the player. Up and down move, select opens the select
    // screen in that mode, back saves and returns to the main menu.
    static void update(long ms) {
        if (keyLock > 0) {
            keyLock -= ms;
            return;
        }
        int[] modes = openModes();
        if (cursor >= modes.length) {
            cursor = 0;
        }
        if (GameLogic.isJustPressed(0x404)) {
            if (--cursor < 0) {
                cursor = modes.length - 1;
            }
        } else if (GameLogic.isJustPressed(0x900)) {
            if (++cursor >= modes.length) {
                cursor = 0;
            }
        } else if (GameLogic.isJustPressed(0x10000)) {
            save();
            // After script 8 the menu is loaded again (script 7); entered from the main menu, whose
            // graphics script 7 would free, the hub returns to it as the bonus list does.
            if (reloaded) {
                Game.loadScene(7, true);
            } else {
                Game.enterState(4);
                Game.setScreen(1, 0);
            }
        } else if ((GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) && modes.length > 0) {
            int opponent;
            if (modes[cursor] == 2) {
                opponent = opponentIds[opponentIndex];
                Game.opponentCursor = opponentIndex;
            } else if (modes[cursor] == 3) {
                opponent = boxerOfRank(titleRank());
            } else {
                opponent = boxerOfRank(2);
            }
            Game.fightType = 1;
            Game.selectedLevel = 1 + Game.nextRandom() % 3;
            Game.openSelectScreen(1, opponent, 1, modes[cursor]);
        }
        updateActor(1, ms);
    }

    static void paint() {
        Graphics g = Game.screenGraphics;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Game.spriteSheets[97].drawFrame(g, 30, 0, 0, 0);
        drawActor(g, 1, 114, -18, 150, 170, 1);
        Game.fontSprites[1].setPalette(0);
        Game.drawLayout(g, Game.fontSprites, null, 1, 17, 1, 120, 13, 17);
        Game.setTextArg(0, stats[1][13]);
        Game.drawLayout(g, Game.fontSprites, null, 1, 63, 0, 6, 60, 20);
        Game.drawLayout(g, Game.fontSprites, null, 1, 74, 0, 6, 85, 20);
        Game.fontSprites[1].drawString(g, stats[1][6] + "", 80, 85, 20);
        int[] modes = openModes();
        for (int i = 0; i < modes.length; i++) {
            int text = 64;
            if (modes[i] == 3) {
                text = rankTable[stats[1][15]][5];
            } else if (modes[i] == 4) {
                text = 313;
            }
            Game.fontSprites[1].setPalette(i == cursor ? 1 : 0);
            Game.drawLayout(g, Game.fontSprites, null, 4, text, 1, 6, 150 + 30 * i, 20);
        }
        Game.fontSprites[1].setPalette(0);
        Game.drawPanel(1, 1, 1, 40);
    }

    // Mode 2 while there are opponents; mode 3, the next title, for the boxer ranked right below
    // its holder; mode 4, the title defence, for the champion.
    private static int[] openModes() {
        int[] modes = new int[3];
        int count = 0;
        if (opponentIds.length > 0) {
            modes[count++] = 2;
        }
        if (boxerOfRank(titleRank()) > 1 && stats[1][6] == titleRank() + 1) {
            modes[count++] = 3;
        }
        if (stats[1][6] == 1 && boxerOfRank(2) > 0) {
            modes[count++] = 4;
        }
        int[] open = new int[count];
        System.arraycopy(modes, 0, open, 0, count);
        return open;
    }

    // The holder's rank of the next title, at most the lowest rank of the other boxers.
    private static int titleRank() {
        int rank = rankTable[stats[1][15]][0];
        if (rank > stats.length - 4) {
            rank = stats.length - 4;
        }
        return rank;
    }

    private static int boxerOfRank(int rank) {
        if (rank <= 0) {
            return -1;
        }
        for (int id = 1; id < stats.length; id++) {
            if (stats[id][6] == rank) {
                return id;
            }
        }
        return -1;
    }

    // Extra get-up chance of a boxer, in steps of 5 %, by its health class.
    static int getTierBonus(int tier) {
        return tier > 3 ? 3 : tier;
    }

    // Health class: one per 500 points.
    static int getHealthTier(int health) {
        return health / 500;
    }

    // The boxer shown on the main menu and in the hub is actor 1.
    static void resetActor(int id, int anim) {
        if (Game.actors[id] != null) {
            Game.actors[id].setAnim(anim);
        }
    }

    static void updateActor(int id, long ms) {
        if (Game.actors[id] != null) {
            Game.actors[id].update(ms);
        }
    }

    // Draws actor id inside the box (x, y, w, h); flip 1 mirrors it.
    static void drawActor(Graphics g, int id, int x, int y, int w, int h, int flip) {
        if (Game.actors[id] == null) {
            return;
        }
        Game.actors[id].flip = flip;
        g.setClip(x, y, w, h);
        Game.actors[id].paint(g);
        g.setClip(0, 0, 240, 320);
    }

    // The text engine draws UTF-8 bytes (it decodes the 2-byte sequences).
    static byte[] encodeName(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }
}
