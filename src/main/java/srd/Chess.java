/*
 * Starts the program by showing a new ChessCanvas with an exit command whose listener is this
 * object; choosing that command calls destroyApp and then notifyDestroyed.
 */
package srd;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Chess extends MIDlet implements CommandListener {
    
    private Command exit = new Command("Выход", Command.EXIT, 1);
    private ChessCanvas canvas;
    
    /**
     * Each call builds a new canvas, so the board returns to its starting layout whenever startApp
     * runs.
     */
    public void startApp() {
        canvas = new ChessCanvas();
        canvas.addCommand(exit);
        canvas.setCommandListener(this);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void destroyApp(boolean unconditional) {
    }

    public void pauseApp() {
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == exit) {
            destroyApp(false);
            this.notifyDestroyed();
        }
    }
}
