/**
 * Holds the game for the MIDlet: start() builds the canvas on the first call (its constructor makes
 * itself current, goes full screen and starts the game thread) and shows it again on later calls.
 */
final class GameMain {

    private static Game canvas;

    void start() {
        if (canvas == null) {
            canvas = new Game();
        } else {
            // The display is reattached on the next frame.
            Game.requestRedraw();
        }
    }

    static void pause() {
        SoundPlayer.pause();
    }

    static void release() {
        SoundPlayer.stopClip();
    }

    // Debug output of the sound code; the flag and the two values are not used.
    static void log(boolean flag, String text, int a, int b) {
        System.out.println(text);
    }
}
