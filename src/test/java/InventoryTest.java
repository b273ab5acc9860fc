/*
 * Checks the bag and equipment rules by calling GameCanvas's static methods directly, with no key
 * presses, after one new game reaches the field. Each test first empties the inventory so its
 * counts do not depend on the other test. Counting entries rather than items tells stacking apart
 * from separate entries: a stack is one entry with a count above one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The bag and equipment rules the field menu and the shop rest on. */
public class InventoryTest extends MenuPlayer {

    /**
     * Runs once for the class, since the game is started once per JVM.
     */
    @BeforeClass
    public static void start() {
        newGameToField();
    }

    /**
     * Counts bag entries with this id, not the sum of their counts.
     */
    static int count(int id) {
        int n = 0;
        for (int i = 0; i < GameCanvas.inventory.size(); ++i) {
            if (((Item) GameCanvas.inventory.elementAt(i)).id == id) {
                ++n;
            }
        }
        return n;
    }

    @Test
    public void stacksStopAt99AndEquipmentStaysApart() {
        GameCanvas.inventory.removeAllElements();
        // 100 potions make a single stack capped at 99.
        for (int i = 0; i < 100; ++i) {
            GameCanvas.addItemById((short) 12);
        }
        assertEquals(1, count(12));
        assertEquals(99, inBag(12).count);
        // an item given whole (battle loot) joins the stack too
        Item potion = new Item();
        potion.init((short) 12);
        // An Item object given with addItem joins the existing stack rather than adding an entry.
        GameCanvas.addItem(potion);
        assertEquals(1, count(12));
        // The given potion did not raise the full stack above 99, so one removal leaves 98.
        GameCanvas.removeItem(inBag(12));
        assertEquals(98, inBag(12).count);

        // each sword is its own entry; a hero's empty-slot item stacks
        GameCanvas.addItemById((short) 6);
        GameCanvas.addItemById((short) 6);
        // Item 6 makes a new entry each time while item 0 stacks to a count of 2; removeItemById
        // removes one whole sword entry per call.
        assertEquals(2, count(6));
        assertEquals(1, inBag(6).count);
        GameCanvas.addItemById((short) 0);
        GameCanvas.addItemById((short) 0);
        assertEquals(1, count(0));
        assertEquals(2, inBag(0).count);
        GameCanvas.removeItemById((short) 6);
        assertEquals(1, count(6));
        GameCanvas.removeItemById((short) 6);
        assertNull(inBag(6));
    }

    @Test
    public void equippingMovesTheBonusesOnce() {
        GameCanvas.inventory.removeAllElements();
        Hero aren = GameCanvas.units[0];
        // Aren is made the current entry, and the equip calls below are checked against his stats.
        GameScreen.currentEntry = aren;
        int defense = aren.defense;
        int attack = aren.attack;
        Item vest = aren.armor;
        GameCanvas.addItemById((short) 9);
        Item mail = inBag(9);
        GameCanvas.addItemById((short) 11);
        Item charm = inBag(11);
        GameCanvas.addItemById((short) 6);
        Item sword = inBag(6);
        Item ruby = new Item();
        ruby.init((short) 17);
        // The ruby goes into the sword's first socket, so the sword brings its gem's 3 on top of
        // its own 10.
        GameCanvas.attachSubItem(sword, 0, ruby);
        Item shortSword = aren.weapon;

        // Two rounds show each swap takes off the old bonus and adds the new one exactly once; a
        // bonus counted twice would leave defense or attack off after the second round.
        for (int round = 0; round < 2; ++round) {
            GameCanvas.equipItem(mail);
            assertEquals(defense - vest.defenseBonus + mail.defenseBonus, aren.defense);
            GameCanvas.equipItem(vest);
            assertEquals(defense, aren.defense);
            // the charm's effect comes and goes with it
            GameCanvas.equipItem(charm);
            assertEquals(charm.effectId, aren.charmEffect);
            assertEquals(charm.effectPower, aren.charmPower);
            Item none = new Item();
            none.init(aren.baseCharmId);
            // An item built from baseCharmId is the empty charm; equipping it sets charmEffect and
            // charmPower back to 0.
            GameCanvas.equipItem(none);
            assertEquals(0, aren.charmEffect);
            assertEquals(0, aren.charmPower);
            // a socketed sword brings its gem's bonus
            GameCanvas.equipItem(sword);
            // From attack A, swapping the short sword for the socketed one gives A minus the short
            // sword's bonus plus 10 plus 3.
            assertEquals(attack - shortSword.attackBonus + 10 + 3, aren.attack);
            GameCanvas.equipItem(shortSword);
            assertEquals(attack, aren.attack);
        }
        // Every item swapped out goes back to the bag, each as a single entry.
        assertEquals(1, count(9));
        assertEquals(1, count(11));
        assertEquals(1, count(6));
    }
}
