/*
 * Opens Help from the menu, checks that tableShorts[14] gives 2 topics, each with a non-empty text
 * page, and pages through them with wrapping: two rights from topic 0 return to 0, and a left from
 * 0 goes to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6 help: one page per topic (tableShorts[14]) laid out from the help table, paged left and right. */
public class HelpTest extends TitlePlayer {

    @Test
    public void helpPagesTurn() {
        startToMenu(SOFT_RIGHT);
        choose(4);
        assertEquals(2, title.state);
        int topics = GameConstants.tableShorts[14];
        assertEquals(2, topics);
        assertEquals(topics, GameCanvas.textPages.length);
        for (int i = 0; i < topics; ++i) {
            assertTrue(GameCanvas.textPages[i].length > 0);
        }
        assertEquals(0, cursor());
        press(RIGHT);
        assertEquals(1, cursor());
        press(RIGHT);
        assertEquals(0, cursor());
        press(LEFT);
        assertEquals(1, cursor());
        // select goes back to the menu, on Help
        press(FIRE);
        assertEquals(1, title.state);
        // Leaving Help puts the cursor back on its own entry, 4.
        assertEquals(4, cursor());
    }
}
