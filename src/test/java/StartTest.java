/*
 * Runs the title from launch to the main menu with sound declined. Along the way it checks the
 * title's state values, the images each stage loads and frees, and the ring of menu entries.
 * Thirty idle frames at the prompt show that it waits for a key rather than moving on by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** J1 start: black flash, logo, the sound prompt, the intro, the main menu with its entries. */
public class StartTest extends TitlePlayer {

    @Test
    public void startReachesTheMainMenu() {
        startGame();
        title = canvas.titleScreen;
        assertSame(title, GameScreenCanvas.currentScreen);
        waitFor("the logo", () -> title.state == -6);
        assertNotNull(GameCanvas.effectImages[11]);
        waitFor("the sound prompt", () -> title.state == 6);
        assertNotNull(GameCanvas.effectImages[12]);
        frames(30);
        assertEquals("the prompt waits for the player", 6, title.state);

        // SOFT_RIGHT declines sound and moves at once to state -7, ahead of the fade in (13) and
        // the menu (1).
        press(SOFT_RIGHT);
        assertEquals(-7, title.state);
        assertFalse(GameCanvas.soundEnabled);
        waitFor("the fade in", () -> title.state == 13);
        waitFor("the main menu", () -> title.state == 1);
        assertNull("the intro's pictures are dropped", GameCanvas.effectImages[1]);
        assertNull(title.pixels);
        assertNotNull("the menu's background", GameCanvas.itemImages[0]);

        // seven entries in a ring: right steps on, left steps back past the first to exit
        assertEquals(0, cursor());
        press(RIGHT);
        assertEquals(1, cursor());
        // From entry 1, two LEFT presses pass entry 0 and wrap to 6, exit; one RIGHT then wraps
        // from 6 back to 0.
        press(LEFT, 2);
        assertEquals(6, cursor());
        press(RIGHT);
        assertEquals(0, cursor());
        assertEquals(1, title.state);
    }
}
