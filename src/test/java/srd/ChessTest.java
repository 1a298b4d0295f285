/*
 * Starts the Chess MIDlet in MicroEmulator's headless emulator before each test, then sends it key
 * codes for game actions through the emulator's display access. Checks read the canvas's cursor
 * fields cx and cy, its ismoving flag, its board array pole, and colours taken from an offscreen
 * paint. Each key is followed by sync, so checks see the state after that key and its repaint.
 * showCurrent fetches the canvas again after start and after startApp, so later checks use the
 * displayable that is current then.
 */
package srd;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** Runs the MIDlet in MicroEmulator's headless emulator and plays it through its keys. */
public class ChessTest {

    Chess midlet;
    Display display;
    ChessCanvas canvas;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "srd.Chess"});
        midlet = (Chess) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        showCurrent();
    }

    private void showCurrent() throws InterruptedException {
        sync();
        canvas = (ChessCanvas) display.getCurrent();
    }

    /** Waits until the emulator's event thread has handled what is queued, and the paint that it queued. */
    private void sync() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The outer runnable runs after the events already queued, and the inner one is queued
        // behind anything those events queued, such as a repaint. The latch therefore opens only
        // after both, and the five-second wait fails the test instead of hanging.
        display.callSerially(() -> display.callSerially(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void press(int... gameActions) throws InterruptedException {
        for (int action : gameActions) {
            // getKeyCode maps each game action to this device's key code, so the tests do not
            // depend on the emulated keypad layout.
            displayAccess().keyPressed(canvas.getKeyCode(action));
            sync();
        }
    }

    /** The colour at the middle of a square, with the canvas painted on an image of its size. */
    private int centre(int col, int row) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] argb = new int[1];
        // Integer division gives one square's size, e.g. a 240-wide canvas gives sx = 30, so
        // column 1's centre is at x = 30 + 15 = 45.
        int sx = canvas.getWidth() / 8, sy = canvas.getHeight() / 8;
        image.getRGB(argb, 0, 1, col * sx + sx / 2, row * sy + sy / 2, 1, 1);
        // Masking drops the alpha byte so colours compare as 0xRRGGBB.
        return argb[0] & 0xFFFFFF;
    }

    private void assertCursor(int col, int row) {
        assertEquals(col, canvas.cx);
        assertEquals(row, canvas.cy);
    }

    private void assertStartBoard() {
        assertEquals(0xFFFFFF, centre(0, 0));
        assertEquals(0x00FFFF, centre(1, 0));
        assertEquals(0xFF0000, centre(0, 3));
        assertEquals(0xFF00FF, centre(0, 7));
        // The cursor starts at column 0, row 7, and pole is indexed row first, so pole[7][0] is
        // the square under it.
        assertCursor(0, 7);
        assertFalse(canvas.ismoving);
    }

    @Test
    public void startShowsTheBoardAndResumeShowsAFreshOne() throws Exception {
        assertStartBoard();
        // Lifting and moving a piece first means a board matching the start can only come from the
        // restart.
        press(FIRE, UP);
        // Calling startApp again on the running MIDlet stands in for the emulator resuming it.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        showCurrent();
        assertStartBoard();
    }

    @Test
    public void directionKeysMoveTheCursor() throws Exception {
        press(UP, UP, RIGHT, DOWN, RIGHT, LEFT);
        assertCursor(1, 6);
    }

    @Test
    public void cursorStaysOnTheBoardAtAnEdge() throws Exception {
        // At the bottom-left corner, LEFT and DOWN leave the cursor where it is, and eight RIGHTs
        // stop at column 7.
        press(LEFT, DOWN);
        assertCursor(0, 7);
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertCursor(7, 7);
        press(UP);
        // Keys queued while the event thread is held are both handled before the paint they ask for.
        synchronized (this) {
            display.callSerially(() -> { synchronized (ChessTest.this) { } });
            // After UP the cursor is at (7, 6), so RIGHT stays at the edge and FIRE lifts the
            // piece at pole[6][7].
            displayAccess().keyPressed(canvas.getKeyCode(RIGHT));
            displayAccess().keyPressed(canvas.getKeyCode(FIRE));
        }
        sync();
        assertTrue(canvas.ismoving);
        assertEquals(0, canvas.pole[6][7]);
    }

    @Test
    public void fireLiftsAMagentaPiece() throws Exception {
        press(FIRE, UP);
        assertTrue(canvas.ismoving);
        assertEquals(0, canvas.pole[7][0]);
        assertEquals(0x404040, centre(0, 6));
    }

    @Test
    public void fireOnAnEmptySquareOrACyanPieceLiftsNothing() throws Exception {
        press(UP, FIRE);
        assertFalse(canvas.ismoving);
        press(UP, UP, UP, UP, RIGHT, FIRE);
        assertFalse(canvas.ismoving);
        // Square (1, 2) keeps its value of 2, so FIRE did not take that piece.
        assertEquals(2, canvas.pole[2][1]);
    }

    @Test
    public void fireWhileCarryingPutsThePieceOnAnEmptySquare() throws Exception {
        press(FIRE, UP, FIRE);
        assertFalse(canvas.ismoving);
        assertEquals(1, canvas.pole[6][0]);
        assertEquals(0, canvas.pole[7][0]);
    }

    @Test
    public void puttingDownOnATakenSquareSendsThePieceBack() throws Exception {
        // The second UP stops on row 5, which holds a piece, so putting down there sends the
        // carried piece back to row 7.
        press(FIRE, UP, UP, FIRE);
        assertFalse(canvas.ismoving);
        assertEquals(1, canvas.pole[7][0]);
        assertEquals(1, canvas.pole[5][0]);
    }

    @Test
    public void exitCommandOnTheLeftSoftKeyEndsTheMidlet() throws Exception {
        Command exit = null;
        // If several buttons are named SOFT1, the last one's command is kept.
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            if (((SoftButton) button).getName().equals("SOFT1")) {
                exit = ((SoftButton) button).getCommand();
            }
        }
        assertEquals("Выход", exit.getLabel());
        displayAccess().commandAction(exit, displayAccess().getCurrent());
        // Once the MIDlet ends it has no context, and the emulator's launcher becomes the current
        // MIDlet.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
