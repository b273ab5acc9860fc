/*
 * Fights the bandit's battle with a fixed policy. It casts Fire on the first turn and drinks a
 * potion when Aren is hurt, later ones only below 25 hp and only while the bag holds one;
 * otherwise it attacks. After the win it checks the victory state, the gold from both enemies, and
 * that dropped potions join the bag. It also checks that the expPerMember experience brings Aren
 * up one level and teaches the new skill. Back on the field, the bandit's closing dialogue runs
 * and actor 4 ends up hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15 and J16: the bandit's battle, fought with attack, skill and a potion, won and paid out. */
public class BattleWinTest extends BattlePlayer {

    /**
     * Returns the count of the first bag entry with this id, or 0 when there is none.
     */
    static int inBag(int id) {
        for (int i = 0; i < GameCanvas.inventory.size(); ++i) {
            Item item = (Item) GameCanvas.inventory.elementAt(i);
            if (item.id == id) {
                return item.count;
            }
        }
        return 0;
    }

    @Test
    public void aWonBattlePaysThePartyAndTheScriptGoesOn() {
        playToTheBandit();
        Hero aren = leader();
        // the script's enemies: the slime and the goblin
        assertEquals(0, battle.enemies[0].nameIndex);
        assertEquals(1, battle.enemies[1].nameIndex);
        int gold = Hero.gold;
        int exp = aren.exp;
        int maxHp = aren.maxHp;
        boolean fire = false;
        boolean potion = false;
        while (partyTurn()) {
            if (!fire) {
                // skill: Fire, the first of the learned list, costs 5 MP
                int mp = aren.mp;
                command(1);
                // Two more presses confirm the first listed skill and then the choice that follows
                // it.
                press(FIRE);
                press(FIRE);
                assertEquals(mp - 5, aren.mp);
                fire = true;
            } else if (aren.hp < aren.maxHp && (!potion || aren.hp < 25) && inBag(12) > 0) {
                // item: a potion from the bag, on Aren, used up
                int hp = aren.hp;
                int potions = inBag(12);
                command(3);
                press(FIRE);
                press(FIRE);
                // The bag changes some frames after the choice, so the test waits here instead of
                // checking at once.
                waitFor("the potion", () -> inBag(12) == potions - 1);
                // A potion restores 40 hp, capped at maxHp.
                assertEquals(Math.min(aren.maxHp, hp + 40), aren.hp);
                potion = true;
            } else {
                // attack the first enemy standing
                command(0);
                press(FIRE);
            }
        }
        assertTrue(potion);
        // every enemy down and faded out: the victory prompt and jingle
        assertEquals(14, battle.state);
        assertEquals(1, battle.turnOrder.size());
        assertEquals(2, battle.lastTrack);
        int potions = inBag(12);
        int drops = 0;
        // Counts the potions (id 12) among the drops; there can be more than one.
        for (int i = 0; i < Monster.dropList.length; ++i) {
            drops += Monster.dropList[i].id == 12 ? 1 : 0;
        }
        int bonus = Monster.expReward;
        assertEquals(Combat.expPerMember(battle.enemies, aren), bonus);
        // the results: gold and loot (the slime always drops a potion)
        press(FIRE);
        assertEquals(19, battle.state);
        // The two enemies pay 25 and 35 gold.
        assertEquals(gold + 25 + 35, Hero.gold);
        assertTrue(drops >= 1);
        assertEquals(potions + drops, inBag(12));
        // Aren's experience: one level up (50 needed), the new stats and the skill of level 2
        boolean newSkill = false;
        // Presses through the result pages until state 1, noting whether state 18 (the new-skill
        // page) appeared.
        while (GameScreenCanvas.currentScreen == battle && battle.state != 1) {
            press(FIRE);
            newSkill |= battle.state == 18;
        }
        assertEquals(2, aren.level);
        // Level 2 costs 50 experience, and the surplus carries over.
        assertEquals(exp + bonus - 50, aren.exp);
        // Class 0 gains 8 maxHp per level.
        assertEquals(maxHp + 8, aren.maxHp);
        assertEquals(2, aren.skillCount);
        assertTrue(newSkill);
        // back on the map, the script goes on: the bandit's last words, then he leaves
        waitFor("the field", () -> GameScreenCanvas.currentScreen == field);
        talkThrough();
        assertFalse(Actor.actorVisible[4]);
    }
}
