/*
 * Drives saving into a record slot and reading it back, first through the field menu's load page
 * and then through Continue on the title, and compares the game's static state before and after.
 * toSlots and saveIn navigate by simulated key presses and wait on field.state, so each step
 * relies on the state the previous press left. saved() flattens every saved value into one
 * labelled string, so a single assertEquals shows any value that did not survive the round trip.
 * Both tests share the one game started in start(). The name-ascending order runs saveThenLoad
 * first and theSaveReads last, because the second test leaves the game in a battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J13 save and load: the field menu's save page (three slots of RecordStore "RMS") and its load
 * page, and Continue on the title. The second test ends in a battle, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends MenuPlayer {

    @BeforeClass
    public static void start() {
        // Runs once for the class: both tests go on from the field this reaches, so neither starts
        // a new game of its own.
        newGameToField();
    }

    /** Field menu, save page (right soft key, left twice), the list opened on slot 0. */
    static void toSlots() {
        press(SOFT_RIGHT);
        press(LEFT, 2);
        // Checks that the menu landed on the save page before FIRE, so a changed menu layout fails
        // here rather than acting on some other page.
        assertEquals(7, field.state);
        press(FIRE);
    }

    /** Saves in the slot (0..2) and waits until the save page is back. */
    static void saveIn(int slot) {
        toSlots();
        // Slot 0 is highlighted when the list opens, so DOWN pressed slot times reaches the slot:
        // slot 2 takes two presses, slot 0 none.
        press(DOWN, slot);
        press(FIRE);
        // State 9 follows straight after FIRE; the two waits then follow it through 10 and back to
        // the save page 7, so the record is written before the caller reads the store.
        assertEquals(9, field.state);
        waitFor("the save", () -> field.state == 10);
        waitFor("the slots", () -> field.state == 7);
    }

    @Test
    public void saveThenLoadFromTheFieldMenu() {
        // Walks down until the leader's pixel y reaches 14 * 16 = 224, row 14 on 16-pixel tiles, a
        // position that differs from where the load starts from.
        walk(DOWN, () -> leader().y >= 14 * 16);
        Hero.gold = 42;
        GameCanvas.addItemById((short) 13);
        // The clock keeps running, so the stored time can only be checked against a range: from
        // this value up to the play time at the check.
        long time = GameCanvas.playTime;
        saveIn(1);
        // the slot shows the leader's level, the play time and the map's name, read back from the store
        field.loadRecords();
        assertEquals(leader().level, GameCanvas.slotLevels[1]);
        assertTrue(GameCanvas.slotTimes[1] >= time && GameCanvas.slotTimes[1] <= GameCanvas.playTime);
        assertEquals(GameScreen.gameState.currentMap.nameId, GameCanvas.slotMapNames[1]);
        // Slot 0 is not saved in this test and reads -1 as its level, the value the record list
        // gives an empty slot.
        assertEquals(-1, GameCanvas.slotLevels[0]);
        backToField();

        // Moves off the saved tile and clears the gold and the bag, so each value checked after
        // loading can only have come from the record.
        walk(UP, () -> leader().y <= 12 * 16);
        Hero.gold = 0;
        GameCanvas.inventory.removeAllElements();
        // load page: right from the save page, slot 1
        toSlots();
        // RIGHT turns the save page (state 7) into the load page (state 8); DOWN then moves from
        // slot 0 to slot 1.
        press(RIGHT);
        assertEquals(8, field.state);
        press(DOWN);
        press(FIRE);
        waitFor("the field", GamePlayer::onField);
        // Tile (5, 14) is where the first walk stopped: y reached 14 * 16, which is row 14 on
        // 16-pixel tiles.
        assertEquals(5, leader().tileX);
        assertEquals(14, leader().tileY);
        assertEquals(42, Hero.gold);
        assertNotNull(inBag(13));
    }

    /** Everything the save keeps, as text. */
    static String saved() {
        // The values go in a fixed order with labels, so equal state always gives an equal string,
        // and a mismatch shows which value differs.
        StringBuilder s = new StringBuilder();
        s.append("leader ").append(GameCanvas.selectedUnit).append(" at ").append(leader().tileX).append(',')
                .append(leader().tileY).append(" facing ").append(leader().facing).append(" map ")
                .append(GameScreen.gameState.currentMap.mapId).append(" gold ").append(Hero.gold)
                .append(" flags ").append(java.util.Arrays.toString(GameConstants.flags)).append(" party ")
                .append(GameCanvas.partySize).append('/').append(GameCanvas.reserves)
                .append(java.util.Arrays.toString(GameCanvas.partyOrder)).append('\n');
        // One line for every unit, not only the party members, so reserve units' stats, skills and
        // equipment are compared too.
        for (int i = 0; i < GameCanvas.units.length; ++i) {
            Hero h = GameCanvas.units[i];
            // The four worn items go to item(), which reads their fields directly, so every unit
            // must hold a non-null item in each of the four slots here.
            s.append("unit ").append(i).append(": lv ").append(h.level).append(" hp ").append(h.hp).append('/')
                    .append(h.maxHp).append(" mp ").append(h.mp).append('/').append(h.maxMp).append(" stats ")
                    .append(h.attack).append(',').append(h.defense).append(',').append(h.magic).append(',')
                    .append(h.resist).append(',').append(h.speed).append(',').append(h.luck).append(" exp ")
                    .append(h.exp).append('/').append(h.nextExp).append(" skills ")
                    .append(java.util.Arrays.deepToString(h.skillEntries)).append(' ').append(h.skillCount)
                    .append(" sprites ").append(h.faceIndex).append(',').append(h.resourceId).append(',')
                    .append(h.animId).append(',').append(h.spriteKind).append(" kind ").append(h.kind)
                    .append(" shown ").append(h.visible).append(" in party ").append(h.inParty).append(" charm ")
                    .append(h.charmEffect).append(',').append(h.charmPower).append(" slots ")
                    .append(h.weaponType).append(h.armorType).append(h.accessoryType).append(h.charmType)
                    .append(" base ").append(h.baseWeaponId).append(',').append(h.baseArmorId).append(',')
                    .append(h.baseAccessoryId).append(',').append(h.baseCharmId).append(" worn ")
                    .append(item(h.weapon)).append(item(h.armor)).append(item(h.accessory)).append(item(h.charm))
                    .append('\n');
        }
        s.append("bag");
        for (int i = 0; i < GameCanvas.inventory.size(); ++i) {
            s.append(item((Item) GameCanvas.inventory.elementAt(i)));
        }
        // NPC visibility, life and action lists, then every map actor's current pixel position, so
        // a hidden NPC or a changed NPC script that is not restored shows as a difference.
        s.append("\nnpcs ").append(java.util.Arrays.toString(Actor.actorVisible))
                .append(java.util.Arrays.toString(Actor.actorAlive))
                .append(java.util.Arrays.deepToString(Actor.actionLists));
        for (int i = 0; i < GameScreen.gameState.currentMap.actors.length; ++i) {
            s.append(' ').append(GameScreen.gameState.currentMap.actors[i].x).append(',')
                    .append(GameScreen.gameState.currentMap.actors[i].y);
        }
        // Mission state: the active count, each event's active mark, then the dirty flags and
        // every script slot's state and entries, which hold the changed NPC script.
        s.append("\nmissions ").append(field.activeEvents).append(" marks");
        for (int i = 0; i < field.events.length; ++i) {
            s.append(' ').append(field.events[i].active);
        }
        s.append(" slots ").append(java.util.Arrays.toString(GameScreen.dirtyFlags));
        for (int i = 0; i < GameScreen.slots.length; ++i) {
            s.append(' ').append(GameScreen.slots[i].state)
                    .append(java.util.Arrays.deepToString(GameScreen.slots[i].entries));
        }
        return s.toString();
    }

    /**
     * One item becomes a bracketed group: id, count, the eight bonuses, the effect, the
     * used-socket count, then one id per socket.
     */
    static String item(Item it) {
        StringBuilder s = new StringBuilder(" [").append(it.id).append(" x").append(it.count).append(' ')
                .append(it.hpBonus).append(',').append(it.mpBonus).append(',').append(it.attackBonus).append(',')
                .append(it.defenseBonus).append(',').append(it.magicBonus).append(',').append(it.resistBonus)
                .append(',').append(it.speedBonus).append(',').append(it.luckBonus).append(" effect ")
                .append(it.effectId).append(',').append(it.effectPower).append(" gems ").append(it.socketsUsed);
        // An item with no socket array writes nothing more. An empty socket writes -1, so the
        // bag's sword with a ruby in socket 1 ends in ",-1,17".
        for (int i = 0; it.sockets != null && i < it.sockets.length; ++i) {
            s.append(',').append(it.sockets[i] == null ? -1 : it.sockets[i].id);
        }
        return s.append(']').toString();
    }

    @Test
    public void theSaveReadsBackWhole() {
        // given: the leader off the map's start tile, Lina joined (as script command 6 does), a
        // gem in Aren's sword, a socketed sword and potions in the bag, a mission marked done, an
        // NPC gone, an NPC's script changed
        int x = leader().x;
        // Walks until x has grown by 32 px, two tiles, so the restored position can only match if
        // the record's position is used.
        walk(RIGHT, () -> leader().x >= x + 32);
        // Joins Lina by hand: her index 1 goes after the current members, she is marked in the
        // party, and both counts grow, the same values the join command changes.
        GameCanvas.partyOrder[GameCanvas.partySize] = 1;
        GameCanvas.units[1].inParty = true;
        ++GameCanvas.partySize;
        ++GameCanvas.reserves;
        GameCanvas.units[1].hp = 33;
        Item ruby = new Item();
        ruby.init((short) 17);
        // Socket 0 of Aren's equipped weapon takes a new ruby that was never in the bag.
        GameCanvas.attachSubItem(GameCanvas.units[0].weapon, 0, ruby);
        GameCanvas.addItemById((short) 6);
        GameCanvas.addItemById((short) 17);
        // Socket 1 of the bag's long sword takes the bag's ruby; the loop then adds five potions
        // (id 12).
        GameCanvas.attachSubItem(inBag(6), 1, inBag(17));
        for (int i = 0; i < 5; ++i) {
            GameCanvas.addItemById((short) 12);
        }
        Hero.gold = 321;
        // Each of these lines changes a different part of the record: an event's mark, an NPC's
        // visibility and an entry in script slot 1.
        field.events[3].active = 0;
        Actor.actorVisible[2] = false;
        GameScreen.slots[1].applyChange(1, 0, (short) 4, (byte) 0);

        saveIn(2);
        // The snapshot is taken right after the save finishes, before control returns to the
        // field.
        String before = saved();
        backToField();

        // back to the title (system menu), Continue, slot 2
        press(SOFT_LEFT);
        // These presses lead through the system menu back to the title; the wait makes sure the
        // title is current and on its main menu before any key goes to it.
        press(UP);
        press(FIRE);
        press(SOFT_LEFT);
        waitFor("the title", () -> GameScreenCanvas.currentScreen == canvas.titleScreen && canvas.titleScreen.state == 1);
        // Gold is zeroed on the title, so the comparison below can only pass if loading restores
        // it.
        Hero.gold = 0;
        // RIGHT steps the main menu to Continue, FIRE opens the slots, and DOWN twice reaches slot
        // 2.
        press(RIGHT);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        waitFor("the field", GamePlayer::onField);
        // The whole snapshot must match, including NPC positions and the units outside the party.
        assertEquals(before, saved());

        // the whole party goes into a battle (as script command 13 does), each with its portrait
        field.assignUnits(true, 1, new short[] {0, -1});
        waitFor("the battle", () -> GameScreenCanvas.currentScreen == canvas.battleScreen && canvas.battleScreen.state > 0);
        assertEquals(2, canvas.battleScreen.heroes.length);
        // Each battle hero must be the very unit that partyOrder names, so the battle uses the
        // loaded units, and each hero's animId row must be loaded for its portrait.
        for (int i = 0; i < 2; ++i) {
            assertSame(GameCanvas.units[GameCanvas.partyOrder[i]], canvas.battleScreen.heroes[i]);
            assertNotNull(GameEngine.sceneData.setRows[canvas.battleScreen.heroes[i].animId]);
        }
    }
}
