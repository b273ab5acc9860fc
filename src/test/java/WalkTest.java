/*
 * Moves the leader around Riverside with held keys, a turn pressed mid-step and a tap, checking
 * tile, facing, action and camera after each move. Pixel positions are tile × 16, and the camera
 * keeps the centre of the leader's tile at 180 px on screen until the view meets the map's edge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9 walk: keys and taps move the leader tile by tile; facing, walking animation and view follow. */
public class WalkTest extends MapPlayer {

    @Test
    public void keysAndTapsMoveTheLeaderTileByTile() {
        newGame();
        talkThrough();
        // Riverside is 30 x 24 tiles; the party starts at (5, 12) facing right, the view on it
        assertEquals(5, leader().tileX);
        assertEquals(12, leader().tileY);
        assertEquals(0, Hero.cameraX);
        // The centre of tile row 12 is 12 × 16 + 8 = 200, shown at 180 px, so cameraY is 20 while
        // cameraX stays 0.
        assertEquals(12 * 16 + 8 - 180, Hero.cameraY);

        // while the key is held the leader walks (animation set 4 + facing), released he stands on the next tile
        canvas.keyPressed(UP);
        waitFor("the walk", () -> leader().y < 12 * 16);
        assertEquals(0, leader().facing);
        assertEquals(4, leader().action);
        canvas.keyReleased(UP);
        // Stopped means no motion and y back on a tile boundary: the leader finishes the step to
        // row 11 even though the key was released mid-walk.
        waitFor("the stop", () -> leader().motion == 0 && leader().y % 16 == 0);
        assertEquals(11, leader().tileY);
        assertEquals(0, leader().action);
        assertEquals(11 * 16 + 8 - 180, Hero.cameraY);

        // a turn pressed halfway through a step does not leave the grid
        canvas.keyPressed(RIGHT);
        waitFor("the walk", () -> leader().x > 5 * 16);
        canvas.keyReleased(RIGHT);
        // UP is pressed while the step right is still under way, yet the leader ends on a tile
        // boundary at (6, 11).
        press(UP);
        waitFor("the stop", () -> leader().motion == 0 && leader().x % 16 == 0 && leader().y % 16 == 0);
        assertEquals(6, leader().tileX);
        assertEquals(11, leader().tileY);

        // the view follows to the east edge of the map and stops there; so does the leader
        step(UP, 1);
        // From column 6, 24 steps would reach 30, but the leader stops at 29, the last of 30
        // columns. The view clamps at 30 × 16 - 360 = 120, and at row 10 (168 - 180 = -12) cameraY
        // clamps to 0.
        step(RIGHT, 24);
        assertEquals(29, leader().tileX);
        assertEquals(10, leader().tileY);
        assertEquals(1, leader().facing);
        assertEquals(30 * 16 - 360, Hero.cameraX);
        assertEquals(0, Hero.cameraY);

        // a tap left of the leader walks one tile left
        int y = leader().y + 8 - Hero.cameraY;
        tap(100, y);
        waitFor("the step", () -> leader().motion == 0 && leader().x % 16 == 0);
        assertEquals(28, leader().tileX);
        assertEquals(3, leader().facing);
        assertTrue(onField());
    }
}
