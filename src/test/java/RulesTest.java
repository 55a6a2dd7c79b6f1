/*
 * Tests the board, solver, save format and grid mutations, each starting from the first puzzle
 * resource. @Before reads the givens, solves them into a full solution and fills a fresh
 * SudokuPuzzle with both. Board calls such as setFigure, eraseCell and addOrTakePencilMark act on
 * the cell at the static cursor SudokuPuzzle.curX/curY, so each test moves the cursor first,
 * usually through emptyCell. The cursor is static and outlives the per-test instance, so every
 * test sets it before relying on it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the jobs rest on: the board, the solver, the packed bytes of a save and the
 * mutations of a puzzle.
 */
public class RulesTest {

    int[][] givens = new int[9][9];
    int[][] solution = new int[9][9];
    SudokuPuzzle sudoku = new SudokuPuzzle();
    GridSolver solver = new GridSolver((byte) 3);

    /** The first easy puzzle of the game's file, its solution, and a board of it. */
    @Before
    public void readPuzzle() throws Exception {
        // The resource holds 81 bytes, one per cell in row-major order, where 0 is an empty cell.
        InputStream in = getClass().getResourceAsStream("/0");
        for (int i = 0; i < 81; i++) {
            givens[i / 9][i % 9] = in.read();
        }
        in.close();
        // solve returns how many solutions it found; 1 here asserts the puzzle is unique, and get
        // then reads the solved grid.
        assertEquals(1, solver.solve(givens, true));
        for (int i = 0; i < 81; i++) {
            solution[i / 9][i % 9] = solver.get(i / 9, i % 9);
        }
        sudoku.fill(solution, givens);
    }

    /** Puts the cursor on the n-th empty cell, counted row by row. */
    int[] emptyCell(int n) {
        // The loop has no bound, so an n at or past the count of empty cells runs i beyond 80 and
        // throws. Because of &&, n is counted down only on empty cells; for example, n = 1 skips
        // the first empty cell and stops at the second.
        for (int i = 0; ; i++) {
            if (givens[i / 9][i % 9] == 0 && n-- == 0) {
                SudokuPuzzle.curX = i % 9;
                SudokuPuzzle.curY = i / 9;
                return new int[] {i % 9, i / 9};
            }
        }
    }

    @Test
    public void clashesAreMarkedInRowColumnAndBoxAndClearedWhenMended() {
        int[] c = emptyCell(0);
        int x = c[0], y = c[1];
        for (int i = 0; i < 81; i++) {
            int gx = i % 9, gy = i / 9;
            // A peer shares the row, the column or the 3x3 box; for x = 4 the box spans columns 3
            // to 5.
            boolean seen = gy == y || gx == x || (gx / 3 == x / 3 && gy / 3 == y / 3);
            // Skips empty cells, cells outside the cursor's row, column and box, and the cursor
            // cell itself, leaving only peer givens.
            if (givens[gy][gx] == 0 || !seen || (gx == x && gy == y)) {
                continue;
            }
            // Writing a peer given's figure raises kind 4 on both cells, and writing the true
            // figure must clear both marks before the next peer is tried.
            assertTrue(sudoku.setFigure(givens[gy][gx]));
            assertTrue(sudoku.isKind(x, y, 4));
            assertTrue("the given it repeats is marked too", sudoku.isKind(gx, gy, 4));
            assertTrue(sudoku.setFigure(solution[y][x]));
            assertFalse(sudoku.isKind(x, y, 4) || sudoku.isKind(gx, gy, 4));
        }
    }

    @Test
    public void givenAndEmptyCellsRefuseWritingOrErasing() {
        int[] c = emptyCell(0);
        assertFalse("nothing to erase", sudoku.eraseCell());
        assertTrue(sudoku.setFigure(5));
        assertTrue(sudoku.isKind(c[0], c[1], 2));
        assertTrue(sudoku.eraseCell());
        // Kind 2 marks a written figure and kind 32 an empty cell, so erasing returns the cell to
        // empty.
        assertTrue(sudoku.isKind(c[0], c[1], 32));
        // The count of empty cells is back at 45, so the written figure was taken out of the
        // count.
        assertEquals(45, sudoku.getLeft());
        for (int i = 0; i < 81; i++) {
            if (givens[i / 9][i % 9] != 0) {
                SudokuPuzzle.curX = i % 9;
                SudokuPuzzle.curY = i / 9;
                break;
            }
        }
        assertFalse(sudoku.setFigure(1));
        assertFalse(sudoku.eraseCell());
        // The written figure was erased, so only givens remain.
        assertArrayEquals("the givens alone", givens, sudoku.getPuzzle());
    }

    @Test
    public void pencilMarksToggleUpToSixInAnEmptyCell() {
        int[] c = emptyCell(1);
        for (int f = 1; f <= 6; f++) {
            assertTrue(sudoku.addOrTakePencilMark(f));
        }
        // Six marks fill the cell; a seventh distinct figure is refused.
        assertFalse("a seventh mark", sudoku.addOrTakePencilMark(7));
        assertTrue(sudoku.isKind(c[0], c[1], 16) && !sudoku.isKind(c[0], c[1], 32));
        assertTrue("the same figure takes it out", sudoku.addOrTakePencilMark(2));
        assertEquals(5, sudoku.getPMCount(c[0], c[1]));
        // Removing 2 shifts the later marks down, leaving 1, 3, 4, 5, 6, so slot 1 holds 3 and
        // slot 5 is 0.
        assertEquals(3, sudoku.getPencilMark(c[0], c[1], 1));
        assertEquals(0, sudoku.getPencilMark(c[0], c[1], 5));
        for (int f : new int[] {1, 3, 4, 5, 6}) {
            sudoku.addOrTakePencilMark(f);
        }
        // Toggling the five remaining marks off empties the cell again.
        assertTrue(sudoku.isKind(c[0], c[1], 32));
        sudoku.setFigure(8);
        assertFalse("a cell with a figure takes no marks", sudoku.addOrTakePencilMark(1));
    }

    @Test
    public void highlightMarksEveryCellOfTheFigureAndZeroClearsIt() {
        sudoku.highlightFigure(5);
        // The field is set directly so that the next setFigure(5) also marks its cell.
        sudoku.figureHightLighted = 5;
        emptyCell(0);
        sudoku.setFigure(5);
        for (int i = 0; i < 81; i++) {
            // Kind 8 must be set on exactly the cells whose figure is 5, given or written.
            assertEquals(sudoku.getFigure(i % 9, i / 9) == 5, sudoku.isKind(i % 9, i / 9, 8));
        }
        sudoku.highlightFigure(0);
        for (int i = 0; i < 81; i++) {
            assertFalse(sudoku.isKind(i % 9, i / 9, 8));
        }
    }

    @Test
    public void giveUpShowsTheSolutionAndClearAllKeepsTheGivensUnlessCreating() {
        emptyCell(0);
        // solution % 9 + 1 always differs from the true figure: 9 becomes 1 and 4 becomes 5.
        sudoku.setFigure(solution[SudokuPuzzle.curY][SudokuPuzzle.curX] % 9 + 1);
        assertFalse(sudoku.isGood());
        sudoku.eraseAll(false);
        assertArrayEquals(givens, sudoku.getPuzzle());
        assertEquals(45, sudoku.getLeft());
        sudoku.giveUp();
        assertEquals(0, sudoku.getLeft());
        assertTrue(sudoku.isGood());
        // True clears the givens as well, leaving all 81 cells empty.
        sudoku.eraseAll(true);
        assertEquals(81, sudoku.getLeft());
    }

    @Test
    public void timeCountsDownInHoursMinutesSecondsAndStops() throws Exception {
        sudoku.setTimeLeft(GameCanvas.GAME_TIME);
        Thread.sleep(10);
        // The reading is truncated, so 10 ms after starting a full hour it already shows 59
        // minutes and some seconds.
        assertTrue(sudoku.getTimeLeft().matches("00:59:5\\d"));
        assertEquals(59, sudoku.getTimeLeftNum());
        sudoku.stopTime();
        String stopped = sudoku.getTimeLeft();
        Thread.sleep(1100);
        // After stopTime the clock must not move over more than a second.
        assertEquals(stopped, sudoku.getTimeLeft());
        sudoku.setTimeLeft(0);
        assertEquals("00:00:00", sudoku.getTimeLeft());
    }

    @Test
    public void aSavedGameLoadsWhereItWas() throws Exception {
        int[] c = emptyCell(0);
        sudoku.setFigure(solution[c[1]][c[0]]);
        int[] m = emptyCell(2);
        sudoku.addOrTakePencilMark(4);
        sudoku.addOrTakePencilMark(9);
        sudoku.setTimeLeft(30);
        Thread.sleep(10);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sudoku.saveState(new DataOutputStream(bytes));

        // The cursor is reset so the assertions below show loadState restoring it to the last cell
        // used, m.
        SudokuPuzzle.curX = 0;
        SudokuPuzzle.curY = 0;
        SudokuPuzzle loaded = new SudokuPuzzle();
        loaded.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(m[0], SudokuPuzzle.curX);
        assertEquals(m[1], SudokuPuzzle.curY);
        assertArrayEquals(givens, loaded.getPuzzle());
        assertEquals(solution[c[1]][c[0]], loaded.getFigure(c[0], c[1]));
        assertTrue(loaded.isKind(c[0], c[1], 2));
        // Marks 4 and 9 were added in that order, so slot 1 holds 9.
        assertEquals(9, loaded.getPencilMark(m[0], m[1], 1));
        // 30 was set and time then ran, so the truncated value read back is 29.
        assertEquals(29, loaded.getTimeLeftNum());
        loaded.giveUp();
        // giveUp on the loaded board only succeeds if the save carried the solution.
        assertTrue("the solution is kept", loaded.isGood());
    }

    @Test
    public void solverFindsNoOneOrManySolutionsAndLeavesItsInput() {
        int[][] copy = copy(givens);
        assertEquals(1, solver.solve(givens, true));
        assertArrayEquals(copy, givens);
        for (int i = 0; i < 81; i++) {
            assertTrue(givens[i / 9][i % 9] == 0 || givens[i / 9][i % 9] == solver.get(i / 9, i % 9));
        }
        assertEquals("a full grid of the solution", 1, solver.solve(solution, true));

        int[][] grid = new int[9][9];
        grid[4][4] = 7;
        // A near-empty grid has many solutions, so a count of 2 shows solve stops counting at two.
        assertEquals(2, solver.solve(grid, true));
        grid[4][8] = 7;
        assertEquals("givens that clash", 0, solver.solve(grid, true));
        grid = new int[9][9];
        // Row 0 holds 1 to 8, so cell (0, 8) needs 9, but the 9 at (1, 8) in the same box forbids
        // it.
        for (int x = 0; x < 8; x++) {
            grid[0][x] = x + 1;
        }
        grid[1][8] = 9;
        assertEquals("a cell with no figure left", 0, solver.solve(grid, true));
    }

    @Test
    public void packKeepsTwoFiguresInAByteEvenWhenReadSigned() {
        // The first figure goes in the high nibble and the second in the low one.
        assertEquals(0x35, MainCanvas.pack(3, 5));
        // pack(9, 8) is 0x98, negative as a signed byte, so unpacking must not carry the sign into
        // the figures.
        byte b = (byte) MainCanvas.pack(9, 8);
        assertEquals(9, MainCanvas.unpackOld(b));
        assertEquals(8, MainCanvas.unpackYoung(b));
    }

    @Test
    public void mutationsKeepAGridValid() {
        int[][][] mutated = {GameCanvas.mutatePairOfNumbers(copy(solution), 2, 7),
            GameCanvas.mirroreGrid(solution), GameCanvas.turnGrid90(solution),
            GameCanvas.mutatePairOfLines(copy(solution), 0), GameCanvas.mutatePairOfLines(copy(solution), 1),
            GameCanvas.mutatePairOfBlocks(copy(solution)), GameCanvas.mutate(copy(solution))};
        for (int[][] grid : mutated) {
            // Every mutation of a full valid grid must still solve to exactly one grid.
            assertEquals(1, solver.solve(grid, true));
        }
        // Mutating the givens must keep the puzzle unique.
        assertEquals(1, solver.solve(GameCanvas.mutate(copy(givens)), true));
    }

    static int[][] copy(int[][] grid) {
        int[][] c = new int[9][];
        for (int y = 0; y < 9; y++) {
            // Rows are cloned so in-place mutations and solves leave the test's grids untouched.
            c[y] = grid[y].clone();
        }
        return c;
    }
}
