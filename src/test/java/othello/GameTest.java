/*
 * Plays the game through Phone: key presses, held keys and menu choices go to the canvas on the
 * emulator's event thread. Each action waits until the engine has answered before the test reads
 * the engine, the canvas fields or a painted screen. The person plays black and the engine white
 * unless a test switches sides. Each test starts from an empty store, except the last, which exits
 * and then restarts on the store that the first run saved.
 */
package othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static othello.Phone.board;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** One test a job, played through the keys and the menu of the game as MicroEmulator runs it. */
public class GameTest {

    // 0 black, 1 empty, 2 white, 4 a square where the person may move
    private static final String OPENING = "11111111 11111111 11141111 11420111 11102411 11114111 11111111 11111111";

    /**
     * Compared as one string, so a failure shows both coordinates together.
     */
    private static void assertCursor(Phone phone, int x, int y) {

        assertEquals(x + "," + y, phone.cursorX() + "," + phone.cursorY());
    }

    // The green in the middle of the empty square h8, as the canvas paints it
    private static int green(Phone phone) throws Exception {

        int cell = (Integer)phone.field("cellSize");
        // The centre of h8 comes from the canvas layout fields, read by reflection.
        int x = (Integer)phone.field("boardX") + 7 * cell + cell / 2;
        int y = (Integer)phone.field("boardY") + 7 * cell + cell / 2;
        Image[] screen = new Image[1];

        // Painting goes through run because paint must be called on the event thread. The green
        // byte is then taken from the 0xRRGGBB value.
        phone.run(() -> screen[0] = phone.paint());
        return Phone.rgb(screen[0], x, y) >> 8 & 0xff;
    }

    // Moves the edit cursor to the square with the right and down keys, then presses select the given times.
    private static void edit(Phone phone, int x, int y, int presses) throws Exception {

        // Only right and down are pressed. Each loop stops after eight presses, so a square the
        // cursor cannot reach fails at assertCursor instead of looping on.
        for (int i = 0; i < 8 && phone.cursorX() != x; ++i) {

            phone.press(Canvas.RIGHT);
        }
        for (int i = 0; i < 8 && phone.cursorY() != y; ++i) {

            phone.press(Canvas.DOWN);
        }
        assertCursor(phone, x, y);
        // One press makes an empty square black, a second makes it white, and a third empties it
        // again.
        for (int i = 0; i < presses; ++i) {

            phone.press(Canvas.FIRE);
        }
    }

    @Test
    public void startShowsTheOpeningWithThePersonBlackToMove() throws Exception {

        Phone phone = Phone.start();

        // The 4s mark black's four legal squares, and no message is shown.
        assertEquals(OPENING, board(phone.engine()));
        assertCursor(phone, 0, 0);
        assertNull(phone.message());
    }

    @Test
    public void cursorJumpsToTheNearestLegalSquareInItsDirection() throws Exception {

        Phone phone = Phone.start();

        // From a1 the nearest legal square to the right is d3. The cursor only ever stops on the
        // four squares marked 4 in OPENING.
        phone.press(Canvas.RIGHT);
        assertCursor(phone, 3, 2);
        phone.press(Canvas.DOWN);
        assertCursor(phone, 2, 3);
        // The digit keys move diagonally: 9 goes down and right from c4 to e6, 7 down and left, 3
        // up and right, and 1 up and left.
        phone.pressKey('9');
        assertCursor(phone, 4, 5);
        // A held key, sent as keyRepeated, moves the cursor just as a press does: up from e6 it
        // lands on f5.
        phone.hold(Canvas.UP);
        assertCursor(phone, 5, 4);
        phone.pressKey('7');
        assertCursor(phone, 4, 5);
        phone.press(Canvas.LEFT);
        assertCursor(phone, 2, 3);
        phone.pressKey('3');
        assertCursor(phone, 3, 2);
        // No legal square lies up and left of (3, 2), so the nearest one anywhere is taken.
        phone.pressKey('1');
        assertCursor(phone, 2, 3);
    }

    @Test
    public void selectPlaysALegalSquareAndFlipsOnlyThere() throws Exception {

        Phone phone = Phone.start();
        OthelloEngine game = phone.engine();
        String[] afterMove = new String[1];

        // a1 is not legal, so select leaves the board as it was.
        phone.press(Canvas.FIRE);
        assertEquals(OPENING, board(game));

        phone.press(Canvas.RIGHT);
        // Pressing select and reading the board in one event-thread task catches the person's move
        // before the engine's reply. press would wait for that reply through settle.
        phone.run(() -> {

            phone.canvas.keyPressed(phone.canvas.getKeyCode(Canvas.FIRE));
            // No 4 appears because white, the engine, is now to move.
            afterMove[0] = board(game);
        });
        // The black disc on (3, 2), marked as the last move, has turned (3, 3) black.
        assertEquals("11111111 11111111 11131111 11100111 11102111 11111111 11111111 11111111", afterMove[0]);
    }

    @Test
    public void engineAnswersBehindTheRedBarAndTheCursorFollowsIt() throws Exception {

        Phone phone = Phone.start();
        OthelloEngine game = phone.engine();
        Image[] screen = new Image[1];

        phone.press(Canvas.RIGHT);
        phone.run(() -> {

            phone.canvas.keyPressed(phone.canvas.getKeyCode(Canvas.FIRE));
            // The screen is painted before the engine's reply has run, so the top-left pixel shows
            // the red bar.
            screen[0] = phone.paint();
        });
        assertEquals(0xff0000, Phone.rgb(screen[0], 0, 0));

        // settle waits until the engine is off turn and no answer is pending.
        phone.settle();
        // The cursor is on the engine's white disc of the last move, and the person is to move again.
        assertEquals(5, game.getCellState(phone.cursorX(), phone.cursorY()));
        // After black's move there are four black and one white; white's reply places one disc and
        // turns one, so each side has three.
        assertEquals(3, game.countEngineDiscs());
        assertEquals(3, game.countPersonDiscs());
        phone.run(() -> screen[0] = phone.paint());
        // Once the reply is done, the bar is gone.
        assertNotEquals(0xff0000, Phone.rgb(screen[0], 0, 0));
    }

    @Test
    public void cursorFollowsTheEngineIntoTheCornerA1() throws Exception {

        Phone phone = Phone.start();

        // A black disc on b1 and a white one on c1 give white the corner a1.
        phone.choose("Edit");
        phone.press(Canvas.RIGHT);
        // b1 becomes black and c1 white, while the centre discs stay.
        edit(phone, 1, 0, 1);
        edit(phone, 2, 0, 2);
        phone.choose("Edit ok");
        phone.press(Canvas.DOWN);
        // After the person's move, the engine's answer takes a1, enclosing b1 against c1.
        phone.press(Canvas.FIRE);

        // The cursor follows the engine's move into a1, which shows 5: white plus the last-move
        // mark.
        assertCursor(phone, 0, 0);
        assertEquals(5, phone.engine().getCellState(0, 0));
    }

    @Test
    public void gameEndShowsTheResultUntilAKeyIsPressed() throws Exception {

        Phone phone = Phone.start();
        OthelloEngine game = phone.engine();

        // Each round moves the cursor right to a legal square and plays it, and press lets the
        // engine answer. The loop ends when the canvas flags the game over, or after 64 rounds.
        for (int moves = 0; moves < 64 && !(Boolean)phone.field("gameOver"); ++moves) {

            phone.press(Canvas.RIGHT);
            phone.press(Canvas.FIRE);
        }

        int mine = game.countPersonDiscs();
        int its = game.countEngineDiscs();
        // The message counts from the winner's side first, and a draw gives the person's count
        // first.
        String result = its > mine ? "I won: " + its + "-" + mine : mine > its ? "You won: " + mine + "-" + its : "Draw: " + mine + "-" + its;

        assertTrue(game.isGameOver());
        // This game ends with every square filled.
        assertEquals(64, mine + its);
        assertEquals(result, phone.message());
        // At the end the cursor is parked at -1,-1, off the board.
        assertCursor(phone, -1, -1);
        // Any key clears the result.
        phone.press(Canvas.LEFT);
        assertNull(phone.message());
    }

    @Test
    public void newGameStartsOverAndMocksGivingUp() throws Exception {

        Phone phone = Phone.start();

        // At the opening, New game starts over without a message.
        phone.choose("New game");
        assertNull(phone.message());

        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        phone.choose("New game");
        // After a move the same choice shows Chicken!, restores the opening and puts the cursor
        // back on a1.
        assertEquals("Chicken!", phone.message());
        assertEquals(OPENING, board(phone.engine()));
        assertCursor(phone, 0, 0);
    }

    @Test
    public void undoTakesBackTheMoveAndTheAnswer() throws Exception {

        Phone phone = Phone.start();

        // With nothing played, Undo shows no message.
        phone.choose("Undo");
        assertNull(phone.message());

        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        phone.choose("Undo");
        // After a move and the engine's answer, one Undo shows Cheater! and takes both back.
        assertEquals("Cheater!", phone.message());
        assertEquals(OPENING, board(phone.engine()));
    }

    @Test
    public void switchSidesLetsTheEngineMoveWithTheOtherColour() throws Exception {

        Phone phone = Phone.start();
        OthelloEngine game = phone.engine();

        // The engine takes black and, on turn at once, plays it.
        phone.choose("Switch sides");
        assertNull(phone.message());
        // The engine's black move makes four black discs against one white.
        assertEquals(4, game.countEngineDiscs());
        assertEquals(1, game.countPersonDiscs());

        // Back to white mid-game, the engine is on turn again and plays white.
        phone.choose("Switch sides");
        // The second switch comes after play has begun, so it shows Cheater!. White's one disc,
        // the one it places and one it turns make three, and black is left on turn.
        assertEquals("Cheater!", phone.message());
        assertEquals(3, game.countEngineDiscs());
        assertFalse(game.isEngineTurn());
    }

    @Test
    public void easierAndHarderStopAtTheEndsOfTheLevels() throws Exception {

        Phone phone = Phone.start();

        // From the default level 2, each Harder shows the new level up to 5, and then Level at
        // max. Easier counts down to 1 and then shows Level at min, with the level left at 1.
        for (int level = 3; level <= 5; ++level) {

            phone.choose("Harder");
            assertEquals("Level: " + level, phone.message());
        }
        phone.choose("Harder");
        assertEquals("Level at max", phone.message());

        for (int level = 4; level >= 1; --level) {

            phone.choose("Easier");
            assertEquals("Level: " + level, phone.message());
        }
        phone.choose("Easier");
        assertEquals("Level at min", phone.message());
        assertEquals(1, phone.engine().getLevel());
    }

    @Test
    public void brighterAndDarkerRedrawTheBoardWithinTheirRange() throws Exception {

        Phone phone = Phone.start();
        // The green of empty h8 at the starting brightness.
        int normal = green(phone);

        phone.choose("Brighter");
        assertTrue(green(phone) > normal);
        phone.choose("Brighter");
        // Three steps up reach Brightest, and a fourth step keeps both the message and the colour.
        phone.choose("Brighter");
        assertEquals("Brightest", phone.message());
        int brightest = green(phone);
        phone.choose("Brighter");
        assertEquals("Brightest", phone.message());
        assertEquals(brightest, green(phone));

        // Six steps down from Brightest end at Darkest, below the starting green.
        for (int i = 0; i < 6; ++i) {

            phone.choose("Darker");
        }
        assertEquals("Darkest", phone.message());
        assertTrue(green(phone) < normal);
    }

    @Test
    public void editSetsUpABoardThatThePlayPicksUpAgain() throws Exception {

        Phone phone = Phone.start();
        OthelloEngine game = phone.engine();

        phone.choose("Edit");
        assertEquals("Rascal!", phone.message());
        // In edit mode the cursor is not held to legal squares, and it ends on h1.
        phone.press(Canvas.LEFT);
        phone.press(Canvas.LEFT);
        assertCursor(phone, 7, 0);

        // Only a white disc in the corner a1 and a black one beside it: black cannot move, white can.
        phone.press(Canvas.RIGHT);
        // Right from h1 wraps to a1, where select turns the square black and then white.
        phone.press(Canvas.FIRE);
        assertEquals(0, game.getCellState(0, 0));
        phone.press(Canvas.FIRE);
        assertEquals(2, game.getCellState(0, 0));
        edit(phone, 1, 0, 1);
        // The four centre discs are cleared: one press empties a white disc, and two presses take
        // a black one through white to empty.
        edit(phone, 3, 3, 1);
        edit(phone, 4, 3, 2);
        edit(phone, 4, 4, 1);
        edit(phone, 3, 4, 2);
        // No 4 appears because black has nothing to enclose.
        assertEquals("20111111 11111111 11111111 11111111 11111111 11111111 11111111 11111111", board(game));

        // Black passes, the engine plays white on c1 and the game is over.
        phone.choose("Edit ok");
        // White's c1 leaves no black disc, so the engine wins 3-0.
        assertEquals("I win: 3-0", phone.message());

        phone.choose("Edit");
        phone.press(Canvas.FIRE);
        phone.press(Canvas.FIRE);
        assertEquals(1, game.getCellState(0, 0));
        // a1 is empty again and only white's b1 and c1 remain, so nobody can move and the game
        // ends at 2-0.
        phone.choose("Edit ok");
        assertEquals("I win: 2-0", phone.message());
    }

    @Test
    public void exitSavesTheGameAndTheNextStartResumesIt() throws Exception {

        Phone phone = Phone.start();

        phone.choose("Harder");
        phone.choose("Brighter");
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        phone.choose("Switch sides");
        phone.choose("Edit");

        // Board, cursor, brightness, the cheated flag and the engine's colour, seen through its
        // disc count, are recorded mid-edit to compare after the restart.
        String board = board(phone.engine());
        String canvas = phone.cursorX() + "," + phone.cursorY() + " " + phone.field("brightness") + " " + phone.field("cheated");
        int its = phone.engine().countEngineDiscs();

        phone.choose("Exit");
        // restart keeps the store that Exit saved into.
        phone = Phone.restart();

        assertEquals(board, board(phone.engine()));
        assertEquals(canvas, phone.cursorX() + "," + phone.cursorY() + " " + phone.field("brightness") + " " + phone.field("cheated"));
        assertEquals(its, phone.engine().countEngineDiscs());
        // Level 3 comes from the one Harder.
        assertEquals(3, phone.engine().getLevel());
        // Still editing: the menu offers Edit ok.
        phone.choose("Edit ok");
        assertFalse((Boolean)phone.field("editMode"));
    }
}
