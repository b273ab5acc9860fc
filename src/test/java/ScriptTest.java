/*
 * Plays two scripts from the game data on the forest map, and a hand-built list of stat commands,
 * then checks what each one changed. run() loads a script into the field while the game loop is
 * frozen and then steps frame by frame. It presses FIRE through the text states and calls a probe
 * every frame, so short-lived effects, such as a member shown for a few frames, are caught in the
 * shared seen flags. The single test depends on its order: the first script joins Lina, and the
 * ending later makes her leader and sends her away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The script commands, grouped: two scripts of the data run through GameScreen.load in the forest,
 * and every command lands before the next one runs. The wanderer's script: words (9), her path
 * (1), hide an NPC (4), join (6), show a member at a tile (2) and at the leader (3), turn about
 * (22), hide a member (4), take an item (18), take gold (19), raise a level (23). The ending:
 * words over a picture (10), switch the leader (5) and back, leave (7), rest (8), the end (21).
 * Between them, stat changes (23) given to the field as a script it has read.
 */
public class ScriptTest extends MapPlayer {

    static final int POTION = 12, WANDERER = 2;

    /** Runs script id of event file n from the field; each frame until the field (or the end) calls the probe. */
    static void run(int id, int n, Runnable probe) {
        // The loop is frozen so the field cannot run a frame while the script is only half loaded.
        freeze();
        field.load((short) id, (byte) n);
        unfreeze();
        // Allows at most 2000 frames. When they run out the method returns without failing, so a
        // stuck script is caught by the assertions that follow.
        for (int i = 0; i < 2000; ++i) {
            frames(1);
            probe.run();
            // States 5 and 56 wait for a key, so FIRE moves them on; the run ends on the field or
            // in state 54.
            if (field.state == 5 || field.state == 56) {
                press(FIRE);
            } else if (onField() || field.state == 54) {
                return;
            }
        }
    }

    /**
     * The probes set these flags with |=, so a condition that held on any single frame stays true;
     * each index belongs to one check.
     */
    static boolean[] seen = new boolean[8];

    /** A stat command (23) for Aren: operation 0 takes the amount off, 1 adds it. */
    static Command stat(int statId, int operation, int amount) {
        Command command = new Command();
        command.type = 23;
        command.statId = (short) statId;
        command.operation = (byte) operation;
        command.amount = amount;
        return command;
    }

    @Test
    public void scriptsRunEachCommandInTurn() {
        newGameToTheForest();
        Actor wanderer = npc(WANDERER);
        Hero lina = GameCanvas.units[1];
        assertEquals(1, GameCanvas.partySize);
        assertEquals(2, EventTest.count(POTION));
        Hero.gold = 10;
        int level = lina.level;

        run(1, 1, () -> {
            seen[0] |= wanderer.tileY == 8 && Actor.actorVisible[WANDERER];
            seen[1] |= GameCanvas.partySize == 2 && lina.visible && lina.tileX == 8 && lina.tileY == 8;
            seen[2] |= lina.visible && lina.x == leader().x && lina.y == leader().y && lina.rotation >= 0;
        });
        assertTrue(onField());
        assertTrue("she walked to (8, 8)", seen[0]);
        assertFalse(Actor.actorVisible[WANDERER]);
        assertTrue("member 1 shown where she went", seen[1]);
        assertTrue("member 1 shown at the leader, turning", seen[2]);
        assertFalse(lina.visible);
        assertEquals(2, GameCanvas.partySize);
        assertEquals(2, GameCanvas.reserves);
        assertEquals(1, GameCanvas.partyOrder[1]);
        assertTrue(lina.inParty);
        assertEquals(1, EventTest.count(POTION));
        // Gold was 10 before the script, so 0 means the take-gold command removed all of it.
        assertEquals(0, Hero.gold);
        assertEquals(level + 1, lina.level);

        Hero aren = GameCanvas.units[0];
        // stats (23) move by the amount: the move step up 3 and down 1, HP and MP down
        int step = aren.moveStep, hp = aren.hp, mp = aren.mp;
        freeze();
        // Stat 0 gets +3 and then -1, which nets step + 2; stat 2 loses 5 and stat 3 loses 2,
        // which the HP and MP checks below match.
        field.commands = new Command[] {stat(0, 1, 3), stat(0, 0, 1), stat(2, 0, 5), stat(3, 0, 2)};
        // The commands, the group settings and the state change are all set while frozen, so the
        // field picks them up together on its next frame.
        GameScreen.groupSize = 1;
        GameScreen.groupChained = false;
        field.changeState(field.state, (byte) 3);
        unfreeze();
        waitFor("the field", GamePlayer::onField);
        assertEquals(step + 2, aren.moveStep);
        assertEquals(hp - 5, aren.hp);
        assertEquals(mp - 2, aren.mp);

        // Script 7 of file 0 is the ending. Its probe notes the flash (state 59), the picture
        // (state 56 with digitImages[1] loaded) and text while Lina leads.
        run(7, 0, () -> {
            seen[3] |= field.state == 59;
            seen[4] |= field.state == 56 && GameCanvas.digitImages[1] != null;
            seen[5] |= field.state == 5 && GameCanvas.selectedUnit == 1 && lina.visible && !aren.visible;
        });
        assertTrue("the flash", seen[3]);
        assertTrue("the picture", seen[4]);
        assertTrue("Lina leads while she speaks", seen[5]);
        // The ending never returns to the field, so run stops at state 54.
        assertEquals(54, field.state);
        assertEquals(0, GameCanvas.selectedUnit);
        assertTrue(aren.visible);
        assertEquals(1, GameCanvas.partySize);
        assertEquals(1, GameCanvas.reserves);
        assertTrue(lina.visible);
        assertEquals(11, lina.tileX);
        assertEquals(8, lina.tileY);
        assertEquals(6, aren.stance);
        assertEquals(100, aren.timer);
        assertEquals(1, aren.level);
        // the ending text, then the main menu
        for (int i = 0; i < 100 && GameScreenCanvas.currentScreen != canvas.titleScreen; ++i) {
            press(FIRE);
            frames(10);
        }
        waitFor("the main menu", () -> GameScreenCanvas.currentScreen == canvas.titleScreen && canvas.titleScreen.state == 1);
    }
}
