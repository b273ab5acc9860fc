/*
 * Plays the pedlar and the merchant's gem shop by key presses, checking gold, bag counts and item
 * bonuses after each deal. Both tests share the field reached in start() and set their own gold
 * first. Each block waits for its list state before pressing on, because the presses only work
 * when they land in order. The checks pin the price rules: buying costs count × price, selling
 * pays a quarter of the price with integer division, and setting a gem costs the weapon's price.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12 shop: the field menu's pedlar (info3 row 6) buys and sells by quantity; the merchant's shop
 * (script command 17, list kind 1) also sets and removes gems (J11 sockets).
 */
public class ShopTest extends MenuPlayer {

    @BeforeClass
    public static void start() {
        newGameToField();
    }

    @Test
    public void buyAndSellAtThePedlar() {
        Hero.gold = 100;
        press(SOFT_RIGHT);
        press(LEFT);
        assertEquals(73, field.state);
        press(FIRE);
        press(FIRE);
        assertEquals(22, field.state);

        // buy: the list is info3 row 6, three potions at 10 take 30 gold
        press(FIRE);
        assertEquals(24, field.state);
        assertEquals(3, GameCanvas.displayList.size());
        assertEquals(12, GameCanvas.selectedItem.id);
        press(FIRE);
        // The quantity starts at 1, so two RIGHT presses make 3, and 3 × 10 = 30.
        press(RIGHT, 2);
        assertEquals(30, GameScreen.totalPrice);
        press(FIRE);
        assertEquals(70, Hero.gold);
        assertEquals(3, inBag(12).count);

        // six ethers at 25 cost more than 70: refused, nothing changes
        waitFor("the list", () -> field.state == 24);
        press(DOWN);
        press(FIRE);
        // Five RIGHT presses make six ethers, 6 × 25 = 150 against 70 gold; state 28 is the
        // refusal, and neither the gold nor the bag changes.
        press(RIGHT, 5);
        press(FIRE);
        assertEquals(28, field.state);
        assertEquals(70, Hero.gold);
        assertNull(inBag(13));

        // sell two potions: a quarter of 10 each
        waitFor("the list", () -> field.state == 24);
        // SOFT_RIGHT turns the list from buying to selling.
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(25, field.state);
        press(RIGHT, 4);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        // A quarter of 10 is 2 in integer division, so two potions bring 4: 70 + 4 = 74, and 3
        // potions become 1.
        assertEquals(74, Hero.gold);
        assertEquals(1, inBag(12).count);
        backToField();
    }

    @Test
    public void setAndRemoveAGemAtTheMerchant() {
        Hero.gold = 500;
        GameCanvas.addItemById((short) 6);
        GameCanvas.addItemById((short) 17);
        GameCanvas.addItemById((short) 17);
        Item sword = inBag(6);
        toTheMerchant();

        // set a gem: the long sword (2 sockets) takes a ruby (+3 attack) for the sword's price
        press(DOWN, 2);
        press(FIRE);
        assertEquals(36, field.state);
        assertEquals(sword, GameCanvas.selectedItem);
        // the tabs cycle through weapons, armour, accessories and charms (no charm takes gems)
        press(RIGHT, 3);
        assertEquals(3, field.highlight);
        assertNull(GameCanvas.selectedItem);
        press(RIGHT);
        assertEquals(sword, GameCanvas.selectedItem);
        press(LEFT);
        assertEquals(3, field.highlight);
        press(RIGHT);
        press(FIRE);
        assertEquals(38, field.state);
        assertEquals(17, GameCanvas.selectedItem.id);
        press(FIRE);
        press(FIRE);
        assertEquals(1, sword.socketsUsed);
        assertEquals(17, sword.sockets[0].id);
        // The ruby's +3 takes the sword's attack bonus from 10 to 13 and costs 150 gold; one of
        // the two rubies leaves the bag.
        assertEquals(13, sword.attackBonus);
        assertEquals(500 - 150, Hero.gold);
        assertEquals(1, inBag(17).count);

        // remove it: the bonus goes, the gem is not given back
        waitFor("the list", () -> field.state == 36);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(44, field.state);
        press(LEFT);
        assertEquals(3, field.highlight);
        press(RIGHT);
        assertEquals(sword, GameCanvas.selectedItem);
        press(FIRE);
        press(FIRE);
        // Removing the gem clears socket 0 and returns the bonus to 10, while the bag still holds
        // one ruby, not two.
        assertEquals(0, sword.socketsUsed);
        assertNull(sword.sockets[0]);
        assertEquals(10, sword.attackBonus);
        assertEquals(1, inBag(17).count);
        backToField();
    }
}
