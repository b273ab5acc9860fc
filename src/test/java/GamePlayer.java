/*
 * Drives the game as a player would: keys and taps go to the canvas, and each helper waits until
 * the game loop has handled them before it returns. Every wait polls a condition every 10 ms for
 * up to 20 seconds and fails the test naming what it waited for, so a stuck game ends in a message
 * rather than a hang. Tests first call startGame or newGame, which fill the shared static fields
 * every helper reads.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real GameAppBase in MicroEmulator without a display (one game per test class: each
 * class runs in its own JVM) and plays it through the canvas as a player would: keys and taps go
 * to the canvas, the game loop handles them in its next frame.
 */
public abstract class GamePlayer {

    // key codes as the device sends them (GameScreenCanvas.normalizeKey)
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * These statics hold the one running game for all tests of a class and are null until
     * startGame runs.
     */
    static GameAppBase app;
    static GameScreenCanvas canvas;
    static GameScreen2 title;
    static GameScreen field;
    static BattleScreen battle;

    /**
     * A condition polled by waitFor; tests pass lambdas or method references.
     */
    interface Check {
        boolean ok();
    }

    /**
     * Starts the MIDlet (in-memory record store) on the screen of the README's start command, a
     * resizable 360x360 device, and waits until the canvas runs its loop.
     */
    static void startGame() {
        // Runs MicroEmulator headless with GameAppBase loaded by the system class loader, so the
        // test's reads of statics such as GameCanvas.units see the game's own state.
        Headless.main(new String[] {"--resizableDevice", "360", "360", "--appclassloader", "system", "GameAppBase"});
        // The MIDlet can exist before its canvas is set, so both must be non-null.
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
                && ((GameAppBase) MIDletBridge.getCurrentMIDlet()).canvas != null);
        app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        canvas = app.canvas;
        // frameCounter above 3 means several frames have already run, not just that the loop is
        // ready.
        waitFor("the game loop", () -> canvas.gameReady && canvas.frameCounter > 3);
        title = canvas.titleScreen;
        field = canvas.missionManager;
        battle = canvas.battleScreen;
    }

    /** Title (sound off), New Game; the intro's first page is on screen. */
    static void newGame() {
        startGame();
        // The right soft key answers the sound prompt with sound off; Fire on the main menu's
        // first entry starts New Game.
        waitFor("the sound prompt", () -> title.state == 6);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> title.state == 1);
        press(FIRE);
        waitFor("the intro's words", () -> GameScreenCanvas.currentScreen == field && field.state == 5);
    }

    static Hero leader() {
        return GameCanvas.units[GameCanvas.selectedUnit];
    }

    /** True while the leader stands on the field with no event running. */
    static boolean onField() {
        return GameScreenCanvas.currentScreen == field && field.state == 0 && field.pendingAction == -1;
    }

    /** One press is one tile (or a turn towards an NPC in the way). */
    static void step(int key, int tiles) {
        for (int i = 0; i < tiles; ++i) {
            press(key);
            // A step is done when the leader sits on the 16-pixel tile grid and is not moving; two
            // more frames pass before the next press.
            waitFor("the step", () -> leader().x % 16 == 0 && leader().y % 16 == 0 && leader().motion == 0);
            frames(2);
        }
    }

    /** New game, the elder, then the gatekeeper, who sends the party to the forest. */
    static void newGameToTheForest() {
        newGame();
        talkThrough();
        // the elder (10, 8), the gatekeeper (27, 11)
        step(RIGHT, 5);
        step(UP, 3);
        press(FIRE);
        talkThrough();
        step(DOWN, 2);
        step(RIGHT, 16);
        press(FIRE);
        talkThrough();
        waitFor("the forest", () -> onField() && GameScreen.gameState.currentMap.mapId == 1);
    }

    /** Answers each page (states 5, 55, 56) until the leader is free again or another screen takes over. */
    static void talkThrough() {
        // At most 400 rounds of two frames; it returns early when a screen other than the field or
        // the loading screen is current, or when the leader is free after the first five rounds,
        // which gives a new page time to appear.
        for (int i = 0; i < 400; ++i) {
            frames(2);
            if (GameScreenCanvas.currentScreen != field && GameScreenCanvas.currentScreen != canvas.loadScreen) {
                return;
            }
            if (field.state == 5 || field.state == 55 || field.state == 56) {
                press(FIRE);
            } else if (onField() && i > 5) {
                return;
            }
        }
    }

    /** Presses a key and waits until the loop has handled it. */
    static void press(int key) {
        canvas.keyPressed(key);
        // The loop clears pendingKey once it has handled the key, and the release is sent only
        // after that.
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
        // Likewise the loop clears pointerPressed once it has handled the tap.
        waitFor("the tap to be handled", () -> !canvas.pointerPressed);
        canvas.pointerReleased(x, y);
        frames(2);
    }

    /** Lets n frames of the game loop pass. */
    static void frames(int n) {
        int end = canvas.frameCounter + n;
        // Also ends if frameCounter drops below where it started: with a start of 10 and n 2, end
        // is 12, and a counter that resets to 5 is below 10, so the wait does not run the full 20
        // s.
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
