/*
 * Each test gets a fresh game from Game.start in its @Before and ends that game's frame loop with
 * stop in its @After. Tests drive the game with press and figure, which wait for the frame loop to
 * take each key, and then check the canvases, the menus and the board's SudokuPuzzle. GridSolver
 * serves as an oracle: solution demands a single solution of the givens and returns it. firstEmpty
 * and clashingFigure pick a cell and a figure that lead the game into a chosen case, and some
 * tests set the cursor or write cells directly to reach a state quickly.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of the game, played through its keys in MicroEmulator.
 */
public class JobsTest extends Game {

    /**
     * game is the MainCanvas that start returns, and board is its GameCanvas, which the tests
     * compare with currentCanvas.
     */
    MainCanvas game;
    GameCanvas board;

    @Before
    public void startGame() throws Exception {
        // start blocks until the first screen is up, so a test can press keys at once.
        game = start();
        board = game.gameCanvas;
    }

    @After
    public void stopGame() throws Exception {
        // stop acts on Game.canvas, which each start replaces, so tests that restart the game end
        // the last one started.
        stop();
    }

    /** From the main menu with New game selected: a new easy game, its rules hint closed. */
    void newEasyGame() throws Exception {
        // The first FIRE picks New game, the second picks the level selected first (easy, as the
        // tests use it), and the third closes the rules hint that the tutorial shows.
        press(FIRE, FIRE, FIRE);
        assertNull(board.activeTxt);
    }

    /** The given or written figures of a puzzle's solution. */
    static int[][] solution(SudokuPuzzle sudoku) {
        // Size 3 means 3x3 boxes in a 9x9 grid. getPuzzle holds the givens alone, so written cells
        // play no part, and a result of 1 means the givens allow exactly one solution.
        GridSolver solver = new GridSolver((byte) 3);
        assertEquals(1, solver.solve(sudoku.getPuzzle(), true));
        int[][] s = new int[9][9];
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                s[y][x] = solver.get(y, x);
            }
        }
        return s;
    }

    /** Puts the cursor on the first empty cell and returns {x, y}. */
    static int[] firstEmpty(SudokuPuzzle sudoku) {
        // Scans row by row: x = i % 9, y = i / 9. At least one cell must be of kind 32, or i
        // passes 80 and the array index fails.
        for (int i = 0; ; i++) {
            if (sudoku.isKind(i % 9, i / 9, 32)) {
                // This sets the static cursor directly instead of moving it with the arrow keys.
                SudokuPuzzle.curX = i % 9;
                SudokuPuzzle.curY = i / 9;
                return new int[] {i % 9, i / 9};
            }
        }
    }

    /** A figure that a given in the cursor's row or column already holds. */
    static int clashingFigure(SudokuPuzzle sudoku) {
        for (int i = 0; ; i++) {
            // i from 0 to 8 walks the cursor's row (x = i), and i from 9 to 17 walks its column (y
            // = i - 9). For example, with the cursor at (4, 2), i = 13 checks (4, 4). The row or
            // the column must hold a given.
            int x = i < 9 ? i : SudokuPuzzle.curX, y = i < 9 ? SudokuPuzzle.curY : i - 9;
            if (sudoku.isKind(x, y, 1)) {
                return sudoku.getFigure(x, y);
            }
        }
    }

    @Test
    public void startShowsTheMainMenuAndPlaysItsMusic() {
        // logoPixel was read when mainCanvas first appeared, before any canvas was current.
        assertEquals("the logo while loading", 0x00AA60, logoPixel);
        assertSame(game.menuCanvas, game.currentCanvas);
        assertSame(MenuCanvas.mainMenu, MenuCanvas.activeMenu);
        assertSame(MenuCanvas.newGame, MenuCanvas.activeMenu.getSelected());
        assertNotNull(MenuCanvas.imgBack);
        assertTrue(SudokuMidlet.isPlaying(SudokuMidlet.MENU));
    }

    @Test
    public void menusWrapSelectGoBackAndAnimateTheUnderline() throws Exception {
        Menu main = MenuCanvas.mainMenu;
        // UP from New game reaches Continue; the next UP wraps round to Exit.
        press(UP);
        assertSame(MenuCanvas.continueGame, main.getSelected());
        // Continue is inactive because no game runs yet, so FIRE changes nothing.
        press(FIRE);
        assertSame("continue is inactive", main, MenuCanvas.activeMenu);
        press(UP);
        assertSame(MenuCanvas.exit, main.getSelected());
        // From Exit, DOWN wraps to Continue, then New game, then the solver row.
        press(DOWN, DOWN, DOWN, FIRE);
        assertSame(MenuCanvas.solverMenu, MenuCanvas.activeMenu);
        Menu idle = MenuCanvas.helpMenu;
        // helpMenu is driven by hand while another menu is on screen, so the test alone steps its
        // frame: a key sets 5, and each run counts it down by one.
        idle.keyPressed(MainCanvas.actDOWN);
        assertEquals("the underline wipes in anew", 5, idle.frame);
        idle.run();
        assertEquals(4, idle.frame);
        press(SOFT2);
        assertSame(main, MenuCanvas.activeMenu);
    }

    @Test
    public void newGameOpensASolvablePuzzleOfTheLevelAndStartsTheClock() throws Exception {
        // Two FIREs open the board with its rules hint; the puzzle is checked only after the hint
        // is closed.
        press(FIRE, FIRE);
        assertSame(board, game.currentCanvas);
        assertSame(board.rulesTxt, board.activeTxt);
        press(FIRE);
        // 81 cells less 36 givens leaves 45 empty.
        assertEquals("easy puzzles have 36 givens", 45, board.sudoku.getLeft());
        // The result is unused; the call asserts that the puzzle has exactly one solution.
        solution(board.sudoku);
        // The clock counts down from whole minutes and has run for less than one, so a 60-minute
        // start reads 59.
        assertEquals(59, board.sudoku.getTimeLeftNum());
        assertTrue(board.sudoku.getTimeLeft().startsWith("00:59:"));
    }

    @Test
    public void playWritesMarksErasesPencilsAndHighlights() throws Exception {
        newEasyGame();
        SudokuPuzzle sudoku = board.sudoku;
        int[] cell = firstEmpty(sudoku);
        int x = cell[0], y = cell[1];
        int markColour = GameCanvas.MARK_COLOR;
        // Samples the cursor's row four columns away, wrapping, so the mark seen is the row's and
        // not the cursor's. A cell is 20 px wide, with 2 px more after each box of three; x = 0
        // gives column 4 and a left edge of 28 + 80 + 2 = 110.
        int cellLeft = 28 + 20 * ((x + 4) % 9) + 2 * (((x + 4) % 9) / 3);
        assertEquals("the cursor's row is marked", markColour,
                pixel(cellLeft, 63 + 20 * y + 2 * (y / 3)));

        // RIGHT stays held until the cursor has moved at least two cells, which shows that a held
        // key repeats; the release is then waited for as well.
        game.keyPressed(RIGHT);
        waitFor(() -> (SudokuPuzzle.curX - x + 9) % 9 > 1);
        game.keyReleased(RIGHT);
        waitFor(() -> !game.is_keyReleased);

        // Puts the cursor back on the empty cell before writing the clashing figure.
        SudokuPuzzle.curX = x;
        int f = clashingFigure(sudoku);
        figure(f);
        assertEquals(f, sudoku.getFigure(x, y));
        assertTrue(sudoku.isKind(x, y, 2) && sudoku.isKind(x, y, 4));
        // The mistake hint comes a few frames after the key, so the test waits for it instead of
        // checking at once.
        waitFor(() -> board.activeTxt == board.mistakeTxt);
        press(FIRE);
        // Figure 0 erases the cell, which becomes empty (kind 32) again.
        figure(0);
        assertTrue(sudoku.isKind(x, y, 32));

        // SOFT1 switches to pencil marks and, the first time, shows its hint; after FIRE closes
        // the hint, figure 3 becomes a mark, not a figure.
        press(SOFT1);
        assertSame(board.pencilTxt, board.activeTxt);
        press(FIRE);
        figure(3);
        assertEquals(3, sudoku.getPencilMark(x, y, 0));
        assertTrue(sudoku.isKind(x, y, 16));

        press(STAR);
        assertSame(board.highLightTxt, board.activeTxt);
        press(FIRE);
        assertSame(board.hlQuestionTxt, board.activeTxt);
        // f is gone from the cursor's cell but still sits in the given that clashingFigure found,
        // so the loop below sees at least one highlighted cell and checks every cell both ways.
        figure(f);
        assertNull(board.activeTxt);
        for (int i = 0; i < 81; i++) {
            assertEquals(sudoku.getFigure(i % 9, i / 9) == f, sudoku.isKind(i % 9, i / 9, 8));
        }
    }

    @Test
    public void finishingScoresOrShowsTheMistakesLeft() throws Exception {
        // With the tutorial setting at 1 no rules hint shows, so two FIREs reach a playable board.
        MenuCanvas.tutorial.setValue(1);
        press(FIRE, FIRE);
        assertNull(board.activeTxt);
        SudokuPuzzle sudoku = board.sudoku;
        int[][] solution = solution(sudoku);
        int[] last = firstEmpty(sudoku);
        // Writes the solution straight into the puzzle from the last cell backwards, skipping the
        // cell kept for the keys. setFigure(int) writes at the cursor, hence the cursor moves for
        // each cell.
        for (int i = 80; i >= 0; i--) {
            SudokuPuzzle.curX = i % 9;
            SudokuPuzzle.curY = i / 9;
            if (sudoku.isKind(i % 9, i / 9, 32) && i != last[0] + 9 * last[1]) {
                sudoku.setFigure(solution[i / 9][i % 9]);
            }
        }
        SudokuPuzzle.curX = last[0];
        SudokuPuzzle.curY = last[1];
        int right = solution[last[1]][last[0]];
        // right % 9 + 1 is always another figure in 1..9: 9 gives 1, and 4 gives 5.
        figure(right % 9 + 1);
        assertSame(board.mistakesLeftTxt, board.activeTxt);
        assertFalse(GameCanvas.isEnd);

        press(FIRE);
        // After the hint closes, retyping the last cell with the right figure ends the game.
        figure(right);
        assertSame(board.congratTxt, board.activeTxt);
        assertTrue(GameCanvas.isEnd);
        // Points are the whole minutes left times 15: 59 * 15 = 885.
        int points = sudoku.getTimeLeftNum() * 15;
        assertEquals(59 * 15, points);
        assertEquals(points, GameCanvas.points);
        assertEquals(points, MenuCanvas.totalPoints);
        assertEquals(points, MenuCanvas.bestTimes[GameCanvas.EASY][0]);
        press(FIRE);
        assertSame(board.totalTxt, board.activeTxt);
        // FIRE closes the total, and SOFT2 leaves for the menu.
        press(FIRE, SOFT2);
        assertSame(game.menuCanvas, game.currentCanvas);
        assertFalse("a finished game can't be continued", MenuCanvas.continueGame.Active);
    }

    @Test
    public void gameOptionsContinueClearGiveUpAndLeaveForTheMenu() throws Exception {
        newEasyGame();
        SudokuPuzzle sudoku = board.sudoku;
        int[] cell = firstEmpty(sudoku);
        // A right figure is written so that Clear has something to erase.
        figure(solution(sudoku)[cell[1]][cell[0]]);
        // SOFT2 opens the game options, and FIRE on the first row returns to play.
        press(SOFT2);
        assertTrue(board.isSubMenu);
        press(FIRE);
        assertFalse(board.isSubMenu);

        press(SOFT2, DOWN, DOWN, FIRE);
        assertSame(board.clearTxt, board.activeTxt);
        // SOFT1 confirms the clear hint.
        press(SOFT1);
        assertTrue(sudoku.isKind(cell[0], cell[1], 32));

        press(SOFT2, UP, FIRE);
        assertSame(board.mainMenuTxt, board.activeTxt);
        press(FIRE);
        assertSame(game.menuCanvas, game.currentCanvas);
        assertSame(MenuCanvas.continueGame, MenuCanvas.activeMenu.getSelected());
        press(FIRE);
        assertSame(board, game.currentCanvas);
        assertSame(sudoku, board.sudoku);

        press(SOFT2, UP, UP, FIRE);
        assertSame(board.giveUpTxt, board.activeTxt);
        // SOFT1 confirms giving up, which fills in the solution and ends the game.
        press(SOFT1);
        assertTrue(GameCanvas.isEnd);
        assertTrue(sudoku.isGood());
        press(SOFT2);
        assertFalse("a game given up can't be continued", MenuCanvas.continueGame.Active);
        // save is called directly here, not through Exit.
        game.save();
        assertEquals("the record holds the menu alone", 197,
                MainCanvas.readFromRMS(MainCanvas.REC_NAME).length);
    }

    @Test
    public void tutorialHintsShowOnceEachWhileTheTutorialIsOn() throws Exception {
        press(FIRE, FIRE);
        assertSame(board.rulesTxt, board.activeTxt);
        press(FIRE);
        press(SOFT1);
        assertSame(board.pencilTxt, board.activeTxt);
        press(FIRE, SOFT1, SOFT1);
        assertNull("the pencil hint shows once", board.activeTxt);
        press(SOFT1);
        firstEmpty(board.sudoku);
        figure(clashingFigure(board.sudoku));
        waitFor(() -> board.activeTxt == board.mistakeTxt);
        press(FIRE, STAR);
        assertSame(board.highLightTxt, board.activeTxt);
    }

    @Test
    public void solverSavesPlaysAndSolvesTheGridsEntered() throws Exception {
        // DOWN and FIRE open the solver menu, and FIRE picks the first slot, which is empty.
        press(DOWN, FIRE, FIRE);
        assertFalse("an empty slot can't be played", MenuCanvas.playsolver.Active);
        press(FIRE);
        assertTrue(GameCanvas.isSolverMode);
        assertSame(board.solverText, board.activeTxt);
        press(FIRE);
        // In solver mode, figures are written as givens (kind 1); two 1s in row 0 clash.
        SudokuPuzzle.curX = 0;
        SudokuPuzzle.curY = 0;
        figure(1);
        press(RIGHT);
        figure(1);
        assertTrue(board.sudoku.isKind(0, 0, 1) && board.sudoku.isKind(0, 0, 4));
        waitFor(() -> board.activeTxt == board.mistakeTxt);
        // FIRE closes the mistake hint, and then three UPs in the options reach the row that
        // solves; a grid with a clash gets the first response.
        press(FIRE, SOFT2, UP, UP, UP, FIRE);
        assertSame(board.solverResponse[0], board.activeTxt);
        press(FIRE);
        // Erases the second 1 at (1, 0).
        figure(0);

        // A stored puzzle is loaded as givens with no solution, as while creating, and then saved
        // to the first slot.
        int[][] givens = GameCanvas.getPuzzle(1, 7);
        board.sudoku.fill(null, givens);
        press(SOFT2, DOWN, DOWN, FIRE);
        assertSame(board.saveGridTxt[0], board.activeTxt);
        press(FIRE);
        // After the save, the solver's second response shows, and the grid is played without
        // points.
        assertSame(board.solverResponse[1], board.activeTxt);
        assertFalse(GameCanvas.isSolverMode);
        assertFalse("solver games are unscored", GameCanvas.pointsMode);
        assertTrue(game.menuCanvas.isSolverGrid[0]);
        assertArrayEquals(givens, MenuCanvas.solverGrids[0]);

        press(FIRE, SOFT2, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertSame(game.menuCanvas, game.currentCanvas);
        press(DOWN, DOWN, FIRE, FIRE);
        assertTrue("a saved slot can be played", MenuCanvas.playsolver.Active);
    }

    @Test
    public void highScoresShowTotalPointsAndBestTimes() throws Exception {
        // Two DOWNs reach High scores; offline it lists four rows, and online (see the last test)
        // five.
        press(DOWN, DOWN, FIRE);
        assertSame(MenuCanvas.highScoresMenu, MenuCanvas.activeMenu);
        assertEquals(4, MenuCanvas.highScoresMenu.items.size());
        press(FIRE);
        assertTrue(game.menuCanvas.isTotal);
        press(FIRE);
        assertFalse(game.menuCanvas.isTotal);
        press(DOWN, DOWN, DOWN, FIRE);
        assertTrue(game.menuCanvas.isBestTime);
        // Paints the best-times screen once; the pixel is unused.
        pixel(0, 0);
        press(SOFT2, SOFT2);
        assertSame(MenuCanvas.mainMenu, MenuCanvas.activeMenu);
    }

    @Test
    public void settingsSwitchSoundTutorialMarksAndResetScores() throws Exception {
        // Gives the reset something to clear.
        MenuCanvas.totalPoints = 500;
        MenuCanvas.bestTimes[1][0] = 500;
        // The first setting is sound; FIRE switches it to 1, which stops the menu music.
        press(DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(1, MenuCanvas.sound.getValue());
        assertFalse(SudokuMidlet.isPlaying(SudokuMidlet.MENU));
        // Each DOWN, FIRE pair switches the next setting, and the checks below find the tutorial
        // and both marks off; the fourth pair opens the score reset, which SOFT1 confirms.
        press(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertSame(MenuCanvas.resetScoresMenu, MenuCanvas.activeMenu);
        press(SOFT1);
        assertEquals(0, MenuCanvas.totalPoints);
        assertEquals(0, MenuCanvas.bestTimes[1][0]);
        assertTrue(game.menuCanvas.isTotal);

        // Back to the main menu, then New game on the easy level.
        press(FIRE, SOFT2, UP, UP, FIRE, FIRE);
        assertSame(board, game.currentCanvas);
        assertNull("no rules hint with the tutorial off", board.activeTxt);
        assertFalse(GameCanvas.isMarkRow || GameCanvas.isMarkColumn || GameCanvas.isTutorial);
        firstEmpty(board.sudoku);
        figure(1);
        assertNull("sound off", SudokuMidlet.sndPlayer);
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() throws Exception {
        press(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        TextMenu rules = MenuCanvas.rulesTxt;
        assertSame(rules, MenuCanvas.activeMenu);
        assertTrue(rules.length > MenuCanvas.LINES_IN_TEXT);
        int arrow = 0xC85A14, above = MenuCanvas.MENU_Y - 3;
        assertEquals("more below", arrow, pixel(120, MenuCanvas.MENU_Y + rules.h + 2));
        assertNotEquals(arrow, pixel(120, above));
        press(DOWN, DOWN);
        assertEquals(2, rules.firstLine);
        assertEquals("more above", arrow, pixel(120, above));
        press(UP, UP, UP);
        assertEquals(0, rules.firstLine);
        assertNotEquals(arrow, pixel(120, above));
        press(SOFT2);
        assertSame(MenuCanvas.helpMenu, MenuCanvas.activeMenu);
        press(SOFT2, DOWN, FIRE);
        assertSame(MenuCanvas.aboutTxt, MenuCanvas.activeMenu);
        assertNotEquals("the about text fits", arrow,
                pixel(120, MenuCanvas.MENU_Y + MenuCanvas.aboutTxt.h + 2));
        press(SOFT2);
        assertSame(MenuCanvas.mainMenu, MenuCanvas.activeMenu);
    }

    @Test
    public void exitSavesAndTheNextStartRestores() throws Exception {
        // Deletes MicroEmulator's file record under the user's home, so the file-backed game
        // starts without a save.
        stop();
        new File(System.getProperty("user.home"), ".microemulator/suite-null/"
                + MainCanvas.REC_NAME + ".rs").delete();
        game = start("--rms", "file");
        board = game.gameCanvas;
        // Switches settings, returns to the main menu and starts an easy game.
        press(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, SOFT2, UP, UP, UP, FIRE, FIRE, FIRE);
        assertSame(board, game.currentCanvas);
        int[] cell = firstEmpty(board.sudoku);
        int f = solution(board.sudoku)[cell[1]][cell[0]];
        figure(f);
        // Leaves the game for the menu, chooses Exit and confirms with SOFT1, which ends the frame
        // loop by itself.
        press(SOFT2, UP, FIRE, FIRE, UP, FIRE, SOFT1);
        game.mainThread.join(10000);
        assertFalse(game.mainThread.isAlive());

        game = start("--rms", "file");
        board = game.gameCanvas;
        assertEquals(1, MenuCanvas.markRow.getValue());
        assertSame(MenuCanvas.continueGame, MenuCanvas.activeMenu.getSelected());
        press(FIRE);
        assertSame(board, game.currentCanvas);
        assertEquals(f, board.sudoku.getFigure(cell[0], cell[1]));
        // 45 cells were empty before the one figure was written.
        assertEquals(45, board.sudoku.getLeft() + 1);
    }

    @Test
    public void startingAnotherGameWhileOneRunsAsksFirst() throws Exception {
        newEasyGame();
        SudokuPuzzle first = board.sudoku;
        // Leaves a running game for the menu, so Continue becomes active.
        press(SOFT2, UP, FIRE, FIRE);
        assertTrue(MenuCanvas.continueGame.Active);
        // Starting a new game now asks first; SOFT2 declines and returns to the level menu, and
        // FIRE followed by SOFT1 goes ahead.
        press(DOWN, FIRE, FIRE);
        assertSame(MenuCanvas.cancelTxt, MenuCanvas.activeMenu);
        press(SOFT2);
        assertSame(MenuCanvas.newGameMenu, MenuCanvas.activeMenu);
        press(FIRE, SOFT1);
        assertSame(board, game.currentCanvas);
        assertNotSame(first, board.sudoku);
    }

    @Test
    public void soundsPlayOnEventsAndStopWhileHidden() throws Exception {
        newEasyGame();
        assertFalse("the menu music stops with the menu", SudokuMidlet.isPlaying(0));
        int[] cell = firstEmpty(board.sudoku);
        figure(solution(board.sudoku)[cell[1]][cell[0]]);
        // Each sound gets a new player, so erase replaces the click's player.
        javax.microedition.media.Player click = SudokuMidlet.sndPlayer;
        assertTrue(SudokuMidlet.isPlaying(SudokuMidlet.CLICK));
        figure(0);
        assertNotSame("erase", click, SudokuMidlet.sndPlayer);
        assertTrue(SudokuMidlet.isPlaying(SudokuMidlet.ERASE));
        // Hiding the canvas stops the sound and drops its player.
        game.hideNotify();
        assertNull(SudokuMidlet.sndPlayer);
    }

    @Test
    public void onlineModeListsTheDailySudokuScores() throws Exception {
        // The online descriptor sets ONLINE, which adds the daily sudoku row to the high scores.
        stop();
        game = start("--propertiesjad", "sudoku-online.jad");
        assertTrue(SudokuMidlet.ONLINE);
        assertEquals(5, MenuCanvas.highScoresMenu.items.size());
        assertSame(MenuCanvas.hSDailySudoku, MenuCanvas.highScoresMenu.items.lastElement());
    }
}
