/*
 * Opens the about page from entry 5 of the title menu and checks that it shows (state 4). Then
 * checks that the right soft key returns to the menu (state 1) with the cursor still on entry 5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J7 about: the about page (the about table); select or a soft key goes back. */
public class AboutTest extends TitlePlayer {

    @Test
    public void aboutShowsAndReturns() {
        startToMenu(SOFT_RIGHT);
        choose(5);
        assertEquals(4, title.state);
        press(SOFT_RIGHT);
        assertEquals(1, title.state);
        assertEquals(5, cursor());
    }
}
