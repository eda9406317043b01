import javax.microedition.lcdui.Graphics;

/**
 * The custom boxer screen (state 12, opened with '0' on boxers 2 and 3 of the select screen) and its
 * flag grids. Row r of a grid is the look part kept in template column 3 + r (head, hair, eyes, body,
 * legs), column v a variant of it; unlockedGrid holds the variants that may be chosen. All eight
 * grids are saved in record 2, one byte per flag.
 */
final class Board {

    // Variants per part, as applyTemplate wraps them.
    private static final int[] variantCounts = { 4, 4, 3, 2, 2 };

    static boolean[][] unlockedGrid = new boolean[5][4];
    static boolean[][] clearedGrid = new boolean[5][4];
    static boolean[][] visitedGrid = new boolean[5][4];
    static boolean[][] perfectGrid = new boolean[5][4];
    static boolean[][] bonusGrid = new boolean[5][4];
    static boolean[][] hiddenGrid = new boolean[5][4];
    static boolean[][] rewardGrid = new boolean[5][4];
    static boolean[][] completedGrid = new boolean[5][4];

    private static int boxer;
    private static int slot;
    private static int part;

    static void init() {
        part = 0;
    }

    // Every flag off, except the first variant of each part.
    static void resetDefaults() {
        for (int row = 0; row < unlockedGrid.length; row++) {
            for (int col = 0; col < unlockedGrid[0].length; col++) {
                unlockedGrid[row][col] = col == 0;
                clearedGrid[row][col] = false;
                visitedGrid[row][col] = false;
                perfectGrid[row][col] = false;
                bonusGrid[row][col] = false;
                hiddenGrid[row][col] = false;
                rewardGrid[row][col] = false;
                completedGrid[row][col] = false;
            }
        }
    }

    // Opens the screen for boxer id, whose picture is the sheet spriteSheets[sheet] drawn by actors[sheet - 1].
    static void show(int id, int sheet) {
        init();
        boxer = id;
        slot = sheet;
        Game.enterState(12, 0);
    }

    // Up and down choose the part, left and right its variant among the unlocked ones; back or
    // select saves and returns to the select screen.
    static void update() {
        if (GameLogic.isJustPressed(0x404)) {
            if (--part < 0) {
                part = variantCounts.length - 1;
            }
        } else if (GameLogic.isJustPressed(0x900)) {
            if (++part >= variantCounts.length) {
                part = 0;
            }
        } else if (GameLogic.isJustPressed(0x1010)) {
            step(-1);
        } else if (GameLogic.isJustPressed(0x2040)) {
            step(1);
        } else if (GameLogic.isJustPressed(0x10000) || GameLogic.isJustPressed(0x8000) || GameLogic.isJustPressed(0x4020)) {
            Game.saveGame();
            Game.enterState(7, 0);
        }
        Game.actors[slot - 1].update(Game.frameDelta);
    }

    private static void step(int dir) {
        int count = variantCounts[part];
        int variant = Game.boxerTable[boxer][3 + part] % count;
        for (int i = 0; i < count; i++) {
            variant = (variant + dir + count) % count;
            if (unlockedGrid[part][variant]) {
                break;
            }
        }
        Game.boxerTable[boxer][3 + part] = (short)variant;
        Game.applyTemplate(Game.spriteSheets[slot], boxer, false, 0);
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        Game.drawBackBuffer(g);
        Game.spriteSheets[97].drawFrame(g, 29, 0, 0, 0);
        Game.actors[slot - 1].paint(g);
        for (int row = 0; row < variantCounts.length; row++) {
            Game.fontSprites[0].setPalette(row == part ? 1 : 0);
            Game.fontSprites[0].drawString(g, (Game.boxerTable[boxer][3 + row] % variantCounts[row] + 1) + "/" + variantCounts[row], 150, 80 + 24 * row, 20);
        }
        Game.fontSprites[0].setPalette(0);
        Game.drawPanel(1, 1, 1, 40);
    }
}
