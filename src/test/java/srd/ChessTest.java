package srd;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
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

    static final int WHITE = 0xFFFFFF, RED = 0xFF0000, MAGENTA = 0xFF00FF, CYAN = 0x00FFFF, GREY = 0x404040;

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
        display.callSerially(() -> display.callSerially(done::countDown));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void press(int... gameActions) throws InterruptedException {
        for (int action : gameActions) {
            displayAccess().keyPressed(canvas.getKeyCode(action));
            sync();
        }
    }

    /** The canvas painted at 240x240, so each square is 30 pixels. */
    private Image screen() {
        Image image = Image.createImage(240, 240);
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int[] pixels(Image image, int x, int y, int w, int h) {
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, x, y, w, h);
        return argb;
    }

    private static int rgb(Image screen, int x, int y) {
        return pixels(screen, x, y, 1, 1)[0] & 0xFFFFFF;
    }

    private static int centre(Image screen, int col, int row) {
        return rgb(screen, col * 30 + 15, row * 30 + 15);
    }

    /** The cursor's inner line runs down the left side of its square, below the readout. */
    private static boolean cursorAt(Image screen, int col, int row) {
        return rgb(screen, col * 30 + 1, row * 30 + 27) == 0;
    }

    private void assertReadout(String col, String row, String value) {
        Image expected = Image.createImage(30, 30);
        Graphics g = expected.getGraphics();
        g.setColor(0, 0, 0);
        g.drawString(col, 0, 0, 0);
        g.drawString(row, 0, 11, 0);
        g.drawString(value, 7, 0, 0);
        assertArrayEquals(pixels(expected, 0, 0, 30, 30), pixels(screen(), 0, 0, 30, 30));
    }

    private void assertStartBoard() {
        Image screen = screen();
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int want = (col + row) % 2 == 0 ? WHITE : RED;
                if (want == RED && row < 3) {
                    want = CYAN;
                } else if (want == RED && row > 4) {
                    want = MAGENTA;
                }
                assertEquals("square " + col + "," + row, want, centre(screen, col, row));
            }
        }
        assertTrue(cursorAt(screen, 0, 7));
        assertReadout("0", "7", "1");
    }

    @Test
    public void startShowsTheBoardAndResumeShowsAFreshOne() throws Exception {
        assertStartBoard();
        press(FIRE, UP);
        MIDletBridge.getMIDletAccess(midlet).startApp();
        showCurrent();
        assertStartBoard();
    }

    @Test
    public void directionKeysMoveTheCursorAndTheReadout() throws Exception {
        press(UP, UP, RIGHT, DOWN, RIGHT, LEFT);
        Image screen = screen();
        assertTrue(cursorAt(screen, 1, 6));
        assertFalse(cursorAt(screen, 0, 7));
        assertReadout("1", "6", "1");
    }

    @Test
    public void cursorStaysOnTheBoardAtAnEdge() throws Exception {
        press(LEFT, DOWN);
        assertTrue(cursorAt(screen(), 0, 7));
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
        }
        assertTrue(cursorAt(screen(), 7, 7));
    }

    @Test
    public void fireLiftsAMagentaPiece() throws Exception {
        press(FIRE, UP);
        Image screen = screen();
        assertEquals(RED, centre(screen, 0, 7));
        assertEquals(GREY, centre(screen, 0, 6));
    }

    @Test
    public void fireOnAnEmptySquareOrACyanPieceLiftsNothing() throws Exception {
        press(UP, FIRE, DOWN);
        Image screen = screen();
        assertEquals(WHITE, centre(screen, 0, 6));
        assertEquals(MAGENTA, centre(screen, 0, 7));
        press(UP, UP, UP, UP, UP, RIGHT, FIRE, DOWN);
        screen = screen();
        assertEquals(CYAN, centre(screen, 1, 2));
        assertEquals(WHITE, centre(screen, 1, 3));
    }

    @Test
    public void fireWhileCarryingPutsThePieceOnAnEmptySquare() throws Exception {
        press(FIRE, UP, FIRE, DOWN);
        Image screen = screen();
        assertEquals(MAGENTA, centre(screen, 0, 6));
        assertEquals(RED, centre(screen, 0, 7));
    }

    @Test
    public void puttingDownOnATakenSquareSendsThePieceBack() throws Exception {
        press(FIRE, UP, UP, FIRE, UP);
        Image screen = screen();
        assertEquals(MAGENTA, centre(screen, 0, 7));
        assertEquals(MAGENTA, centre(screen, 0, 5));
        assertEquals(WHITE, centre(screen, 0, 4));
    }

    @Test
    public void exitCommandOnTheLeftSoftKeyEndsTheMidlet() throws Exception {
        Command exit = null;
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            if (((SoftButton) button).getName().equals("SOFT1")) {
                exit = ((SoftButton) button).getCommand();
            }
        }
        assertEquals("Выход", exit.getLabel());
        DisplayAccess displayAccess = displayAccess();
        displayAccess.commandAction(exit, displayAccess.getCurrent());
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
