/*
 * Listens to MicroEmulator's messages before the game starts, chooses More Games, and checks that
 * the first message reports the link the game asked the platform to handle; the game then stays on
 * the menu with the cursor on entry 2.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * J4 more games: the entry hands the game's link to the platform (MIDlet.platformRequest). The
 * emulator is the platform: headless, it reports the link as a message and returns false, and the
 * game stays on its menu.
 */
public class MoreGamesTest extends TitlePlayer {

    @Test
    public void moreGamesRequestsTheLink() {
        Vector messages = new Vector();
        // The listener is added before the game starts so the message from the request is not
        // missed.
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        startToMenu(SOFT_RIGHT);
        choose(2);
        waitFor("the platform's answer", () -> messages.size() > 0);
        assertEquals("MIDlet requests that the device handle the following URL: http://portal.example/go/more",
                messages.elementAt(0));
        // Five frames let the game act on the request's result before the menu is checked.
        frames(5);
        assertEquals(1, title.state);
        assertEquals(2, cursor());
    }
}
