/*
 * Draws an 8x8 Othello board from the engine's cell states, moves a cursor with keys and maps menu
 * commands onto engine calls. Each board square comes from an image cached per cell state,
 * rendered lazily in paint and discarded whenever brightness changes. When the engine reports its
 * turn, paint shows a red strip and queues this object with callSerially; run then repaints, and
 * the next paint calls tryMove, so the strip is visible before the move is played. Cursor, flags
 * and brightness go to a small tagged record in the shared SaveStore, and saveGame writes the
 * engine's state after it.
 */
package othello;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as its own command listener and as the Runnable handed to callSerially.
 */
public class BoardCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Rendered square images indexed by cell state; with six slots, getCellState is expected to
     * return 0..5, and a null slot is rendered on the next paint.
     */
    private Image[] tiles;
    /**
     * Pixel size of one square, including its darkened last row and column that form the grid
     * line.
     */
    private int cellSize;
    /**
     * Top-left corner of the board, centring the eight cells on the screen.
     */
    private int boardX;
    private int boardY;
    /**
     * Cursor square, 0..7 on each axis, or -1 on both while the game is over so that no outline is
     * drawn.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Brightness step, kept in -3..3 by the brighter and darker commands; each step shifts the
     * green background by 28.
     */
    private int brightness;
    private final Othello app;
    private final OthelloEngine game;
    private final Command exitCommand;
    private final Command newGameCommand;
    private final Command undoCommand;
    private final Command switchSidesCommand;
    private final Command easierCommand;
    private final Command harderCommand;
    private final Command brighterCommand;
    private final Command darkerCommand;
    private final Command editCommand;
    private final Command editOkCommand;
    private final Font font;
    /**
     * Set by scheduleRepaint and cleared at the end of paint; while it is set, paint skips
     * clearing the whole screen.
     */
    private boolean repaintPending;
    private boolean keyRepeating;
    /**
     * Set when paint finds it is the engine's turn; the following paint performs the move and
     * clears it.
     */
    private boolean aiPending;
    private boolean gameOver;
    private boolean editMode;
    /**
     * Set by undo, by switching sides mid-game and by editing; in the shown code it only changes
     * the wording of the final result.
     */
    private boolean cheated;
    /**
     * Forces the next paint to clear the whole screen, e.g. after a message box is dismissed.
     */
    private boolean fullRedraw;
    /**
     * Text shown in a centred box; a key press dismisses it.
     */
    private String message;

    /**
     * Clears the transient state at the start of the constructor; cursor, mode and brightness are
     * set separately.
     */
    private void resetFlags() {

        repaintPending = false;
        keyRepeating = false;
        aiPending = false;

        message = null;
    }

    // Record layout: tag, cursor x, cursor y, flag bits (game over, edit mode, cheated), brightness
    public void save(SaveStore store) {

        // Cursor values of -1 and negative brightness survive the byte casts because load reads
        // the bytes back as signed values.
        byte[] data = new byte[5];

        // Tag 0 lets SaveStore find this record again by its first byte.
        data[0] = 0;
        data[1] = (byte)cursorX;
        data[2] = (byte)cursorY;
        data[3] = gameOver ? (byte)1 : (byte)0;
        // The flags add up as bits, so edit mode together with cheating stores 6.
        if (editMode)
            data[3] += 2;
        if (cheated)
            data[3] += 4;
        data[4] = (byte)brightness;

        store.writeRecord(data, 5);
    }

    public void load(SaveStore store) {

        byte[] data = new byte[5];

        // readRecord takes its tag from data[0], so this must be 0 to fetch the record that save
        // writes.
        data[0] = 0;

        // A missing or unreadable record returns 0, and a shorter one returns its length; either
        // leaves the constructor's defaults in place.
        if (store.readRecord(data) >= 5) {

            cursorX = data[1];
            cursorY = data[2];
            gameOver = (data[3] & 1) != 0;
            editMode = (data[3] & 2) != 0;
            cheated = (data[3] & 4) != 0;
            brightness = data[4];
        }
    }

    /**
     * Swaps the menu between edit mode, which offers only Edit ok and Exit, and normal play with
     * every other command; MIDP ignores adding a command already present or removing one that is
     * absent, so this can run in either state.
     */
    private void updateCommands() {

        if (editMode) {

            removeCommand(editCommand);
            removeCommand(darkerCommand);
            removeCommand(brighterCommand);
            removeCommand(harderCommand);
            removeCommand(easierCommand);
            removeCommand(switchSidesCommand);
            removeCommand(undoCommand);
            removeCommand(newGameCommand);

            addCommand(editOkCommand);
            addCommand(exitCommand);
        }
        else {

            addCommand(newGameCommand);
            addCommand(undoCommand);
            addCommand(switchSidesCommand);
            addCommand(easierCommand);
            addCommand(harderCommand);
            addCommand(brighterCommand);
            addCommand(darkerCommand);
            addCommand(editCommand);
            addCommand(exitCommand);

            removeCommand(editOkCommand);
        }
    }

    /**
     * Builds the engine, commands and geometry, then overlays any saved canvas state;
     * updateCommands runs last because a restored edit mode decides which menu is shown.
     */
    public BoardCanvas(Othello app) {

        resetFlags();

        this.app = app;
        game = new OthelloEngine(app);
        gameOver = game.isGameOver();

        newGameCommand = new Command("New game", Command.OK, 1);
        undoCommand = new Command("Undo", Command.OK, 2);
        switchSidesCommand = new Command("Switch sides", Command.OK, 2);
        easierCommand = new Command("Easier", Command.OK, 3);
        harderCommand = new Command("Harder", Command.OK, 3);
        brighterCommand = new Command("Brighter", Command.OK, 4);
        darkerCommand = new Command("Darker", Command.OK, 4);
        editCommand = new Command("Edit", Command.OK, 5);
        editOkCommand = new Command("Edit ok", Command.OK, 1);
        exitCommand = new Command("Exit", Command.STOP, 4);

        setCommandListener(this);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        tiles = new Image[6];
        // The +1 lets the last cell's dark edge fall off-screen: on 176x208 the cell is 177 / 8 =
        // 22 and the board starts at (0, 16); with width 175 it is still 22 and boardX = (175 -
        // 176) / 2 = 0, so only the final grid column is clipped.
        cellSize = Math.min(getWidth() + 1, getHeight() + 1) / 8;
        boardX = (getWidth() - cellSize * 8) / 2;
        boardY = (getHeight() - cellSize * 8) / 2;
        cursorX = gameOver ? -1 : 0;
        cursorY = gameOver ? -1 : 0;
        cheated = false;
        editMode = false;
        fullRedraw = true;
        brightness = 0;

        // Saved values replace the defaults above only when a full record exists.
        load(app.store);

        updateCommands();
    }

    // Draws one board square pixel by pixel; type 1 is a plain green square, the others get a shaded overlay
    private Image renderTile(int type) {

        Image tile = Image.createImage(cellSize, cellSize);
        Graphics graphics = tile.getGraphics();
        int discR = 0;
        int discG = 0;
        int discB = 0;
        int r, g, b;
        int i, j;

        // States 0, 3 and 4 use a near-black disc, 2 and 5 a near-white one; state 1 draws no disc
        // at all.
        switch (type) {

            case 0:
            case 3:
            case 4: {

                discR = 16;
                discG = 16;
                discB = 16;

                break;
            }
            case 2:
            case 5: {

                discR = 224;
                discG = 224;
                discB = 224;

                break;
            }
        }

        for (j = 0; j < cellSize; ++j) {

            for (i = 0; i < cellSize; ++i) {

                r = 0;
                // Background green depends on brightness: 128 at step 0, ranging from 44 at -3 to
                // 212 at 3.
                g = 0x80 + 28 * brightness;
                b = 0;

                // The last pixel row and column get half the green, forming the grid between
                // squares; e.g. 128 becomes 64.
                if (i == cellSize - 1 || j == cellSize - 1) {

                    g /= 2;
                }

                if (type != 1) {

                    // Distances are in 1/256-pixel units, with the centre at (cellSize - 2) / 2
                    // pixels and a radius of about 0.39 cellSize plus half a pixel.
                    int radius = 100 * cellSize + 128;
                    int xx = i * 256;
                    int yy = j * 256;
                    int off = cellSize - 2;
                    int dif = (xx - off * 128) * (xx - off * 128) + (yy - off * 128) * (yy - off * 128) - radius * radius;
                    // alpha = (radius² - distance²) / (2 radius - 1), roughly how far inside the
                    // edge the pixel lies in 1/256 pixels: 256 or more is fully covered, 0 or less
                    // is outside, and values between give an anti-aliased edge.
                    int alpha = dif / (1 - 2 * radius);

                    // State 4 draws a ring: outer coverage is capped at 256 and scaled by the
                    // coverage outside a circle 640 units (2.5 pixels) smaller, so pixels inside
                    // that circle get a negative alpha and keep the background.
                    if (type == 4) {

                        if (alpha > 0) {

                            if (alpha >= 256) {

                                alpha = 256;
                            }

                            radius = 100 * cellSize - 384 - 128;
                            dif = (xx - off * 128) * (xx - off * 128) + (yy - off * 128) * (yy - off * 128) - radius * radius;
                            int innerAlpha = dif / (1 + 2 * radius);

                            if (innerAlpha < 256) {

                                alpha = (alpha * innerAlpha) >> 8;
                            }
                        }

                        int mix = 0x80 + 28 * brightness;
                        // The ring's green follows a diagonal gradient: it equals mix on the
                        // anti-diagonal where i + j + 1 = cellSize and is clamped to 0..255.
                        discG = mix + mix * (i + j + 1 - cellSize) / (cellSize + 1);

                        // With cellSize 22 at brightness 0 the green runs from 128 - 2688 / 23 =
                        // 12 at the top-left pixel to 244 at the bottom-right, so the upper clamp
                        // first acts at brightness 1 (156 + 142 = 298).
                        if (discG > 255) {

                            discG = 255;
                        }
                        if (discG < 0) {

                            discG = 0;
                        }
                    }
                    else if (type == 5 || type == 3) {

                        // States 3 and 5 shade the disc interior: for fully covered pixels, alpha
                        // is recomputed against a circle of about 0.25 cellSize that is positive
                        // outside it, so the band between the circles blends toward the plain disc
                        // colour while the inner circle keeps the shaded colour.
                        if (alpha >= 256) {

                            radius = 64 * cellSize - 128;
                            dif = (xx - off * 128) * (xx - off * 128) + (yy - off * 128) * (yy - off * 128) - radius * radius;
                            alpha = dif / (1 + 2 * radius);

                            int x = i - cellSize;
                            int y = j - cellSize;
                            int d = x * x + y * y;
                            int mix;

                            if (type == 5) {

                                // d is the squared distance from the square's bottom-right corner;
                                // mix is 128 there, reaches 0 at 0.8 cellSize away and goes
                                // negative beyond, while state 3 uses half this strength.
                                mix = 128 - (128 * 25 * d) / (cellSize * cellSize * 16);
                            }
                            else {

                                mix = 64 - (64 * 25 * d) / (cellSize * cellSize * 16);
                            }

                            r = discR + mix;
                            g = discG + mix;
                            b = discB + mix;

                            // Each channel is clamped separately, e.g. 224 + 128 = 352 becomes
                            // 255.
                            if (r < 0) {

                                r = 0;
                            }
                            if (r > 255) {

                                r = 255;
                            }
                            if (g < 0) {

                                g = 0;
                            }
                            if (g > 255) {

                                g = 255;
                            }
                            if (b < 0) {

                                b = 0;
                            }
                            if (b > 255) {

                                b = 255;
                            }
                        }
                    }

                    // Final blend of the disc over the colour computed above: the full disc colour
                    // at 256 or more, a weighted mix between, and no change at 0 or less; e.g.
                    // alpha 64 gives a quarter disc and three quarters background.
                    if (alpha > 0) {

                        if (alpha >= 256) {

                            r = discR;
                            g = discG;
                            b = discB;
                        }
                        else {

                            r = (alpha * discR + (256 - alpha) * r) >> 8;
                            g = (alpha * discG + (256 - alpha) * g) >> 8;
                            b = (alpha * discB + (256 - alpha) * b) >> 8;
                        }
                    }
                }

                // One fillRect per pixel makes rendering cost cellSize² calls, which is why paint
                // caches the result in tiles.
                graphics.setColor(r, g, b);
                graphics.fillRect(i, j, 1, 1);
            }
        }

        return tile;
    }

    /**
     * Marks the game finished, hides the cursor and builds the score message with the leader's
     * count first; after any cheat the wording switches from "won" and "Draw" to "win" and "Tie".
     */
    private void showResult() {

        gameOver = true;
        cursorX = -1;
        cursorY = -1;

        if (game.isEngineAhead()) {

            message = (cheated ? "I win: " : "I won: ") + game.countEngineDiscs() + "-" + game.countPersonDiscs();
        }
        else if (game.isPersonAhead()) {

            message = (cheated ? "You win: " : "You won: ") + game.countPersonDiscs() + "-" + game.countEngineDiscs();
        }
        else {

            message = (cheated ? "Tie: " : "Draw: ") + game.countPersonDiscs() + "-" + game.countEngineDiscs();
        }
    }

    /**
     * Acts at the cursor square: in edit mode it cycles that square's contents and marks the game
     * as cheated, otherwise it asks the engine to play there; paint also calls it when aiPending
     * is set.
     */
    private void tryMove() {

        if (editMode) {

            game.cycleSquare(cursorX, cursorY);
            cheated = true;
        }
        else {

            int move = game.playMove(cursorX, cursorY);

            if (move >= 0) {

                // The return is a square index 0..63 in row-major order, e.g. 19 gives x = 3,
                // y = 2; -1, when nothing was played, leaves the cursor as it was.
                cursorX = move % 8;
                cursorY = move / 8;
            }

            // The gameOver check makes showResult run only once, when the engine first reports the
            // end.
            if (!gameOver) {

                if (game.isGameOver()) {

                    showResult();
                }
            }
        }
    }

    /**
     * Draws in a fixed order: the pending engine move, an optional clear, all 64 tiles, then the
     * turn strip or the cursor, and the message box on top.
     */
    public void paint(Graphics g) {

        int i, j;

        // The engine move runs here, one paint after the red strip was shown, and the strip is
        // then blacked out.
        if (aiPending) {

            tryMove();
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), 4);
            aiPending = false;
        }

        // Repaints the system requests and those with fullRedraw set clear the whole screen;
        // key-driven repaints skip this because the tiles repaint the whole board.
        if (!repaintPending || fullRedraw) {

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            fullRedraw = false;
        }

        for (i = 0; i < 8; ++i) {

            for (j = 0; j < 8; ++j) {

                int type = game.getCellState(i, j);
                Image tile = tiles[type];

                // A tile is rendered on first use of its state and again after a brightness change
                // empties the cache.
                if (tile == null) {

                    tile = renderTile(type);
                    tiles[type] = tile;
                }
                g.drawImage(tile, boardX + i * cellSize, boardY + j * cellSize, Graphics.LEFT | Graphics.TOP);
            }
        }

        // No cursor is drawn while the engine is to move; callSerially runs run() only after this
        // repaint has been serviced, and run requests the paint that makes the move.
        if (game.isEngineTurn()) {

            g.setColor(0xff, 0, 0);
            g.fillRect(0, 0, getWidth(), 4);
            aiPending = true;
            app.display.callSerially(this);
        }
        else if (cursorX >= 0 && cursorY >= 0) {

            if (editMode) {

                g.setColor(0xff, 0x0, 0x0);
            }
            else {

                g.setColor(0xff, 0xff, 0xff);
            }
            // drawRect covers width + 1 pixels, so the outline spans cellSize - 1 and stays off
            // the darkened grid line.
            g.drawRect(boardX + cursorX * cellSize, boardY + cursorY * cellSize, cellSize - 2, cellSize - 2);
        }

        if (message != null) {

            // The box is the text width plus 5 pixels each side and the font height plus 6,
            // centred; light top and left edges with dark bottom and right edges give a raised
            // bevel.
            int w = font.stringWidth(message) + 10;
            int h = font.getHeight() + 6;
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;

            g.setColor(0xa5, 0xc8, 0xa5);
            g.fillRect(x + 2, y + 2, w - 4, h - 4);

            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(x, y + 1, 2, h - 1);
            g.setColor(0x52, 0x64, 0x52);
            g.fillRect(x + w - 2, y + 1, 2, h - 1);

            g.setColor(0xff, 0xff, 0xff);
            g.fillRect(x, y, w, 1);
            g.fillRect(x + 1, y + 1, w - 2, 1);
            g.setColor(0x52, 0x64, 0x52);
            g.fillRect(x + 2, y + h - 2, w - 4, 1);
            g.fillRect(x + 1, y + h - 1, w - 2, 1);

            g.setFont(font);
            g.setColor(0, 0, 0);
            g.drawString(message, x + 5, y + 3, Graphics.LEFT | Graphics.TOP);
        }

        // Cleared here so that the next repaint the system requests does a full clear.
        repaintPending = false;
    }

    /**
     * Runs through callSerially; the aiPending check makes a callback that arrives after a new
     * game has cleared the flag do nothing.
     */
    public void run() {

        if (aiPending) {

            repaint();
        }
    }

    /**
     * Marks the repaint as self-requested so that paint can skip the full-screen clear.
     */
    private void scheduleRepaint() {

        repaintPending = true;
        repaint();
    }

    // In edit mode the cursor steps freely; otherwise it jumps to the nearest legal square in the given direction
    private void moveCursor(int dir) {

        if (editMode) {

            switch (dir) {

                case Canvas.LEFT: {

                    // (x + 7) & 7 is x - 1 wrapped into 0..7, e.g. 0 becomes 7; likewise (x + 1) &
                    // 7 turns 7 into 0.
                    cursorX = (cursorX + 7) & 7;
                    break;
                }
                case Canvas.RIGHT: {

                    cursorX = (cursorX + 1) & 7;
                    break;
                }
                case Canvas.UP: {

                    cursorY = (cursorY + 7) & 7;
                    break;
                }
                case Canvas.DOWN: {

                    cursorY = (cursorY + 1) & 7;
                    break;
                }
                // The diagonals are -1 up-left, -2 up-right, -3 down-left and -4 down-right,
                // matching keypad keys 1, 3, 7 and 9.
                case -1: {

                    cursorX = (cursorX + 7) & 7;
                    cursorY = (cursorY + 7) & 7;
                    break;
                }
                case -2: {

                    cursorX = (cursorX + 1) & 7;
                    cursorY = (cursorY + 7) & 7;
                    break;
                }
                case -3: {

                    cursorX = (cursorX + 7) & 7;
                    cursorY = (cursorY + 1) & 7;
                    break;
                }
                case -4: {

                    cursorX = (cursorX + 1) & 7;
                    cursorY = (cursorY + 1) & 7;
                    break;
                }
            }
        }
        else {

            // Each other legal square scores its squared distance plus 100 per failed direction
            // test; the largest squared distance is 98, so even 98 + 200 stays below 300 and any
            // other legal square gets chosen, in the wrong direction if nothing lies in the right
            // one.
            int best = 300;
            int nextX = -1;
            int nextY = -1;

            for (int j = 0; j < 8; ++j) {

                for (int i = 0; i < 8; ++i) {

                    if (i != cursorX || j != cursorY) {

                        if (game.isLegalSquare(i, j)) {

                            int dist = (i - cursorX) * (i - cursorX) + (j - cursorY) * (j - cursorY);

                            // For straight moves, the first test needs the square strictly on that
                            // side and the second keeps it in the 90-degree cone around the
                            // direction, with negated coordinates mirroring LEFT and UP; e.g.
                            // cursor (3,3) with LEFT scores (1,3) at 4 and (3,1) at 4 + 100 + 100
                            // = 204.
                            switch (dir) {

                                case Canvas.LEFT: {

                                    if (i >= cursorX) {

                                        dist += 100;
                                    }
                                    if (i + j > cursorX + cursorY || i - j > cursorX - cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case Canvas.RIGHT: {

                                    if (-i >= -cursorX) {

                                        dist += 100;
                                    }
                                    if (-i + j > -cursorX + cursorY || -i - j > -cursorX - cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case Canvas.UP: {

                                    if (j >= cursorY) {

                                        dist += 100;
                                    }
                                    if (i + j > cursorX + cursorY || -i + j > -cursorX + cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case Canvas.DOWN: {

                                    if (-j >= -cursorY) {

                                        dist += 100;
                                    }
                                    if (i - j > cursorX - cursorY || -i - j > -cursorX - cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                // Diagonals need the square strictly beyond the cursor on both
                                // axes and strictly past the line through the cursor that is
                                // perpendicular to the diagonal.
                                case -1: {

                                    if (i >= cursorX || j >= cursorY) {

                                        dist += 100;
                                    }
                                    if (i + j >= cursorX + cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case -2: {

                                    if (-i >= -cursorX || j >= cursorY) {

                                        dist += 100;
                                    }
                                    if (-i + j >= -cursorX + cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case -3: {

                                    if (i >= cursorX || -j >= -cursorY) {

                                        dist += 100;
                                    }
                                    if (i - j >= cursorX - cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                                case -4: {

                                    if (-i >= -cursorX || -j >= -cursorY) {

                                        dist += 100;
                                    }
                                    if (-i - j >= -cursorX - cursorY) {

                                        dist += 100;
                                    }
                                    break;
                                }
                            }

                            // Strict < keeps the first of equal scores in row-major scan order.
                            if (dist < best) {

                                best = dist;
                                nextX = i;
                                nextY = j;
                            }
                        }
                    }
                }
            }

            // With no other legal square, the cursor stays where it is.
            if (nextX >= 0) {

                cursorX = nextX;
                cursorY = nextY;
            }
        }
    }

    /**
     * A key first dismisses any message and does nothing else; once the game is over, keys are
     * ignored until a command changes the state.
     */
    protected void keyPressed(int key) {

        keyRepeating = false;

        if (message != null) {

            message = null;
            fullRedraw = true;
            scheduleRepaint();

            return;
        }

        if (gameOver) {

            return;
        }

        switch (getGameAction(key)) {

            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.UP:
            case Canvas.DOWN: {

                moveCursor(getGameAction(key));
                break;
            }
            case Canvas.FIRE: {

                tryMove();
                break;
            }
            default: {

                // Digit keys are compared by key code, which MIDP defines as the character code,
                // so keypad 1, 3, 7 and 9 give diagonal moves.
                switch (key) {

                    case '1': {

                        moveCursor(-1);
                        break;
                    }
                    case '9': {

                        moveCursor(-4);
                        break;
                    }
                    case '3': {

                        moveCursor(-2);
                        break;
                    }
                    case '7': {

                        moveCursor(-3);
                        break;
                    }
                }
            }
        }

        scheduleRepaint();
    }

    /**
     * Same cursor keys as keyPressed but without FIRE, so holding the select key plays only once;
     * a repeat also leaves any message in place.
     */
    protected void keyRepeated(int key) {

        if (gameOver) {

            return;
        }

        switch (getGameAction(key)) {

            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.UP:
            case Canvas.DOWN: {

                moveCursor(getGameAction(key));
                break;
            }
            default: {

                switch (key) {

                    case '1': {

                        moveCursor(-1);
                        break;
                    }
                    case '9': {

                        moveCursor(-4);
                        break;
                    }
                    case '3': {

                        moveCursor(-2);
                        break;
                    }
                    case '7': {

                        moveCursor(-3);
                        break;
                    }
                }
            }
        }

        keyRepeating = true;
        scheduleRepaint();
    }

    /**
     * Each command first clears the current message and may then set its own; every path ends in a
     * repaint.
     */
    public void commandAction(Command command, Displayable displayable) {

        message = null;

        if (command == exitCommand) {

            app.quit();
        }
        else if (command == newGameCommand) {

            // Abandoning a game in progress shows a message; a finished game or an untouched
            // opening does not.
            if (!game.isOpeningPosition() && !gameOver) {

                message = "Chicken!";
            }

            gameOver = false;
            aiPending = false;
            cheated = false;

            game.reset();

            cursorX = 0;
            cursorY = 0;
        }
        else if (command == undoCommand) {

            if (!game.isOpeningPosition()) {

                message = "Cheater!";
                cheated = true;
            }

            game.undo();
        }
        else if (command == switchSidesCommand) {

            game.swapEngineColor();

            if (!game.isOpeningPosition() && !gameOver) {

                message = "Cheater!";
                cheated = true;
            }
        }
        else if (command == easierCommand) {

            int prevLevel = game.getLevel();

            // The level counts as changed only when the engine returns a value different from the
            // one before the call; otherwise the limit is reported.
            if (game.decreaseLevel() != prevLevel) {

                message = "Level: " + game.getLevel();
            }
            else {

                message = "Level at min";
            }
        }
        else if (command == harderCommand) {

            int prevLevel = game.getLevel();

            if (game.increaseLevel() != prevLevel) {

                message = "Level: " + game.getLevel();
            }
            else {

                message = "Level at max";
            }
        }
        else if (command == brighterCommand) {

            // Clamped at 3; each cached tile is discarded because its colours depend on
            // brightness, and paint renders them again.
            brightness += 1;

            if (brightness >= 3) {

                brightness = 3;
                message = "Brightest";
            }

            for (int i = 0; i < tiles.length; ++i) {

                tiles[i] = null;
            }
        }
        else if (command == darkerCommand) {

            brightness -= 1;

            if (brightness <= -3) {

                brightness = -3;
                message = "Darkest";
            }

            for (int i = 0; i < tiles.length; ++i) {

                tiles[i] = null;
            }
        }
        else if (command == editCommand) {

            editMode = true;
            message = "Rascal!";
            updateCommands();

            // After a finished game the cursor is -1, so it is moved onto the board for the edit
            // outline, and gameOver is cleared so that keys work again.
            if (cursorX < 0) {

                cursorX = 0;
            }
            if (cursorY < 0) {

                cursorY = 0;
            }

            gameOver = false;

            game.clearLastMove();
        }
        else if (command == editOkCommand) {

            editMode = false;
            updateCommands();

            // The end check follows skipBlockedTurn, so a finished edited position shows its
            // result right away.
            game.skipBlockedTurn();

            if (game.isGameOver()) {

                showResult();
            }
        }

        scheduleRepaint();
    }

    /**
     * Writes the canvas record first and then the engine's state, both to the shared store.
     */
    public void saveGame() {

        save(app.store);
        game.writeState(app.store);
    }
}
