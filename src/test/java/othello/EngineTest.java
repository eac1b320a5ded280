/*
 * Checks OthelloEngine's rules, search and saved record through its public methods, and also how
 * the record store replaces or adds records. Each test gets a fresh app from Phone.start, so the
 * engine constructor finds no saved record. It starts from the opening, with black to move, white
 * for the engine and level 2. The engine helper then edits that position one square at a time with
 * cycleSquare. Positions are compared as Phone.board strings of getCellState values.
 */
package othello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static othello.Phone.board;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, and the records they are kept in. */
public class EngineTest {

    /**
     * Supplies the store that every engine in a test reads its record from.
     */
    private Othello app;

    @Before
    public void startOnAnEmptyStore() throws Exception {

        app = Phone.start().app;
    }

    // A new engine, black to move, with the board set from rows of 'b', '.' and 'w' as editing does.
    private OthelloEngine engine(String... rows) {

        // Built on the store that the @Before step emptied, so it starts from the defaults before
        // any square is edited.
        OthelloEngine game = new OthelloEngine(app);
        for (int y = 0; y < 8; ++y) {

            for (int x = 0; x < 8; ++x) {

                // 4, an empty square where black may move, is empty too.
                while (game.getCellState(x, y) % 3 != "b.w".indexOf(rows[y].charAt(x))) {

                    // Each press turns empty to black, black to white and white to empty, so no
                    // square needs more than two presses. cycleSquare leaves the turn alone, so
                    // black is still to move afterwards.
                    game.cycleSquare(x, y);
                }
            }
        }
        return game;
    }

    @Test
    public void aMoveFlipsWhatItEnclosesInAllEightDirections() {

        OthelloEngine game = engine(
                "........",
                ".b.b.b..",
                "..www...",
                ".bw.wb..",
                "..www...",
                ".b.b.b..",
                "........",
                "......ww");

        // Nothing enclosed: an empty corner, a taken square, and a white run that ends at the edge.
        assertFalse(game.isLegalSquare(0, 0));
        assertFalse(game.isLegalSquare(2, 2));
        assertFalse(game.isLegalSquare(5, 7));
        // An illegal square for the person makes playMove return -1 before anything is saved or
        // flipped.
        assertEquals(-1, game.playMove(0, 0));
        assertEquals(-1, game.playMove(5, 7));

        assertTrue(game.isLegalSquare(3, 3));
        assertEquals(3 * 8 + 3, game.playMove(3, 3));
        // Each of d4's eight neighbours is one white disc backed by black, so all eight turn.
        // Afterwards neither colour can enclose anything, so no 4 appears, and d4 shows 3: black
        // plus the last-move mark.
        assertEquals("11111111 10101011 11000111 10030011 11000111 10101011 11111111 11111122", board(game));
    }

    @Test
    public void aBlockedSidePassesAndTheGameEndsWhenBothAre() {

        OthelloEngine game = engine(
                "bw......",
                "........",
                "........",
                "........",
                "........",
                "........",
                "........",
                "bw......");

        // Two discs each, so neither side is strictly ahead.
        assertFalse(game.isEngineAhead());
        assertFalse(game.isPersonAhead());

        // After c1 white cannot move, so black moves again.
        game.playMove(2, 0);
        assertFalse(game.isGameOver());
        // White cannot enclose any black disc, so skipBlockedTurn gives black, the person, the
        // turn again.
        assertFalse(game.isEngineTurn());
        assertTrue(game.isLegalSquare(2, 7));

        game.playMove(2, 7);
        assertTrue(game.isGameOver());
        // Black's two discs plus c1, b1, c8 and b8 make six, and white has none left.
        assertEquals(6, game.countPersonDiscs());
        assertEquals(0, game.countEngineDiscs());
        assertTrue(game.isPersonAhead());
        assertFalse(game.isEngineAhead());
        game.swapEngineColor();
        // The counts follow engineColor, so after the swap the same six black discs are the
        // engine's.
        assertTrue(game.isEngineAhead());

        // Edited after the end, the board is the person's to play, not the engine's.
        game.swapEngineColor();
        game.cycleSquare(0, 0);
        // With a1 white, d1 would enclose b1 and c1, so the game is live again. The engine is
        // still off turn because playMove gave black the turn when the game ended.
        assertFalse(game.isEngineTurn());
    }

    @Test
    public void undoGoesBackToThePersonsTurnOnly() {

        OthelloEngine game = new OthelloEngine(app);

        // Black, the person, plays d3, which leaves white, the engine, to move.
        game.playMove(3, 2);
        assertTrue(game.isEngineTurn());
        // On the engine's turn playMove ignores its coordinates and plays the square its search
        // found.
        game.playMove(0, 0);
        // undo passes over the engine's entry and restores the one saved before black's move,
        // which takes back both moves.
        game.undo();
        assertTrue(game.isOpeningPosition());
        assertTrue(game.isLegalSquare(3, 2));

        // Only the engine has moved: there is nothing of the person's to take back.
        game.swapEngineColor();
        // The engine now plays black, the side on turn. Its move is the only history entry, and it
        // was made by black, not by the person's white, so undo finds nothing.
        game.playMove(0, 0);
        String board = board(game);
        game.undo();
        assertEquals(board, board(game));
    }

    @Test
    public void theLevelStaysBetweenOneAndFive() {

        OthelloEngine game = new OthelloEngine(app);

        assertEquals(2, game.getLevel());
        // Decreasing from 2 stops at 1 and keeps returning 1.
        assertEquals(1, game.decreaseLevel());
        assertEquals(1, game.decreaseLevel());
        for (int level = 2; level <= 5; ++level) {

            assertEquals(level, game.increaseLevel());
        }
        assertEquals(5, game.increaseLevel());
    }

    @Test
    public void theEngineTakesTheCornerOverMoreDiscs() {

        OthelloEngine game = engine(
                "........",
                "........",
                "........",
                "bwww....",
                "........",
                "........",
                "........",
                ".....bw.");

        // The engine plays black: e4, the first in its scan, flips three discs, h8 one.
        game.swapEngineColor();
        assertTrue(game.isEngineTurn());
        // The coordinates are ignored because the engine is on turn. At level 2 the search scores
        // e4 at 2, because white answers e8 and turns f8, leaving 5 black to 3 white. h8 leaves
        // white no reply, so the pass is scored at once: f8 and g8 plus the corner at weight 10
        // make 12, against 3 white that is 9, so h8 wins.
        assertEquals(63, game.playMove(0, 0));
        // Row 8 starts at index 63 of the string, since each row takes eight digits and a space.
        // h8 shows 3, and no 4 appears because white must pass and black, the engine, is on turn
        // again.
        assertEquals("11111003", board(game).substring(63));
    }

    @Test
    public void theEngineRecordRoundTripsAndAMissingOneLeavesTheDefaults() {

        OthelloEngine game = new OthelloEngine(app);

        assertTrue(game.isOpeningPosition());
        assertEquals(2, game.getLevel());
        assertFalse(game.isEngineTurn());

        // Black's d3 leaves four black discs, and these become the engine's once it switches to
        // black.
        game.playMove(3, 2);
        game.increaseLevel();
        game.swapEngineColor();
        game.writeState(app.store);

        OthelloEngine restored = new OthelloEngine(app);
        assertEquals(board(game), board(restored));
        assertEquals(3, restored.getLevel());
        assertEquals(4, restored.countEngineDiscs());
        // Turn and engine colour come back together: white is to move against a black engine, so
        // neither copy is on turn.
        assertEquals(game.isEngineTurn(), restored.isEngineTurn());
    }

    @Test
    public void theStoreReplacesTheRecordOfATagOrAddsOne() throws Exception {

        app.store.writeRecord(new byte[] {5, 1}, 2);
        app.store.writeRecord(new byte[] {6, 7}, 2);
        // A second write with tag 5 replaces the first record instead of adding a third.
        app.store.writeRecord(new byte[] {5, 2, 3}, 3);

        byte[] five = {5, 0, 0, 0};
        byte[] six = {6, 0};
        assertEquals(3, app.store.readRecord(five));
        // readRecord returns the stored length and fills the buffer from the front, so the byte
        // past it keeps its 0.
        assertArrayEquals(new byte[] {5, 2, 3, 0}, five);
        assertEquals(2, app.store.readRecord(six));
        assertArrayEquals(new byte[] {6, 7}, six);
        // A tag with no record reads as length 0.
        assertEquals(0, app.store.readRecord(new byte[] {9, 0}));
        assertEquals(2, RecordStore.openRecordStore("OthelloData", false).getNumRecords());
    }
}
