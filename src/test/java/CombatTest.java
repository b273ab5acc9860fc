/*
 * Runs Combat's rules directly on Hero and Monster objects built by hero() and monster(), after
 * startGame has loaded the game's tables once for the class. Random rolls are tested by repeating
 * them up to 2000 times until both true and false appear. Fixed results are checked against
 * hand-worked numbers, including a levelUp that uses class 0's growth row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle rules: each branch a battle action reaches (on the game's own tables). */
public class CombatTest extends GamePlayer {

    @BeforeClass
    public static void tables() {
        startGame();
    }

    static Hero hero(int attack, int defense, int speed) {
        // Level 5, magic 10 and 100 hp are fixed because the heal and level-up numbers below
        // depend on them.
        Hero h = new Hero();
        h.level = 5;
        h.attack = (short) attack;
        h.defense = (short) defense;
        h.speed = (short) speed;
        h.magic = 10;
        h.maxHp = h.hp = 100;
        h.alive = true;
        return h;
    }

    static Monster monster(int attack, int defense, int speed) {
        Monster m = new Monster();
        m.attack = (short) attack;
        m.defense = (short) defense;
        m.speed = (short) speed;
        m.maxHp = m.hp = 50;
        // Each monster is worth 20 experience, which the experience test relies on.
        m.expValue = 20;
        return m;
    }

    /** Runs a roll until it has given both answers. */
    static boolean[] outcomes(java.util.function.BooleanSupplier roll) {
        boolean[] seen = new boolean[2];
        // Stops early once both answers have been seen. A roll that never gives one answer leaves
        // that flag false after 2000 tries.
        for (int i = 0; i < 2000 && !(seen[0] && seen[1]); ++i) {
            seen[roll.getAsBoolean() ? 1 : 0] = true;
        }
        return seen;
    }

    @Test
    public void hitCriticalAndDefence() {
        Hero h = hero(20, 5, 10);
        Monster m = monster(10, 10, 10);
        int hit = Combat.calcDamage(h, m, false);
        // 20*2 - 10 + 5 = 35, within 90%..110%
        assertTrue(hit >= 31 && hit <= 38);
        int crit = Combat.calcDamage(h, m, true);
        assertTrue(crit >= 46 && crit <= 57);
        m.defending = true;
        // Defending pushes the damage below the normal minimum of 31.
        assertTrue(Combat.calcDamage(h, m, false) < 31);
        // a weak blow still does 1
        assertEquals(1, Combat.calcDamage(monster(1, 0, 0), hero(0, 99, 0), false));
    }

    @Test
    public void criticalAndEvadeRollsGiveBothAnswers() {
        Hero h = hero(20, 5, 10);
        h.luck = 100;
        Monster m = monster(10, 10, 40);
        boolean[] crit = outcomes(() -> Combat.rollsCritical(h));
        assertTrue(crit[0] && crit[1]);
        boolean[] evade = outcomes(() -> Combat.evades(h, m));
        assertTrue(evade[0] && evade[1]);
        // no luck: never a critical
        h.luck = 0;
        // With luck 0, only the false answer may appear.
        assertTrue(!outcomes(() -> Combat.rollsCritical(h))[1]);
    }

    @Test
    public void healDoesNotDependOnTheTarget() {
        Hero h = hero(1, 1, 1);
        // Heal is power 30 + magic 10 × 2 + level 5, with no term for the target.
        assertEquals(30 + 10 * 2 + 5, Combat.calcSupport(h, (short) 30));
    }

    @Test
    public void flightFailsAndSucceeds() {
        Hero[] party = { hero(10, 10, 10) };
        Monster[] enemies = { monster(10, 10, 10) };
        boolean[] flee = outcomes(() -> Combat.canFlee(party, enemies));
        assertTrue(flee[0] && flee[1]);
    }

    @Test
    public void levelUpsDueAndOneLevelUp() {
        // growth of hero 0 (info4.bin): hp +8, attack +2
        Hero h = hero(10, 10, 10);
        // Skills unlock at levels 1 and 6; the zero rows end the list for updateStats.
        h.skillEntries = new short[][] { { 0, 1 }, { 1, 6 }, { 0, 0 }, { 0, 0 } };
        h.nextExp = h.expToNext(h.level);
        // Experience is 200 for level 5, plus 220 for level 6, plus 1, which is 421, so two
        // level-ups are due.
        h.exp = h.nextExp + h.expToNext(h.level + 1) + 1;
        assertEquals(2, Combat.levelUpsDue(h));
        h.levelUp();
        assertEquals(6, h.level);
        // Class 0's growth adds 8 to maxHp (100 to 108) and 2 to attack (10 to 12).
        assertEquals(108, h.maxHp);
        assertEquals(12, h.attack);
        // the skill learned at level 6 is now usable
        assertEquals(2, h.skillCount);
        assertEquals(1, Combat.levelUpsDue(h));
    }

    @Test
    public void poisonAndExperience() {
        Monster m = monster(1, 1, 1);
        m.maxHp = 200;
        // 10% of maxHp 200 is 20.
        assertEquals(20, Combat.poisonDamage((byte) 10, m));
        Monster[] enemies = { monster(1, 1, 1), monster(1, 1, 1) };
        Hero h = hero(1, 1, 1);
        h.level = 1;
        // Two monsters worth 20 each give 40 to a level-1 hero.
        assertEquals(40, Combat.expPerMember(enemies, h));
        // a higher level gets less: 40 * 10 / 12
        h.level = 3;
        assertEquals(33, Combat.expPerMember(enemies, h));
    }
}
