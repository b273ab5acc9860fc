/*
 * Plays the opening of a new game through its events with walks and key presses only, checking
 * after each dialogue that the script's effects landed. The steps build on each other: the elder's
 * event activates the bandit's event 4, the bridge area adds 50 gold to the elder's 100, and the
 * gatekeeper's map change leads to the forest, where the bandit starts a battle. Positions are
 * reached by walking from the start tile, so the step counts follow the map's layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J10 events: the intro, an NPC talk and an area start their events; the dialogue plays page by
 * page and the script's effects land after it: items, gold, a flag, an NPC walking, a map change,
 * a battle.
 */
public class EventTest extends MapPlayer {

    static final int POTION = 12, RUBY = 17, ELDER = 0, GATEKEEPER = 3;

    /**
     * Sums the counts of every bag entry with this id, so both stacked items and separate entries
     * count.
     */
    static int count(int id) {
        int n = 0;
        for (int i = 0; i < GameCanvas.inventory.size(); ++i) {
            Item item = (Item) GameCanvas.inventory.elementAt(i);
            if (item.id == id) {
                n += item.count;
            }
        }
        return n;
    }

    @Test
    public void talksAndAreasRunTheirScripts() {
        newGame();
        // the intro (event 0): two pages, then its last command clears flag 0 (equipment)
        assertEquals(0, field.animState.currentPage);
        press(FIRE);
        press(FIRE);
        waitFor("the second page", () -> field.state == 5 && field.animState.currentPage == 1);
        // Flag 0 is still set while the intro shows its pages; only after the dialogue is it
        // cleared.
        assertTrue(GameConstants.flags[0]);
        talkThrough();
        assertFalse(GameConstants.flags[0]);
        assertFalse(field.hasBorder);

        // the elder: facing him, select starts his event; his gifts come after his words
        step(RIGHT, 5);
        step(UP, 3);
        assertEquals(ELDER, GameScreen.actorAhead.id);
        press(FIRE);
        waitFor("his words", () -> field.state == 5);
        assertEquals(1, GameScreen.currentEvent);
        // No potions before his words end and two after: the effects land only once the dialogue
        // is through.
        assertEquals(0, count(POTION));
        talkThrough();
        assertTrue(onField());
        assertEquals(2, count(POTION));
        assertEquals(100, Hero.gold);
        // The gold shows both in Hero.gold and in member 0's coins.
        assertEquals(100, GameCanvas.units[0].coins);
        assertEquals(9, Actor.actionLists[ELDER][0]);
        assertTrue(GameConstants.flags[0]);
        // he opened the gate's event and the bandit's; afterwards he has a default script
        assertFalse(field.activeEvents.contains(new Integer(1)));
        assertTrue(field.activeEvents.contains(new Integer(4)));
        assertEquals(4, GameScreen.slots[ELDER].getMessageId());

        // the bridge is an area event: stepping on it starts it, once
        step(DOWN, 3);
        step(RIGHT, 10);
        // State 55 is a page of the purse's dialogue, which talkThrough answers as it does state
        // 5.
        waitFor("the purse", () -> field.state == 55);
        talkThrough();
        assertEquals(150, Hero.gold);
        assertEquals(1, count(RUBY));
        // The bridge's hotspot is gone once run, so stepping off and back on leaves the leader on
        // the field.
        assertEquals(0, field.hotspots.size());
        step(LEFT, 1);
        step(RIGHT, 1);
        assertTrue(onField());

        // the gatekeeper: his words, he steps a tile up and turns, then the forest (map 1)
        Actor gatekeeper = npc(GATEKEEPER);
        // The gatekeeper starts at row 11; after his script he stands at 10, facing 2, with motion
        // 0.
        assertEquals(11, gatekeeper.tileY);
        step(RIGHT, 7);
        step(UP, 1);
        talkThrough();
        waitFor("the forest", () -> onField() && map().mapId == 1);
        assertEquals(10, gatekeeper.tileY);
        assertEquals(2, gatekeeper.facing);
        assertEquals(0, gatekeeper.motion);
        // The leader arrives at tile 2, 12 of the forest.
        assertEquals(2, leader().tileX);
        assertEquals(12, leader().tileY);

        // the bandit: his words, then the battle with monsters 0 and 1
        step(RIGHT, 13);
        press(FIRE);
        talkThrough();
        waitFor("the battle", () -> GameScreenCanvas.currentScreen == canvas.battleScreen);
        // The battle holds the two monsters in order, checked by their name indexes.
        assertNotNull(canvas.battleScreen.enemies);
        assertEquals(2, canvas.battleScreen.enemies.length);
        assertEquals(0, canvas.battleScreen.enemies[0].nameIndex);
        assertEquals(1, canvas.battleScreen.enemies[1].nameIndex);
    }
}
