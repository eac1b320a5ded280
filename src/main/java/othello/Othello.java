/*
 * MIDlet entry point: opens the display and the shared save store at construction, builds the
 * board canvas on the first start and reuses it after a pause, and saves the game when destroyed.
 */
package othello;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Othello extends MIDlet {

    public BoardCanvas canvas;
    public Display display;
    public SaveStore store;

    public Othello() {

        display = Display.getDisplay(this);
        store = SaveStore.open("OthelloData");
    }

    public void startApp() {

        showGame();
    }

    public void showGame() {

        if (canvas == null) {

            canvas = new BoardCanvas(this);
        }
        display.setCurrent(canvas);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

        canvas.saveGame();
    }

    public void quit() {

        // The platform does not call destroyApp after notifyDestroyed, so calling it here is what
        // saves the game on exit.
        destroyApp(false);
        notifyDestroyed();
    }
}
