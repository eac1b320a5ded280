package othello;

import java.util.Stack;

/**
 * The board, the rules and the computer player; squares are numbered y * 8 + x.
 */
public final class OthelloEngine {

    // Cell values are the tile numbers that BoardCanvas draws, so the other colour is 2 - colour.
    private static final int BLACK = 0;
    private static final int EMPTY = 1;
    private static final int WHITE = 2;
    /**
     * The constructor puts this tag in the first byte before reading, and the store picks the
     * record by that byte.
     */
    private static final int RECORD_TAG = 1;
    // Record layout: tag, 64 cells, side to move, engine colour, level, last move
    private static final int RECORD_SIZE = 69;
    /**
     * Above any score: a finished game scores at most 1000 * 64 = 64000 either way.
     */
    private static final int INFINITY = 1000000;

    private final int[] cells = new int[64];
    private final Stack history = new Stack();
    private int turn;
    private int engineColor;
    private int level;
    private int lastMove;
    private int bestMove;

    public OthelloEngine(Othello app) {

        // Defaults when there is no record: engine white, level 2, the opening with black to move.
        engineColor = WHITE;
        level = 2;
        reset();

        byte[] data = new byte[RECORD_SIZE];

        data[0] = RECORD_TAG;

        // As in BoardCanvas.load, only a full record replaces the defaults.
        if (app.store.readRecord(data) >= RECORD_SIZE) {

            for (int i = 0; i < 64; ++i) {

                cells[i] = data[i + 1];
            }
            turn = data[65];
            engineColor = data[66];
            level = data[67];
            // A lastMove of -1 is stored as the byte -1 and reads back as -1.
            lastMove = data[68];
        }
    }

    public void writeState(SaveStore store) {

        byte[] data = new byte[RECORD_SIZE];

        data[0] = RECORD_TAG;
        for (int i = 0; i < 64; ++i) {

            data[i + 1] = (byte)cells[i];
        }
        data[65] = (byte)turn;
        data[66] = (byte)engineColor;
        data[67] = (byte)level;
        data[68] = (byte)lastMove;

        store.writeRecord(data, RECORD_SIZE);
    }

    private static int openingCell(int square) {

        if (square == 27 || square == 36) {

            return WHITE;
        }
        if (square == 28 || square == 35) {

            return BLACK;
        }
        return EMPTY;
    }

    // Counts the discs a disc of the colour on the square would enclose; when target is given, the
    // disc is placed there and the enclosed discs are flipped.
    private static int flip(int[] board, int square, int color, int[] target) {

        if (board[square] != EMPTY) {

            return 0;
        }

        int count = 0;

        for (int dy = -1; dy <= 1; ++dy) {

            for (int dx = -1; dx <= 1; ++dx) {

                // The (0, 0) direction stops at once, because the square itself is empty and so
                // never the other colour.
                int x = square % 8 + dx;
                int y = square / 8 + dy;
                int run = 0;

                while (x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == 2 - color) {

                    x += dx;
                    y += dy;
                    ++run;
                }

                // A run counts only if it ends on the mover's own disc inside the board. Running
                // into an edge or an empty square encloses nothing.
                if (run > 0 && x >= 0 && x < 8 && y >= 0 && y < 8 && board[y * 8 + x] == color) {

                    count += run;

                    // Walks back from that disc over exactly run squares, recolouring them.
                    while (target != null && run-- > 0) {

                        x -= dx;
                        y -= dy;
                        target[y * 8 + x] = color;
                    }
                }
            }
        }

        // An illegal square leaves target untouched.
        if (target != null && count > 0) {

            target[square] = color;
        }

        return count;
    }

    private static boolean hasMoves(int[] board, int color) {

        for (int square = 0; square < 64; ++square) {

            if (flip(board, square, color, null) > 0) {

                return true;
            }
        }
        return false;
    }

    // Disc difference from the colour's side, each corner counting cornerWeight discs
    private static int evaluate(int[] board, int color, int cornerWeight) {

        // With cornerWeight 10, own discs on a1 and b1 against one on h8 score 10 + 1 - 10 = 1.
        int score = 0;

        for (int square = 0; square < 64; ++square) {

            if (board[square] != EMPTY) {

                int weight = (square == 0 || square == 7 || square == 56 || square == 63) ? cornerWeight : 1;

                score += board[square] == color ? weight : -weight;
            }
        }
        return score;
    }

    // Negamax with alpha-beta from the colour's side; the top call keeps its best square in bestMove.
    private int search(int[] board, int color, int depth, int alpha, int beta) {

        if (depth == 0) {

            return evaluate(board, color, 10);
        }

        // One buffer per node serves every child, since a child's search does not keep the board
        // it is given.
        int[] next = new int[64];
        boolean moved = false;

        // The scan stops on a cut-off, when alpha reaches beta. At the top beta is INFINITY, so
        // every move is tried.
        for (int square = 0; square < 64 && alpha < beta; ++square) {

            if (flip(board, square, color, null) > 0) {

                // Copy first, because flip writes only the placed disc and the flipped ones.
                System.arraycopy(board, 0, next, 0, 64);
                flip(board, square, color, next);
                moved = true;

                int score = -search(next, 2 - color, depth - 1, -beta, -alpha);

                // A strict comparison, so among equal scores the lowest square wins. Depth equals
                // level only in the top call, since each level down takes one off.
                if (score > alpha) {

                    alpha = score;
                    if (depth == level) {

                        bestMove = square;
                    }
                }
            }
        }

        if (!moved) {

            // With no move at the top, bestMove stays -1.
            if (!hasMoves(board, 2 - color)) {

                // The game is over: the final count outweighs any position still in play.
                return 1000 * evaluate(board, color, 1);
            }
            // A pass uses up one move of the look-ahead.
            return -search(board, 2 - color, depth - 1, -beta, -alpha);
        }
        return alpha;
    }

    public int getCellState(int x, int y) {

        int square = y * 8 + x;

        if (square == lastMove) {

            // The last move shows as 3 for black and 5 for white.
            return cells[square] + 3;
        }
        // Legal squares are marked 4 only while the person is on turn.
        if (turn != engineColor && flip(cells, square, turn, null) > 0) {

            return 4;
        }
        return cells[square];
    }

    public boolean isLegalSquare(int x, int y) {

        return flip(cells, y * 8 + x, turn, null) > 0;
    }

    public int playMove(int x, int y) {

        int square = y * 8 + x;

        // The engine's choice replaces x and y, which are then ignored.
        if (turn == engineColor) {

            bestMove = -1;
            search(cells, turn, level, -INFINITY, INFINITY);
            square = bestMove;
        }

        // Also rejects -1 when the engine had no move.
        if (square < 0 || flip(cells, square, turn, null) == 0) {

            return -1;
        }

        // Entry: the 64 cells, the colour moving, and the previous last move.
        int[] entry = new int[66];

        System.arraycopy(cells, 0, entry, 0, 64);
        entry[64] = turn;
        entry[65] = lastMove;
        history.push(entry);

        // The eight runs from one square never cross, so the board can take its own flips.
        flip(cells, square, turn, cells);
        lastMove = square;
        turn = 2 - turn;
        skipBlockedTurn();

        // At the end nobody can move; the person keeps the turn so that the engine does not start
        // playing on a board that is edited afterwards.
        if (isGameOver()) {

            // 2 - engineColor is the person's colour.
            turn = 2 - engineColor;
        }

        return square;
    }

    public boolean isEngineTurn() {

        return turn == engineColor && !isGameOver();
    }

    public boolean isGameOver() {

        return !hasMoves(cells, BLACK) && !hasMoves(cells, WHITE);
    }

    private int countDiscs(int color) {

        int count = 0;

        for (int square = 0; square < 64; ++square) {

            if (cells[square] == color) {

                ++count;
            }
        }
        return count;
    }

    public int countEngineDiscs() {

        return countDiscs(engineColor);
    }

    public int countPersonDiscs() {

        return countDiscs(2 - engineColor);
    }

    public boolean isEngineAhead() {

        return countEngineDiscs() > countPersonDiscs();
    }

    public boolean isPersonAhead() {

        return countPersonDiscs() > countEngineDiscs();
    }

    public boolean isOpeningPosition() {

        for (int square = 0; square < 64; ++square) {

            if (cells[square] != openingCell(square)) {

                return false;
            }
        }
        return true;
    }

    public void reset() {

        for (int square = 0; square < 64; ++square) {

            cells[square] = openingCell(square);
        }
        // The engine colour and the level are kept.
        turn = BLACK;
        lastMove = -1;
        history.removeAllElements();
    }

    public void undo() {

        // Searches from the newest entry for the person's latest move, then drops it and
        // everything after it. The person's colour is taken from the current engine colour. If
        // there is no such entry, nothing changes.
        for (int i = history.size() - 1; i >= 0; --i) {

            int[] entry = (int[])history.elementAt(i);

            // Each entry holds the position before a move and the colour that made it.
            if (entry[64] == 2 - engineColor) {

                System.arraycopy(entry, 0, cells, 0, 64);
                turn = entry[64];
                lastMove = entry[65];
                history.setSize(i);

                return;
            }
        }
    }

    public void swapEngineColor() {

        engineColor = 2 - engineColor;
    }

    public int getLevel() {

        return level;
    }

    public int increaseLevel() {

        // Levels run from 1 to 5. The level is the search depth, counted in single moves.
        if (level < 5) {

            ++level;
        }
        return level;
    }

    public int decreaseLevel() {

        if (level > 1) {

            --level;
        }
        return level;
    }

    public void cycleSquare(int x, int y) {

        // Empty (1) becomes black (0), black white (2), and white empty again.
        cells[y * 8 + x] = (cells[y * 8 + x] + 2) % 3;
    }

    public void clearLastMove() {

        lastMove = -1;
    }

    public void skipBlockedTurn() {

        // With neither side able to move the game is over, and the turn stays where it is.
        if (!hasMoves(cells, turn) && hasMoves(cells, 2 - turn)) {

            turn = 2 - turn;
        }
    }
}
