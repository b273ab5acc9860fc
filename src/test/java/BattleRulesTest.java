/*
 * Checks the turn order and a burn. Aren gets speed 3 before the fight, which gives the order
 * goblin, slime, Aren. A burn is then set on the slime by hand, and each round passes with Aren
 * defending. defendAndWait records each distinct active unit between two of Aren's ready command
 * menus, so every round's order can be compared. The slime's hp is checked after each tick, after
 * the expiry, and after a lethal tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The turn order by speed, and a burn (status 3) that ticks, expires, and kills. */
public class BattleRulesTest extends BattlePlayer {

    /** Aren defends; returns the turns that came, in order, up to his next one. */
    static Vector defendAndWait() {
        Vector acted = new Vector();
        command(2);
        while (!(battle.state == 4 && battle.heroTurn && battle.menuDelay >= GameEngine.sceneData.getStepCount(398, 0))) {
            // A unit is added only when the active unit changes, so the many frames of one turn
            // count once.
            if (acted.isEmpty() || acted.lastElement() != battle.activeUnit) {
                acted.addElement(battle.activeUnit);
            }
            frames(1);
        }
        return acted;
    }

    @Test
    public void turnsGoBySpeedAndABurnTicksExpiresAndKills() {
        newGameToTheForest();
        Hero aren = leader();
        // Set before meeting the bandit, so the battle's turn order already uses speed 3.
        aren.speed = 3;
        meetTheBandit();
        Monster slime = battle.enemies[0];
        Monster goblin = battle.enemies[1];
        // speeds 7, 4, 3
        assertEquals(Arrays.asList(goblin, slime, aren), battle.turnOrder);
        partyTurn();
        // a burn of 5% for two turns, as Fire leaves it
        slime.statusType = 3;
        slime.statusTurns = 2;
        slime.poisonPerTurn = (short) Combat.poisonDamage((byte) 5, slime);
        assertEquals(2, slime.poisonPerTurn);
        int hp = slime.hp;
        assertEquals(Arrays.asList(goblin, slime, aren), defendAndWait());
        assertEquals(hp - 2, slime.hp);
        assertEquals(Arrays.asList(goblin, slime, aren), defendAndWait());
        assertEquals(hp - 4, slime.hp);
        // expired at the start of the slime's third turn
        assertEquals(Arrays.asList(goblin, slime, aren), defendAndWait());
        assertEquals(0, slime.statusType);
        assertEquals(hp - 4, slime.hp);
        // a burn that kills: the slime fades out and leaves the turn order, and the next turn is Aren's
        slime.hp = 2;
        slime.statusType = 3;
        slime.statusTurns = 1;
        slime.poisonPerTurn = 2;
        assertEquals(Arrays.asList(goblin, slime, aren), defendAndWait());
        assertFalse(slime.alive);
        // The dead slime is gone from both the enemy count and turnOrder.
        assertEquals(1, battle.enemyCount);
        assertEquals(Arrays.asList(goblin, aren), battle.turnOrder);
    }
}
