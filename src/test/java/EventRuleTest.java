/*
 * Exercises the event start rules by rewriting event 7 in place for each case and calling
 * field.trigger directly while the game loop is frozen, so no frame runs between setting up a
 * condition and reading the result. A case counts as started only when the state is 1 with event 7
 * current; afterwards the loop runs until the leader is free, so the next case begins from the
 * field. Later cases reuse the same event with kinds 1 and 3 and with a mission, and check which
 * target events become active and which map loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules events rest on: the four condition types of tryStart (talk, area, variable, items;
 * all must hold), the choice kinds 1 (a menu, by keys) and 3 (the last option that holds), and
 * an event's mission (a map change).
 * Event 7 is rewritten for each case; the game loop is frozen while the test calls in.
 */
public class EventRuleTest extends MapPlayer {

    /**
     * Item ids, an NPC id and the event index that scratch overwrites.
     */
    static final int POTION = 12, RUBY = 17, ELDER = 0, SCRATCH = 7;

    /**
     * Resets event 7 to the given condition rows with kind 0 and no mission, slot, targets,
     * options or extras, so one case's setup never carries into the next; it returns the event so
     * a case can then set kind, targets or options.
     */
    static EventDef scratch(short[][] flags) {
        EventDef e = field.events[SCRATCH];
        e.flags = flags;
        e.mission = -1;
        e.missionSub = -1;
        e.slot = -1;
        e.kind = 0;
        e.targets = new short[0][3];
        e.options = null;
        e.extras = new short[0][4];
        return e;
    }

    /** Tries the event (direct, as a talk does, or every active one as entering the field does). */
    static boolean starts(int id, Actor facing) {
        freeze();
        // actorAhead is set by hand as the NPC the leader faces, which the talk condition is
        // checked against.
        GameScreen.actorAhead = facing;
        field.trigger(id);
        // Read before unfreeze, so the loop has not yet moved on from the state the trigger left.
        boolean started = field.state == 1 && GameScreen.currentEvent == SCRATCH;
        unfreeze();
        waitFor("the field", GamePlayer::onField);
        return started;
    }

    static boolean active(int id) {
        // Vector.contains compares with equals, so a new Integer of the same value finds the
        // entry.
        return field.activeEvents.contains(new Integer(id));
    }

    @Test
    public void conditionsAndChoices() {
        newGame();
        talkThrough();
        Actor elder = npc(ELDER);
        Hero.gold = 0;

        // talk: only a direct try, facing that NPC on that map
        scratch(new short[][] {{0, 0, ELDER, 0, 0, 0}});
        assertFalse(starts(SCRATCH, null));
        assertTrue(starts(SCRATCH, elder));
        field.activate(SCRATCH);
        // Trigger with -1 tries every active event, as entering the field does; a talk condition
        // must not hold on that path even with the elder ahead.
        assertFalse(starts(-1, elder));
        // The event is taken off the active list and its running mark cleared by hand so the later
        // cases can start it again.
        field.activeEvents.removeElement(new Integer(SCRATCH));
        field.events[SCRATCH].running = 0;
        // The same row naming map 1 fails even facing the elder, who stands on this map.
        scratch(new short[][] {{0, 1, ELDER, 0, 0, 0}});
        assertFalse(starts(SCRATCH, elder));

        // a variable: 12 is the party's gold (at least), 0 a member's counter (exactly)
        scratch(new short[][] {{2, 0, 12, 50, 0, 0}});
        // Gold is an at-least test: 49 fails the threshold 50 and 50 meets it.
        Hero.gold = 49;
        assertFalse(starts(SCRATCH, null));
        Hero.gold = 50;
        assertTrue(starts(SCRATCH, null));
        scratch(new short[][] {{2, 0, 0, 3, 0, 0}});
        // The member's counter must equal 3 exactly, so 4 fails although it is larger.
        GameCanvas.units[0].moveStep = 4;
        assertFalse(starts(SCRATCH, null));
        GameCanvas.units[0].moveStep = 3;
        assertTrue(starts(SCRATCH, null));

        // items: at least the count in the bag; with the gold above, all conditions must hold
        scratch(new short[][] {{2, 0, 12, 50, 0, 0}, {3, POTION, 3, 0, 0, 0}});
        // Both rows must hold: gold is 50 here but no potions are held, two potions still fail the
        // count of 3, the third passes, and dropping gold to 0 fails again though the items still
        // hold.
        assertFalse(starts(SCRATCH, null));
        GameCanvas.addItemById((short) POTION);
        GameCanvas.addItemById((short) POTION);
        assertFalse(starts(SCRATCH, null));
        GameCanvas.addItemById((short) POTION);
        assertTrue(starts(SCRATCH, null));
        Hero.gold = 0;
        assertFalse(starts(SCRATCH, null));

        // an area (tile 5, 12, where the leader stands; 1-based in the data): a hotspot of its
        // map, met only by stepping onto it; once run it is gone
        int areas = field.hotspots.size();
        // Activating the event adds its area to the map's hotspots, so the count grows by one;
        // this hotspot and the active entry are then removed by hand.
        scratch(new short[][] {{1, 1, 6, 13, 0, 0}});
        field.activate(SCRATCH);
        step(LEFT, 1);
        step(RIGHT, 1);
        waitFor("the field", GamePlayer::onField);
        assertEquals(areas + 1, field.hotspots.size());
        field.activeEvents.removeElement(new Integer(SCRATCH));
        field.hotspots.removeElementAt(areas);
        scratch(new short[][] {{1, 0, 6, 13, 0, 0}});
        field.activate(SCRATCH);
        // A direct try never starts an area event; only stepping onto the tile does.
        assertFalse(starts(SCRATCH, null));
        // Stepping off leaves the hotspot in place; stepping back on starts the event, after which
        // both the active entry and the hotspot are gone.
        step(LEFT, 1);
        assertEquals(areas + 1, field.hotspots.size());
        step(RIGHT, 1);
        waitFor("the area's event", () -> GameScreen.currentEvent == SCRATCH);
        waitFor("the field", GamePlayer::onField);
        assertFalse(active(SCRATCH));
        assertEquals(areas, field.hotspots.size());

        // kind 1: a menu of the targets; the row picked is the one fired
        EventDef e = scratch(new short[0][]);
        e.kind = 1;
        e.targets = new short[][] {{4, -1, -1}, {5, -1, -1}};
        // Kind 1 opens a menu (state 2) rather than starting at once, so the keys answer it: Down
        // then Fire picks the second row, whose target 5 becomes active while 4 does not.
        freeze();
        field.trigger(SCRATCH);
        unfreeze();
        waitFor("the menu", () -> field.state == 2);
        press(DOWN);
        press(FIRE);
        waitFor("the field", GamePlayer::onField);
        assertFalse(active(4));
        assertTrue(active(5));

        // kind 3: of the options that hold (a potion, member 0 at level 1; not a ruby) only the last fires
        e = scratch(new short[0][]);
        e.kind = 3;
        e.targets = new short[][] {{4, -1, -1}, {6, -1, -1}, {8, -1, -1}};
        // Options are paired with targets by row and the last that holds wins: the potion is held
        // and member 0 is at level 1, the ruby is not held, so the second row's target 6 is
        // activated.
        e.options = new short[][] {{0, POTION, 1}, {1, 1, 1}, {0, RUBY, 1}};
        assertTrue(starts(SCRATCH, null));
        assertFalse(active(4));
        assertTrue(active(6));
        assertFalse(active(8));

        // an event with a mission first loads that map (here the forest) through the loading screen
        e = scratch(new short[0][]);
        // Mission 1 with sub 1 loads map 1 and places the leader at tile x 2.
        e.mission = 1;
        e.missionSub = 1;
        assertTrue(starts(SCRATCH, null));
        assertEquals(1, map().mapId);
        assertEquals(2, leader().tileX);
        // A non-null setRows entry for each actor's resourceId shows the loading screen loaded
        // every actor's resources.
        for (int i = 0; i < map().actors.length; ++i) {
            assertTrue(GameEngine.sceneData.setRows[map().actors[i].resourceId] != null);
        }
    }
}
