/*
 * Helpers that bring the game to the title's main menu and read or move its cursor, all working on
 * the title screen held in title.
 */
import java.lang.reflect.Field;

/**
 * For the title jobs' tests: the game started and played through the sound prompt to the title's
 * main menu (GameScreen2 state 1).
 */
public abstract class TitlePlayer extends GamePlayer {

    /** Starts the game, answers the sound prompt with the key (left soft: sound on, right soft: off), waits for the main menu. */
    static void startToMenu(int soundKey) {
        startGame();
        waitFor("the sound prompt", () -> title.state == 6);
        press(soundKey);
        waitFor("the main menu", () -> title.state == 1);
    }

    /** The title's cursor: the main menu entry, the help page or the sound choice (GameScreen2.subState). */
    static int cursor() {
        try {
            // subState is read by reflection as a byte; if it cannot be found or read, the test
            // fails with an AssertionError.
            Field f = GameScreen2.class.getDeclaredField("subState");
            f.setAccessible(true);
            return f.getByte(title);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the main menu's cursor right to the entry (0 new game .. 6 exit) and selects it. */
    static void choose(int entry) {
        // Moves only rightwards around the seven entries: from cursor 5 to entry 1 takes (1 - 5 +
        // 7) % 7 = 3 presses, and the added 7 keeps the count from going negative.
        press(RIGHT, (entry - cursor() + 7) % 7);
        press(FIRE);
    }
}
