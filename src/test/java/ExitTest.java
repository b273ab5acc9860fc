/*
 * Opens the exit confirmation from the menu, declines it, then accepts it and waits until the
 * emulator no longer reports this MIDlet as current and the canvas has cleared its loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J8 exit: the confirmation; no returns to the menu, yes ends the MIDlet (notifyDestroyed). */
public class ExitTest extends TitlePlayer {

    @Test
    public void exitConfirmedEndsTheMidlet() {
        startToMenu(SOFT_RIGHT);
        choose(6);
        assertEquals(14, title.state);
        // The left soft key declines and returns to the menu with the cursor still on Exit, entry
        // 6.
        press(SOFT_LEFT);
        assertEquals(1, title.state);
        assertEquals(6, cursor());

        press(FIRE);
        assertEquals(14, title.state);
        press(SOFT_RIGHT);
        assertEquals(-8, title.state);
        // State -8 waits for one more key; it is sent straight to the canvas, with no wait for the
        // loop, since the MIDlet ends on it.
        canvas.keyPressed(SOFT_RIGHT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
        assertNull("the game loop ends", canvas.thread);
    }
}
