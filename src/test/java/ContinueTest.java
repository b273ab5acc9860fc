/*
 * Plays a save through the field menu, goes back to the title by the system menu, and checks what
 * Continue then shows: slot 0 holds the saved level, map name and a positive time, and slots 1 and
 * 2 read -1. Choosing slot 0 must load a new leader object on the saved map at the saved tile, in
 * a party of one. The hero, map id and name id are recorded before the field is left so they can
 * be compared after the reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J3 continue: the three save slots (level, time, map) read back from the record store; a saved
 * one resumes on the map where it was saved; an empty one cannot be chosen.
 */
public class ContinueTest extends TitlePlayer {

    /**
     * True when the field screen is current, its state is 0 and no action is pending; it reads
     * canvas.missionManager on every call rather than a cached field.
     */
    static boolean onField() {
        GameScreen field = canvas.missionManager;
        return GameScreenCanvas.currentScreen == field && field.state == 0 && field.pendingAction == -1;
    }

    @Test
    public void continueResumesTheSavedGame() {
        // a player's save: new game, through the first dialogue, field menu, save page, slot 0
        startToMenu(SOFT_RIGHT);
        choose(0);
        GameScreen field = canvas.missionManager;
        // Fire is pressed at most 100 times, 5 frames apart, to page through the intro; the
        // waitFor after it fails the test if the field is still not reached.
        for (int i = 0; i < 100 && !onField(); ++i) {
            press(FIRE);
            frames(5);
        }
        waitFor("the field", ContinueTest::onField);
        press(SOFT_RIGHT);
        press(LEFT, 2);
        press(FIRE);
        press(FIRE);
        waitFor("the save", () -> field.state == 10);
        waitFor("the save page", () -> field.state == 7);
        // The leader object is kept so that after loading the test can show the loaded hero is a
        // different object standing on the same tile.
        Hero saved = GameCanvas.units[GameCanvas.selectedUnit];
        short map = GameScreen.gameState.currentMap.mapId;
        short name = GameScreen.gameState.currentMap.nameId;

        // back to the title by the system menu's "main menu"
        for (int i = 0; i < 10 && !onField(); ++i) {
            // Back is pressed up to ten times, 45 frames apart, until the leader is free on the
            // field again.
            press(SOFT_RIGHT);
            frames(45);
        }
        waitFor("the field", ContinueTest::onField);
        // From the field, the left soft key opens the system menu; Up, Fire and the left soft key
        // pick main menu and confirm it.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("the title", () -> GameScreenCanvas.currentScreen == title && title.state == 1);
        // Returning to the title empties the party, so the party of one checked at the end must
        // come from the save.
        assertEquals(0, GameCanvas.partySize);

        choose(1);
        assertEquals(3, title.state);
        assertEquals(saved.level, GameCanvas.slotLevels[0]);
        assertEquals(name, GameCanvas.slotMapNames[0]);
        assertTrue(GameCanvas.slotTimes[0] > 0);
        // -1 in slotLevels marks a slot with no save.
        assertEquals(-1, GameCanvas.slotLevels[1]);
        assertEquals(-1, GameCanvas.slotLevels[2]);
        // an empty slot cannot be chosen
        press(DOWN);
        press(FIRE);
        assertEquals(3, title.state);
        // back puts the cursor on Continue again
        press(SOFT_RIGHT);
        assertEquals(1, title.state);
        assertEquals(1, cursor());
        // Fire on Continue reopens the slot list on slot 0, and Fire on it moves to state 11,
        // which ends on the saved map.
        press(FIRE);
        assertEquals(0, GameCanvas.selectedSlot);
        press(FIRE);
        assertEquals(11, title.state);

        waitFor("the map", ContinueTest::onField);
        assertEquals(map, GameScreen.gameState.currentMap.mapId);
        Hero leader = GameCanvas.units[GameCanvas.selectedUnit];
        assertNotSame(saved, leader);
        assertEquals(saved.tileX, leader.tileX);
        assertEquals(saved.tileY, leader.tileY);
        assertEquals(1, GameCanvas.partySize);
        assertTrue(leader.inParty);
    }
}
