import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameAppBase in MicroEmulator without a display (one game per test class: each
 * class runs in its own JVM) and plays it through the canvas as a player would: keys and taps go
 * to the canvas, the game loop handles them in its next frame.
 */
public abstract class GameTest {

    // key codes as the device sends them (GameScreenCanvas.normalizeKey)
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameAppBase app;
    static GameScreenCanvas canvas;

    interface Check {
        boolean ok();
    }

    /** Starts the MIDlet and waits until the canvas runs its loop. */
    static void startGame() {
        Headless.main(new String[] {"--appclassloader", "system", "GameAppBase"});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && ((GameAppBase) MIDletBridge.getCurrentMIDlet()).canvas != null);
        app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        canvas = app.canvas;
        waitFor("the game loop", () -> canvas.gameReady && canvas.frameCounter > 3);
    }

    /** Presses a key and waits until the loop has handled it. */
    static void press(int key) {
        canvas.keyPressed(key);
        waitFor("key " + key + " to be handled", () -> canvas.pendingKey == 0);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Presses the same key n times. */
    static void press(int key, int n) {
        for (int i = 0; i < n; ++i) {
            press(key);
        }
    }

    /** Taps the play area at (x, y). */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        waitFor("the tap to be handled", () -> !canvas.pointerPressed);
        canvas.pointerReleased(x, y);
        frames(2);
    }

    /** Lets n frames of the game loop pass. */
    static void frames(int n) {
        int end = canvas.frameCounter + n;
        waitFor(n + " frames", () -> canvas.frameCounter >= end || canvas.frameCounter < end - n);
    }

    /** Waits up to 20 s for a condition of the running game. */
    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
