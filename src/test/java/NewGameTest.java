/*
 * Chooses New Game and follows it through the loading screen to the map, then checks the starting
 * party and the first mission's map before the first event's dialogue opens. Aren, unit 0, leads a
 * party of one with weapon 5 and armor 8; Lina, unit 1, is not in the party but already holds
 * weapon 7. The map id must equal tableShorts[0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J2 new game: the party from general.bin, the first mission's map (tableShorts[0], [1]) through
 * the loading screen, and its first event.
 */
public class NewGameTest extends TitlePlayer {

    @Test
    public void newGameStartsTheFirstMission() {
        startToMenu(SOFT_RIGHT);
        choose(0);
        // State 10 follows the choice before the loading screen becomes current.
        assertEquals(10, title.state);
        waitFor("the loading screen", () -> GameScreenCanvas.currentScreen == canvas.loadScreen);
        GameScreen field = canvas.missionManager;
        waitFor("the map", () -> GameScreenCanvas.currentScreen == field);

        // the roster of general.bin: Aren leads, alone in the party; Lina waits
        assertEquals(0, GameCanvas.selectedUnit);
        assertEquals(1, GameCanvas.partySize);
        assertEquals(0, GameCanvas.partyOrder[0]);
        Hero aren = GameCanvas.units[0];
        assertTrue(aren.inParty);
        assertFalse(GameCanvas.units[1].inParty);
        assertEquals(5, aren.weapon.id);
        assertEquals(8, aren.armor.id);
        // A member outside the party is still given its equipment id.
        assertEquals(7, GameCanvas.units[1].weaponId);

        assertEquals(GameConstants.tableShorts[0], GameScreen.gameState.currentMap.mapId);
        // The map is shown first and the dialogue (state 5) comes some frames later, so it is
        // waited for.
        waitFor("the first event's dialogue", () -> field.state == 5);
        assertSame(field, GameScreenCanvas.currentScreen);
    }
}
