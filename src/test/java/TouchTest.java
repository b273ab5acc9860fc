/*
 * Plays every title menu by taps alone, then exits the MIDlet. After the sound prompt, the test
 * sets the display to 360 × 360 and calls sizeChanged, so every coordinate tapped after that is in
 * this frame. Each tap or pair of taps is followed by a check of the title state or the cursor, so
 * a missed hit fails at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * The title's menus by taps (GameScreen2 hitConfirm, hitMenu, hitOptions, hitSelect, hitGrid,
 * hitBack, hitExit, hitStart), after the screen was resized to its own size as MicroEmulator's
 * Resize button does (which calls sizeChanged).
 */
public class TouchTest extends TitlePlayer {

    @Test
    public void theTitleByTaps() {
        startGame();
        title = canvas.titleScreen;
        waitFor("the sound prompt", () -> title.state == 6);
        tap(335, 350); // bottom right: no sound
        assertFalse(GameCanvas.soundEnabled);
        waitFor("the main menu", () -> title.state == 1);

        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 360, 360));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();

        // main menu: the right arrow, the left arrow, the entry itself
        tap(225, 334);
        tap(225, 334);
        assertEquals(2, cursor());
        tap(136, 334);
        assertEquals(1, cursor());
        tap(180, 336);
        assertEquals(3, title.state);
        // the slots: a tap picks slot 1, a second one would load it, but it is empty; the corner goes back
        tap(180, 177);
        assertEquals(1, GameCanvas.selectedSlot);
        tap(180, 177);
        assertEquals(3, title.state);
        tap(261, 275);
        assertEquals(1, title.state);

        // sound: a tap picks "off", a second one confirms it
        tap(225, 334);
        tap(225, 334);
        tap(180, 336);
        assertEquals(5, title.state);
        tap(180, 207);
        assertEquals(1, cursor());
        tap(180, 207);
        assertEquals(1, title.state);
        assertEquals(3, cursor());

        // help: the arrows turn the page, the corner goes back
        tap(225, 334);
        tap(180, 336);
        assertEquals(2, title.state);
        tap(224, 101);
        assertEquals(1, cursor());
        tap(134, 101);
        assertEquals(0, cursor());
        tap(99, 275);
        assertEquals(1, title.state);
        assertEquals(4, cursor());

        // about: any tap goes back
        tap(225, 334);
        tap(180, 336);
        assertEquals(4, title.state);
        tap(180, 180);
        assertEquals(1, title.state);

        // exit: bottom left is no, bottom right is yes, and yes again on the last screen
        tap(225, 334);
        tap(180, 336);
        assertEquals(14, title.state);
        tap(5, 354);
        assertEquals(1, title.state);
        tap(180, 336);
        tap(354, 354);
        assertEquals(-8, title.state);
        // The last yes is a single pointerPressed at the bottom right, with no release, and the
        // MIDlet then ends.
        canvas.pointerPressed(335, 350);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
