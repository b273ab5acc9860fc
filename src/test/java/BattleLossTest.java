/*
 * Plays to the bandit's battle and picks flee on every party turn. Each attempt must fail, show
 * state 8 at page 0, and be dismissed, until the party is wiped out. The test then checks the
 * defeat state 20, a leader at 0 hp and not alive, and track 3. Finally it checks that fire leads
 * back to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J16: the party falls, game over, back to the title. On the way: flight refused in a scripted battle. */
public class BattleLossTest extends BattlePlayer {

    @Test
    public void aLostBattleReturnsToTheTitle() {
        playToTheBandit();
        Hero aren = leader();
        // partyTurn returns false once the battle reaches an end state, which ends the loop.
        while (partyTurn()) {
            // the bandit's battle is no random encounter: the flight fails and the turn passes
            command(4);
            assertEquals(8, battle.state);
            assertEquals(0, battle.pageIndex);
            // Dismisses the failure message so the enemies take their turns.
            press(FIRE);
        }
        assertEquals(20, battle.state);
        assertEquals(0, aren.hp);
        assertFalse(aren.alive);
        assertEquals(3, battle.lastTrack);
        press(FIRE);
        waitFor("the title menu", () -> GameScreenCanvas.currentScreen == canvas.titleScreen && canvas.titleScreen.state == 1);
    }
}
