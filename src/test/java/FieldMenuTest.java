/*
 * Walks one new game through every field-menu page in order, each step starting from the state the
 * last one left: member detail, equipment with flag 0 clear and then set, a skill, a potion, the
 * mission lists, and the system menu's sound and title entries. The bag is stocked and Aren set to
 * level 2 and 10 HP first, so the skill and potion have an effect to check, and his attack is
 * recorded to measure the weapon swaps. Page states and list sizes are checked after each key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11 field menu: the right soft key opens the pages (status, equipment, skills, bag, missions),
 * left and right step between them while their list is closed; the left soft key opens the system
 * menu.
 */
public class FieldMenuTest extends MenuPlayer {

    @Test
    public void aTourOfTheFieldMenu() {
        newGameToField();
        Hero aren = leader();
        // given: two potions and a long sword in the bag, Aren hurt and at level 2 (Heal)
        GameCanvas.addItemById((short) 12);
        GameCanvas.addItemById((short) 12);
        GameCanvas.addItemById((short) 6);
        aren.level = 2;
        // Stats are updated after the level change, then hp is set to 10, below the new maximum,
        // so healing shows.
        aren.updateStats();
        aren.hp = 10;
        int attack = aren.attack;

        // party status, member detail
        press(SOFT_RIGHT);
        assertEquals(11, field.state);
        press(FIRE);
        assertTrue(GameCanvas.menuOpen);
        press(SOFT_RIGHT);

        // equipment: refused while flag 0 is clear (the intro's script clears it)
        GameConstants.flags[0] = false;
        press(RIGHT);
        assertEquals(12, field.state);
        // With flag 0 clear the list is refused with state 13, which returns on its own to the
        // equipment page.
        press(FIRE);
        press(FIRE);
        assertEquals(13, field.state);
        waitFor("the equipment page", () -> field.state == 12);
        // a party of one: switching member (right, left) keeps the member's file for the page
        press(RIGHT);
        press(LEFT);
        assertEquals(12, field.state);
        assertNotNull(GameEngine.sceneData.setRows[aren.animId]);
        // with flag 0 set (script command 29) the weapon list holds the empty slot, the short
        // sword worn and the long sword
        GameConstants.flags[0] = true;
        press(FIRE);
        assertEquals(14, field.state);
        // Three rows: the empty slot, the short sword worn and the long sword.
        assertEquals(3, GameCanvas.displayList.size());
        press(DOWN, 2);
        press(FIRE);
        assertEquals(6, aren.weaponId);
        // The short sword gives 5 attack and the long sword 10, so the swap moves attack by -5 +
        // 10; the short sword goes into the bag and the long sword leaves it.
        assertEquals(attack - 5 + 10, aren.attack);
        assertNotNull(inBag(5));
        assertNull(inBag(6));
        // the empty slot takes the long sword off
        press(FIRE);
        press(FIRE);
        assertEquals(0, aren.weaponId);
        assertEquals(attack - 5, aren.attack);
        assertNotNull(inBag(6));
        press(SOFT_RIGHT);

        // skills: Heal (4 MP) on Aren himself
        press(RIGHT);
        assertEquals(31, field.state);
        press(FIRE);
        press(DOWN);
        // The second skill row holds skill 2, Heal.
        assertEquals(2, aren.skillEntries[field.scrollPos][0]);
        press(FIRE);
        assertEquals(32, field.state);
        press(FIRE);
        // Heal costs 4 MP, so 6 remain.
        assertEquals(6, aren.mp);
        assertTrue(aren.hp > 10);
        int hp = aren.hp;
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);

        // bag: the potions' tab, a potion on Aren (+40 HP, up to his maximum)
        press(RIGHT);
        assertEquals(15, field.state);
        press(FIRE);
        // Four rights reach the potions' tab, whose selected item is the potion, id 12.
        press(RIGHT, 4);
        assertEquals(12, GameCanvas.selectedItem.id);
        press(FIRE);
        assertEquals(18, field.state);
        press(FIRE);
        // A potion adds 40 HP capped at maxHp, and one of the two potions is used up.
        assertEquals(Math.min(hp + 40, aren.maxHp), aren.hp);
        assertEquals(1, inBag(12).count);
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);

        // missions: the main list holds the elder's and a second one, the side list the merchant's
        field.activate(4);
        press(RIGHT);
        assertEquals(49, field.state);
        assertArrayEquals(new short[] {1, 4}, field.primaryIds);
        assertArrayEquals(new short[] {3}, field.secondaryIds);
        press(FIRE);
        press(DOWN);
        assertEquals(1, field.scrollPos);
        // a tap on the side row shows its list from the top
        tap(210, 110);
        assertEquals(1, GameScreen.cursorRow);
        assertEquals(0, field.scrollPos);
        press(RIGHT);
        assertEquals(0, GameScreen.cursorRow);
        backToField();

        // system menu: sound off, then back to the title
        press(SOFT_LEFT);
        assertEquals(51, field.state);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(52, field.state);
        press(DOWN);
        press(FIRE);
        // Down twice and Fire open the sound settings (52); Down and Fire turn sound off.
        assertFalse(GameCanvas.soundEnabled);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        // Back, Down and Fire reach the title confirmation (74), which the left soft key accepts.
        assertEquals(74, field.state);
        press(SOFT_LEFT);
        waitFor("the title", () -> GameScreenCanvas.currentScreen == canvas.titleScreen);
        assertSame(canvas.titleScreen, GameScreenCanvas.currentScreen);
    }
}
