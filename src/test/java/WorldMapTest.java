/*
 * Opens the world map from the field with key 1, scrolls it with a held key and a held on-screen
 * arrow, then closes it. It checks scene row 396, the mission dots and the scroll limits.
 * Scrolling runs frame by frame while the input is held, so the test waits on mapScrollX and then
 * counts idle frames to show that it stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J14 world map: key 1 on the field opens state 50 (/s/396.otr, /bin/missionMAP.bin); the view
 * moves while a direction key or an arrow is held, within the map; any soft key closes it.
 */
public class WorldMapTest extends MenuPlayer {

    @Test
    public void openMoveAndClose() {
        newGameToField();
        press('1');
        assertEquals(50, field.state);
        assertNotNull(GameEngine.sceneData.setRows[396]);
        // the elder's mission (main) and the merchant's (side) both mark Riverside
        assertEquals(2, field.primaryDots.size());
        assertEquals(2, field.secondaryDots.size());
        // the view starts on Riverside, inside the map
        assertEquals(0, field.mapScrollX);
        // The start offset 0 lies strictly inside the bounds, so the view can move both ways.
        assertTrue(field.minScrollX < 0 && field.maxScrollX > 0 && field.minScrollY < 0 && field.maxScrollY > 0);

        // held left: 5 px a frame until the map's left edge reaches the middle, then it stays
        canvas.keyPressed(LEFT);
        // Holding LEFT raises mapScrollX; five further frames while held at maxScrollX show it
        // stays clamped there.
        waitFor("the view to move", () -> field.mapScrollX >= 20);
        waitFor("the map's edge", () -> field.mapScrollX == field.maxScrollX);
        frames(5);
        canvas.keyReleased(LEFT);
        frames(3);
        assertEquals(field.maxScrollX, field.mapScrollX);

        // the held right arrow moves it back
        canvas.pointerPressed(250, 190);
        waitFor("the view to move", () -> field.mapScrollX < field.maxScrollX - 20);
        canvas.pointerReleased(250, 190);
        frames(3);
        int x = field.mapScrollX;
        frames(5);
        assertEquals(x, field.mapScrollX);

        press(SOFT_RIGHT);
        // Closing the map returns the field to state 0, frees row 396 and clears the dots.
        assertEquals(0, field.state);
        assertNull(GameEngine.sceneData.setRows[396]);
        assertEquals(0, field.primaryDots.size());
    }
}
