/*
 * Checks the sound switch and the music players on the title and on the map. start() answers the
 * sound prompt with sound on. The name-ascending order runs the menu test first; it leaves sound
 * on and the title on its main menu, from where the second test starts a new game. Hiding the
 * canvas must drop the map track's player, and showing it again must recreate the player for the
 * same track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J5 sound: on at the start prompt, the title track; off and on again in the Sound menu; the
 * current track resumes when the game is shown again. With no audio device (the test machine)
 * MicroEmulator's MIDI player opens no sequencer, so a track the game starts stays PREFETCHED
 * there; with one it is STARTED.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest extends TitlePlayer {

    @BeforeClass
    public static void start() {
        startToMenu(SOFT_LEFT);
    }

    @Test
    public void soundOnAndOffInTheMenu() {
        assertTrue(GameCanvas.soundEnabled);
        // the title track, looped
        assertEquals(0, GameCanvas.currentTrack);
        assertEquals(-1, GameCanvas.currentLoops);
        assertTrue(GameCanvas.players[0].getState() >= Player.PREFETCHED);

        // Sound menu: the second choice turns it off, back on the Sound entry
        choose(3);
        assertEquals(5, title.state);
        press(DOWN);
        press(FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(1, title.state);
        assertEquals(3, cursor());
        // Kept so the check below can show that turning sound back on builds a new player instead
        // of reusing this one.
        Player offPlayer = GameCanvas.players[0];
        // back from the Sound menu changes nothing
        press(FIRE);
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(3, cursor());

        // the first choice turns it on: the title track again
        press(FIRE);
        // When the Sound menu opens, its cursor starts on the first choice, so FIRE at 0 turns
        // sound on.
        assertEquals(0, cursor());
        press(FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.currentTrack);
        assertNotSame("the title track is started anew", offPlayer, GameCanvas.players[0]);
        assertEquals(1, title.state);
    }

    @Test
    public void theMapTrackResumesAfterAnInterruption() {
        choose(0);
        waitFor("the map", () -> GameScreenCanvas.currentScreen == canvas.missionManager);
        frames(2);
        // The map's track is column 2 of the channel's row in tableBytes, read after two frames so
        // the map has had time to start it; the title track is 0.
        int track = GameConstants.tableBytes[GameScreen.gameState.channel][2];
        assertEquals(track, GameCanvas.currentTrack);
        assertTrue(track != 0);

        // something else takes the screen (a call), then the game comes back
        Display display = Display.getDisplay(app);
        display.setCurrent(new Form("call"));
        // Once gameReady is false the track's player must be gone; after the canvas is shown
        // again, the player for the same track comes back before any key is pressed.
        waitFor("the game to be hidden", () -> !canvas.gameReady);
        assertEquals(null, GameCanvas.players[track]);
        display.setCurrent(canvas);
        waitFor("the track to resume", () -> GameCanvas.players[track] != null);
        assertEquals(track, GameCanvas.currentTrack);
        // the next key resumes play
        frames(3);
        // It is the key press that sets gameReady again; the track stays the same.
        press(FIRE);
        assertTrue(canvas.gameReady);
        assertEquals(track, GameCanvas.currentTrack);
        assertNotNull(GameCanvas.players[track]);
    }
}
