/*
 * Stand-in for the in-game promotion module (an ad service that presents the maker's other products;
 * not part of this game, not rebuilt). It keeps only what the game calls, so that the main menu's
 * entry (state 16) works: the screen opens with the entry's title and three blank rows, up and down
 * move between them, back (the right soft key) returns to the menu. It opens no outside address, so
 * exitRequest stays null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Promo {

    // The module is ready: the main menu shows its entry, and the career's champion path opens it.
    static boolean finished;
    // An address to open when the game exits.
    static String exitRequest;
    // A download in progress, drawn by the game as a bar over a black screen.
    static boolean showOverlay;
    static int progress;
    static int progressMax;

    private static String title;
    private static int cursor;

    static void init(MIDlet midlet) {
        finished = true;
    }

    static void start(String text, int page) {
        title = text;
        cursor = page;
    }

    // Key codes from the game: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back, 11 '#', 0 none.
    // Returns true when the screen is left.
    static boolean handleKey(int key) {
        switch (key) {
        case 21:
            cursor = (cursor + 2) % 3;
            break;
        case 32:
            cursor = (cursor + 1) % 3;
            break;
        case 26:
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        if (title != null) {
            g.drawString(title, 120, 20, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < 3; i++) {
            if (i == cursor) {
                g.fillRect(20, 80 + 40 * i, 200, 30);
            } else {
                g.drawRect(20, 80 + 40 * i, 200, 30);
            }
        }
    }

    static void drawProgress(Graphics g, int x, int y, int value, int max) {
        g.setColor(0xFFFFFF);
        g.drawRect(x - 50, y, 100, 6);
        if (max > 0) {
            g.fillRect(x - 50, y, 100 * value / max, 6);
        }
    }
}
