package othello;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator with no window and plays on its event thread as the keypad and menu do. */
final class Phone {

    static final File HOME = new File("target/phone-home").getAbsoluteFile();

    final Othello app;
    final BoardCanvas canvas;

    private Phone(Othello app) {

        this.app = app;
        this.canvas = app.canvas;
    }

    /** Starts the game on an empty "OthelloData" store. */
    static Phone start() throws Exception {

        // A game still running from an earlier test would save over the new store when the emulator ends it.
        Object running = MIDletBridge.getCurrentMIDlet();
        if (running instanceof Othello) {

            new Phone((Othello)running).run(((Othello)running)::quit);
        }
        // Every test then starts on an empty store.
        delete(HOME);
        return restart();
    }

    /** Starts the game again on the store the last run left. */
    static Phone restart() throws Exception {

        // The file record store lives under user.home, so a second start in this JVM reads what the first wrote.
        System.setProperty("user.home", HOME.getPath());
        // Remembered so the loop below waits for a new MIDlet, not the one already running.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "othello.Othello"});
        // 500 tries 10 ms apart, about five seconds.
        for (int i = 0; i < 500; ++i) {

            Object current = MIDletBridge.getCurrentMIDlet();
            if (current != before && current instanceof Othello && ((Othello)current).canvas != null) {

                Phone phone = new Phone((Othello)current);
                phone.settle();
                return phone;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static void delete(File file) {

        File[] children = file.listFiles();
        if (children != null) {

            for (File child : children) {

                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the action on the emulator's event thread and waits for it. */
    void run(Runnable action) throws InterruptedException {

        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the action after the events already queued.
        app.display.callSerially(() -> {

            try {

                action.run();
            }
            finally {

                // In finally, so a throwing action still releases the wait.
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {

            throw new AssertionError("the event thread is stuck");
        }
    }

    /** Waits until the engine has answered and every repaint is done. */
    void settle() throws InterruptedException {

        // Settled after three empty rounds in a row with the engine idle. A busy round starts the
        // count again, and 1000 rounds end the wait.
        for (int round = 0, quiet = 0; quiet < 3; ++round) {

            if (round == 1000) {

                throw new AssertionError("the engine keeps thinking");
            }
            run(() -> { });
            quiet = engine().isEngineTurn() || (Boolean)field("aiPending") ? 0 : quiet + 1;
        }
    }

    void press(int gameAction) throws InterruptedException {

        // getKeyCode turns the game action into the key code the canvas receives.
        run(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
        settle();
    }

    void pressKey(char key) throws InterruptedException {

        // The character is passed as the key code, as number keys arrive on a phone.
        run(() -> canvas.keyPressed(key));
        settle();
    }

    void hold(int gameAction) throws InterruptedException {

        run(() -> canvas.keyRepeated(canvas.getKeyCode(gameAction)));
        settle();
    }

    /** Chooses the soft-key menu entry with this label; fails when the menu does not offer it. */
    void choose(String label) throws Exception {

        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>)commands.invoke(canvas)) {

            if (((Command)command).getLabel().equals(label)) {

                run(() -> MIDletBridge.getMIDletAccess(app).getDisplayAccess().commandAction((Command)command, canvas));
                // After Exit the emulator has moved on to its launcher and this display no longer runs events.
                if (MIDletBridge.getCurrentMIDlet() == app) {

                    settle();
                }
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Paints the canvas into an image, as the display does; call it on the event thread. */
    Image paint() {

        // The same size as the canvas, so pixel coordinates match the screen.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    static int rgb(Image image, int x, int y) {

        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives 0xAARRGGBB, and the mask drops alpha.
        return rgb[0] & 0xffffff;
    }

    /** The board as getCellState gives it, row by row. */
    static String board(OthelloEngine game) {

        StringBuilder board = new StringBuilder();
        for (int y = 0; y < 8; ++y) {

            // Rows are separated by one space: 64 digits + 7 spaces = 71 characters.
            board.append(y == 0 ? "" : " ");
            for (int x = 0; x < 8; ++x) {

                board.append(game.getCellState(x, y));
            }
        }
        return board.toString();
    }

    OthelloEngine engine() {

        return (OthelloEngine)field("game");
    }

    int cursorX() {

        return (Integer)field("cursorX");
    }

    int cursorY() {

        return (Integer)field("cursorY");
    }

    String message() {

        return (String)field("message");
    }

    Object field(String name) {

        try {

            // Reads private BoardCanvas fields. An unknown name fails the test.
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        }
        catch (ReflectiveOperationException e) {

            throw new AssertionError(e);
        }
    }
}
