/*
 * Drives the menu screen of a sudoku game. The constructor builds a tree of Menu and TextMenu
 * objects linked through their parent fields. actionKeyPressed moves activeMenu through that tree
 * and starts games on GameCanvas through MainCanvas, and paint draws the active menu or a score
 * view with its soft key labels. Much of the state is static and shared: the active menu, images
 * loaded by initGraph and released by disposeGraph, best times, total points and three saved
 * solver grids. The isTotal and isBestTime flags switch the screen into a score view that the next
 * key closes. saveMenu and loadMenu write and read settings, scores and grids in one fixed order
 * that must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuCanvas is a part of MainCanvas that implements all the menu features.
 */
public final class MenuCanvas extends SubCanvas {

	/** Constant defining the horizontal position of the soft key sign - x coordinate. */
	public static final int SIGN_X = 2;
	/** Constant defining the vertical position of the soft key sign - y coordinate from the beginning of the sudoku table. */
	public static final int SIGN_Y = 1;
	/** Vertical position of a menu - y coordinate. Recomputed when a centered view is shown. */
	public static int MENU_Y;
	/** Constant defining the horizontal position of a menu - x coordinate. */
	public static final int MENU_X = 77;
	
	/** TextMenu parameter - height of the sudoku table. */
	public static final int SUDOKU_HEIGHT = 121;
	/** TextMenu parameter - the number of text lines in a single paragraph. */
	public static final int LINES_IN_TEXT = 10;
	/** TextMenu parameter - vertical space between text lines. */
	public static final int LINES_SPACE = 1;
	/** TextMenu parameter - determining if the stress around active items should be kept allways on. */
	public static final boolean ALLWAYS_GRAPH = true;
	/** Number of frames of the logo display. */
	public static final int LOGO_TIME = 25;
	/** Height of the small rectangle in which the scores are written. */
	public static final int SMALL_REC_HEIGHT = 10;
	/** Spacing used by the sliding controls. */
	public static final int SLIDE_SPACE = 10;
	/** Height of a normal font on the character map. */
	public static int FONT_HEIGHT;
	/** Height of a small font used elsewhere. */
	public static int SMALLFONT_HEIGHT;
	/** Height of font for Soft Keys that's used on the MenuCanvas. */
	public static int SOFT_KEYS_FONT_HEIGHT;
	
	/** Constant defining the maximum number of pencil marks written in one square. */
	public static final int MAX_PENCIL_MARK_COUNT = 6;
	
	/** Reference to the main class. */
	public MainCanvas parent;
	
	/** Active menu in the menu mode. */
	public static Menu activeMenu;
	/** Variable holding information about the last selected menu. */
	public static Menu lastMenu;
	/** Number of the selected diagram. */
	public static int diagramNumber = 0;
	/** True while the total points view is shown. */
	public boolean isTotal  = false;
	/** True while the best times view is shown. */
	public boolean isBestTime = false;
	
	/** Current total points. */
	public static int totalPoints  = 0;
	/** table containing best game times */
	public static int[][] bestTimes;
	
	/** Number of graphics used in the menu. */
	public static final int MENU_IMG_CNT = 2;
	/** Number of common graphics. */
        public static       int COM_IMG_CNT;
	/** Table keeping the common graphics. */
	public static Image[] imgCommon;
	/** Table keeping the menu graphics. */
	public static Image[] imgMenu;
	/** Small arrow pointing up. */
	public static Image imgArrowUp;
	/** Small arrow pointing down. */
	public static Image imgArrowDown;
	/** Small pencil icon. */
	public static Image imgPen;
	/** Menu background. */
	public static Image imgBack;
	/** Highlight (stress) graphic. */
	public static Image imgStress;
	/** Frame counter used for showing the logo. */
	public int logoCounter = LOGO_TIME;
	/** Note display - background of the text menus. */
	public static Image imgNote;
	/** Frame of the highlight animation. */
	public static int stressFrame = 0;
	
	/** The created sudoku tables. */
	public static int[][][] solverGrids;

	/** Determining if a grid is created on a given position. */
	public boolean[] isSolverGrid;
	
	/** Random Generator. */
	public static Random rand;
        
/* MENU */
	public static Menu mainMenu, newGameMenu, solverMenu, highScoresMenu, settingsMenu, helpMenu, exitMenu, resetScoresMenu, netModeMenu, diagramMenu;
	
/* TEXT MENU */
	public static TextMenu rulesTxt, controlsTxt, pointsTxt, aboutTxt, cancelTxt;
	
/* ITEMS */	
	public static MenuItem continueGame, newGame, solver, highScores, settings, help, about, exit, 
						exitTxt, easy, medium, hard, netMode, diagram1, diagram2, diagram3, edit, 
						playsolver, playNetMode, getNew, total, HSEasy, HSMedium, HSHard, hSDailySudoku, 
						resetScores, resetScoresTxt1, resetScoresTxt2, rules, controls, points; 
	
	/**
	 * Settings sliders, stepped by increment when selected; after every handled key the sound
	 * value is copied to GameCanvas.
	 */
	public static SlideItem sound, tutorial, markRow, markColumn;
	
/* ID */	
	public static final int IDContinueOn        = 0,  IDNewGame    = 2,   IDsolver    = 3,   IDHighScores = 4,
                                IDSettings          = 5,  IDHelp       = 6,   IDAbout     = 7,   IDExit       = 8,
                                IDEasy              = 9,  IDMedium     = 10,  IDHard      = 11,  IDNetMode    = 12,
                                IDPlay              = 13, IDGetNew     = 15,  IDDiagram1  = 16,  IDDiagram2   = 17,
                                IDDiagram3          = 18, IDEdit       = 19,  IDSend      = 20,  IDTotal      = 22,
                                IDBestTime          = 23, IDSendScores = 24,  IDGetScores = 25,  IDSound      = 26,
                                IDResetScores       = 27, IDSoundLevels= 28, IDRules      = 34,  IDControls   = 35,
                                IDPoints            = 36, IDRulesTxt   = 37,  IDControlTxt= 38,  IDPointsTxt  = 39,
                                IDAboutTxt          = 40, IDExitTxt    = 41,  IDResetScoresTxt1  = 42, IDResetScoresTxt2  = 43,
                                IDBack              = 44, IDYes        = 45,  IDNo        = 46,  IDSelect     = 47,
                                IDMarkRow           = 58, IDMarkColumn = 59,  IDOn        = 60,  IDTutorial   = 62,
                                IDCancelTxt         = 89;
						
/* METHODS */
	
	public MenuCanvas(MainCanvas main) {
		// initCommonGraph sizes its image array from COM_IMG_CNT. The font heights are copied once
		// here from BPFontReader, so its table must already be filled; every item below is sized
		// with FONT_HEIGHT.
		COM_IMG_CNT = 4;
		// Rows 0 to 3 follow the graphic ids IDEasy to IDNetMode minus 9, with four times per row;
		// saveMenu and loadMenu write and read all 16 values.
		bestTimes = new int[4][4];
		FONT_HEIGHT = BPFontReader.fontHeight[0];
		SOFT_KEYS_FONT_HEIGHT = BPFontReader.fontHeight[6];
		SMALLFONT_HEIGHT = BPFontReader.fontHeight[7];
		// Records how far construction got, so the catch below can print which block threw.
		int stage = 0;
                
		// Any exception here is only logged. Items and menus not yet assigned stay null, while the
		// solver grids and the random generator below are still created.
		try {
			parent         = main;
			// Starts inactive, so selecting it is ignored until editGrid, startGame or
			// startGridGame sets it.
			continueGame   = new MenuItem (IDContinueOn,  1, FONT_HEIGHT); continueGame .Active = false;
			newGame        = new MenuItem (IDNewGame,     1, FONT_HEIGHT);
			solver         = new MenuItem (IDsolver,      1, FONT_HEIGHT);
			highScores     = new MenuItem (IDHighScores,  1, FONT_HEIGHT);
			settings       = new MenuItem (IDSettings,    1, FONT_HEIGHT);
			help           = new MenuItem (IDHelp,        1, FONT_HEIGHT);
			about          = new MenuItem (IDAbout,       1, FONT_HEIGHT);
			exit           = new MenuItem (IDExit,        1, FONT_HEIGHT);
			exitTxt        = new MenuItem (IDExitTxt,     1, FONT_HEIGHT);
			easy           = new MenuItem (IDEasy,        1, FONT_HEIGHT);
			medium         = new MenuItem (IDMedium,      1, FONT_HEIGHT);
			hard           = new MenuItem (IDHard,        1, FONT_HEIGHT);
			netMode        = new MenuItem (IDNetMode,     1, FONT_HEIGHT);
			// playNetMode and playsolver share the IDPlay label but are separate objects, and
			// actionKeyPressed tells them apart by identity.
			playNetMode    = new MenuItem (IDPlay,        1, FONT_HEIGHT);
			getNew         = new MenuItem (IDGetNew,      1, FONT_HEIGHT);
			diagram1       = new MenuItem (IDDiagram1,    1, FONT_HEIGHT);
			diagram2       = new MenuItem (IDDiagram2,    1, FONT_HEIGHT);
			diagram3       = new MenuItem (IDDiagram3,    1, FONT_HEIGHT);
			edit           = new MenuItem (IDEdit,        1, FONT_HEIGHT);
			playsolver     = new MenuItem (IDPlay,        1, FONT_HEIGHT);
			total          = new MenuItem (IDTotal,       1, FONT_HEIGHT);
			// These reuse the difficulty labels, but as distinct objects they open the best-times
			// view rather than starting a game.
			HSEasy         = new MenuItem (IDEasy,        1, FONT_HEIGHT);
			HSMedium       = new MenuItem (IDMedium,      1, FONT_HEIGHT);
			HSHard         = new MenuItem (IDHard,        1, FONT_HEIGHT);
			hSDailySudoku  = new MenuItem (IDNetMode,     1, FONT_HEIGHT);
			sound          = new SlideItem(IDSound,      IDSoundLevels,    2, 1, FONT_HEIGHT);
			tutorial       = new SlideItem(IDTutorial,   IDOn,             2, 1, FONT_HEIGHT);	
			markRow        = new SlideItem(IDMarkRow,    IDOn,             2, 1, FONT_HEIGHT);	
			markColumn     = new SlideItem(IDMarkColumn, IDOn,             2, 1, FONT_HEIGHT);	
			resetScores    = new MenuItem (IDResetScores,   1, FONT_HEIGHT);
			resetScoresTxt1= new MenuItem (IDResetScoresTxt1, 1, FONT_HEIGHT);
			resetScoresTxt2= new MenuItem (IDResetScoresTxt2, 1, FONT_HEIGHT);
			rules          = new MenuItem (IDRules,    1, FONT_HEIGHT);
			controls       = new MenuItem (IDControls,  1, FONT_HEIGHT);
			points         = new MenuItem (IDPoints,    1, FONT_HEIGHT);
                        
			stage = 1;
			// Every menu is built for a 240x320 screen. Menus with a parent go back to it on the right
			// soft key; mainMenu has none.
			mainMenu = new Menu(MX, MY, 1);
				mainMenu.addItem(continueGame);
				mainMenu.addItem(newGame);
				mainMenu.addItem(solver); 
				mainMenu.addItem(highScores);
				mainMenu.addItem(settings);
				mainMenu.addItem(help);
				stage = 2;
				mainMenu.addItem(about);
				mainMenu.addItem(exit); 
					
				// Selection 1 is newGame, because continueGame at index 0 is inactive at this
				// point.
				activeMenu = mainMenu;
				activeMenu.selected = 1;
				
			newGameMenu = new Menu(MX, MY, 1);
				newGameMenu.addItem(easy);
				newGameMenu.addItem(medium);
				newGameMenu.addItem(hard);
				stage = 3;
				newGameMenu.parent = mainMenu;
				
			solverMenu = new Menu(MX, MY, 1);
				solverMenu.addItem(diagram1);
				solverMenu.addItem(diagram2);
				solverMenu.addItem(diagram3);
					solverMenu.parent = mainMenu;
				
			highScoresMenu = new Menu(MX, MY, 1);
				highScoresMenu.addItem(total);
				highScoresMenu.addItem(HSEasy  );
				highScoresMenu.addItem(HSMedium);
				highScoresMenu.addItem(HSHard  );
				// Online builds get a fifth item here, which paint maps to bestTimes row 3.
				if (SudokuMidlet.ONLINE) highScoresMenu.addItem(hSDailySudoku);
					highScoresMenu.parent = mainMenu;
					
			settingsMenu = new Menu(MX, MY, 1);
				settingsMenu.addItem(sound);
				settingsMenu.addItem(tutorial);
				settingsMenu.addItem(markRow);
				settingsMenu.addItem(markColumn);
				settingsMenu.addItem(resetScores);
					settingsMenu.parent = mainMenu;
					
			helpMenu = new Menu(MX, MY, 1);
				helpMenu.addItem(rules);
				helpMenu.addItem(controls);
				helpMenu.addItem(points); 
					helpMenu.parent = mainMenu;
					
			netModeMenu = new Menu(MX, MY, 1);
				netModeMenu.addItem(playNetMode);
				netModeMenu.addItem(getNew);
					// The right soft key on netModeMenu leads back to newGameMenu, and on
					// diagramMenu back to solverMenu.
					netModeMenu.parent = newGameMenu;
					
			diagramMenu = new Menu(MX, MY, 1);
				diagramMenu.addItem(edit);
				diagramMenu.addItem(playsolver);
					diagramMenu.parent = solverMenu;
					
			exitMenu = new Menu(MX, MY, 1);
				exitMenu.addItem(exitTxt);
					exitMenu.parent = mainMenu;
						// exitMenu and resetScoresMenu are yes/no confirmations; paint labels
						// their soft keys IDYes and IDNo.
						exitMenu.noStress();
			
			resetScoresMenu = new Menu(MX, MY, 1);
				resetScoresMenu.addItem(resetScoresTxt1);
				resetScoresMenu.addItem(resetScoresTxt2);
					resetScoresMenu.parent = settingsMenu;
						resetScoresMenu.noStress();

			rulesTxt    = new TextMenu(MX, MY, IDRulesTxt,    LINES_IN_TEXT,  FONT_HEIGHT, 1, 10);
				rulesTxt.parent    = helpMenu;
			controlsTxt = new TextMenu(MX, MY, IDControlTxt,  LINES_IN_TEXT,  FONT_HEIGHT, 1, 10);
				controlsTxt.parent = helpMenu;
			pointsTxt   = new TextMenu(MX, MY, IDPointsTxt,   LINES_IN_TEXT,  FONT_HEIGHT, 1, 10);
				pointsTxt.parent   = helpMenu;
			aboutTxt    = new TextMenu(MX, MY, IDAboutTxt,    LINES_IN_TEXT, FONT_HEIGHT, 1, 10);
				aboutTxt.parent    = mainMenu;
			cancelTxt = new TextMenu(MX, MY, IDCancelTxt,    LINES_IN_TEXT, FONT_HEIGHT, 1, 10);
				// The cancel confirmation needs no parent, because actionKeyPressed handles its
				// keys first and returns to lastMenu itself.
				cancelTxt.parent   = null;
                                
		} catch (Exception e) {
			System.out.println("MENU CANVAS CONSTRUCT EXCEPTION!! stage: " + stage);
		}
		
		// Three solver slots of 9x9 cells, filled by savePuzzle or loadMenu. isSolverGrid marks
		// which slots hold a grid and decides whether the play item is active.
		solverGrids = new int[3][9][9];
		isSolverGrid = new boolean[3];
		for (int i = 0; i < 3; i++) isSolverGrid[i] = false;
		
		System.out.println("MENU CANVAS CONSTRUCTED");
		// Seeded with the current time, so each run gets a different sequence.
		rand = new Random();
		rand.setSeed(System.currentTimeMillis());
	}
	
        /**
         * Routes one key press according to the current view: score views, the cancel and exit
         * confirmations, text views, then ordinary menus. Select (SOFT1 or FIRE) acts on the
         * selected item, and other keys go to the menu's own keyPressed. Except on the paths that
         * return early, the sound slider is then synced and the menu music is updated.
         */
        @Override
	public void actionKeyPressed(int actionCode, int keyCode) {
		// Key Input
		if (isTotal || isBestTime) {
			// Any key closes the total or best-times view and shows highScoresMenu again, which is
			// still the active menu.
			activeMenu.show();
			isTotal = false;
			isBestTime = false;
			return;
		}
		// The cancel confirmation accepts only the two soft keys; every other key is ignored. On the
		// left soft key the running game is dropped, and control returns to lastMenu and falls through,
		// so the same key then triggers the item still selected there (a new game, edit or play).
		if (activeMenu == cancelTxt)	{
                    switch (actionCode) {
                        case MainCanvas.actSOFT1: {
                            continueGame.Active = false;
                            activeMenu = lastMenu;
                            break;
                        }
                        case MainCanvas.actSOFT2: {
                            activeMenu = lastMenu;
                            activeMenu.show();
                            return;
                        }
                        default:
                            return;
                    }
                }
		// Only SOFT1 confirms exit. SOFT2 falls through to the generic back handling below, which
		// shows the parent mainMenu.
		if (activeMenu == exitMenu) {
			if (actionCode == MainCanvas.actSOFT1) {
				parent.theEnd();
				return;
			}
		} else if (activeMenu == resetScoresMenu) {
			// Reached from the settings item, mainMenu.selected is 4 (settings) here, so the
			// decrement leaves it on 3 (high scores). Back from highScoresMenu then lands on that
			// item, and the zeroed scores are shown in the total view.
			if (actionCode == MainCanvas.actSOFT1) {
				resetScores();
				mainMenu.selected--;
                                activeMenu = highScoresMenu;
                                activeMenu.selected = 0;
				activeMenu.show();
                                isTotal = true;
				// Centres the two-line total view in the band below the table. For example, with
				// MY 320, SOFT_KEYS_FONT_HEIGHT 10 and FONT_HEIGHT 12: (320 - 143) >> 1 = 88, so
				// MENU_Y = 121 + 88 - 12 = 197. Shift binds looser than minus, so the whole
				// difference is halved.
				MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - FONT_HEIGHT;
				return;
			}
		} else if (activeMenu instanceof TextMenu) {
			// Text views take every key themselves, and they return before the sound sync below.
			System.out.println("TextMenu - keyPressed");
            activeMenu.keyPressed(actionCode);
			return;
		}
		// On the main menu, the right soft key does not go back. Instead it moves the selection to the
		// last item (exit), which the code below does not activate, because that key is not treated
		// as select.
		if (actionCode == MainCanvas.actSOFT2) {
			if (activeMenu != mainMenu) {
				activeMenu = activeMenu.parent;
				activeMenu.show();
				return;
			} else activeMenu.selected = activeMenu.items.size() - 1;
		}
		// Remembered before the key changes the slider (value 1 is off), so that switching sound
		// back on starts the menu music.
		boolean soundWasOff = (sound.value == 1);
		// soundWasOff is read before the key changes the slider.
		if ((actionCode == MainCanvas.actSOFT1) || (actionCode == MainCanvas.actFIRE)) {
			MenuItem item = activeMenu.getSelected();
			// Inactive items, such as continue with no game or play on an empty solver slot,
			// ignore select and also skip the sound sync.
			if (!item.Active) return;
			if (item == continueGame) {
				parent.changeCanvas(parent.gameCanvas);
			} else if (item == newGame) {
				activeMenu = newGameMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if ((item == easy) || (item == medium) || (item == hard)) {
                            // While a game runs, a new game asks for confirmation first. lastMenu
                            // keeps this menu, so a confirming SOFT1 re-selects the same
                            // difficulty; otherwise the difficulty is mapped to EASY, MEDIUM or
                            // HARD directly. MENU_Y centres the cancel text by subtracting half
                            // its height.
                            if (continueGame.Active) {
                                lastMenu = activeMenu;
                                activeMenu = cancelTxt;
                                activeMenu.selected = 0;
                                activeMenu.show();

                                MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - (activeMenu.h >> 1);
                            } else startGame(item == easy ? GameCanvas.EASY : item == medium ? GameCanvas.MEDIUM : GameCanvas.HARD);
			} else if (item == solver) {
				activeMenu = solverMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == diagram1) {
				// Play is offered only when slot 0 holds a grid. GridNumber records the slot for
				// the edit and play items of diagramMenu.
				playsolver.Active = isSolverGrid[0];
                                parent.gameCanvas.GridNumber = 0;
				activeMenu = diagramMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == diagram2) {
				playsolver.Active = isSolverGrid[1];
                                parent.gameCanvas.GridNumber = 1;
                                activeMenu = diagramMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == diagram3) {
				playsolver.Active = isSolverGrid[2];
                                parent.gameCanvas.GridNumber = 2;
                                activeMenu = diagramMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == edit) {
                            // Editing also replaces the running game, so it goes through the same
                            // cancel confirmation as a new game.
                            if (continueGame.Active) {
                                lastMenu = activeMenu;
                                activeMenu = cancelTxt;
                                activeMenu.selected = 0;
                                activeMenu.show();

                                MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - (activeMenu.h >> 1);
                            } else editGrid(parent.gameCanvas.GridNumber);
			} else if (item == playsolver) {
                            if (continueGame.Active) {
                                lastMenu = activeMenu;
                                activeMenu = cancelTxt;
                                activeMenu.selected = 0;
                                activeMenu.show();
                                
                                MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - (activeMenu.h >> 1);
                            } else startGridGame(parent.gameCanvas.GridNumber);
			} else if (item == highScores) {
				activeMenu = highScoresMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == settings) {
				activeMenu = settingsMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == help) {
				activeMenu = helpMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == rules) {
				activeMenu = rulesTxt;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == controls)	{
				activeMenu = controlsTxt;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == points)	{
				activeMenu = pointsTxt;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == about)	{
				activeMenu = aboutTxt;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == exit) {
				activeMenu = exitMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == netMode)	{
				activeMenu = netModeMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == resetScores)	{
				activeMenu = resetScoresMenu;
				activeMenu.selected = 0;
				activeMenu.show();
			} else if (item == total)	{
				// No show() call: the flag alone makes paint draw the total view, and the next key
				// clears it.
				isTotal = true;
				MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - FONT_HEIGHT;
			} else if (item == HSEasy || item == HSMedium || item == HSHard || item == hSDailySudoku)	{
				isBestTime = true;
				// Centres five lines: the label plus four time rows, each FONT_HEIGHT + 1 apart.
				// With FONT_HEIGHT 12 the block is 5*12 + 4 = 64 high, so it starts 32 above the
				// centre.
				MENU_Y = SUDOKU_HEIGHT + (MY - (123 + 2*SOFT_KEYS_FONT_HEIGHT) >> 1) - ((5*FONT_HEIGHT + 4) >> 1);
			} else if (item instanceof SlideItem) {
				((SlideItem)item).increment();
            }
		} else activeMenu.keyPressed(actionCode);
		
		// The call runs when sound is off now or was off before the key, so switching either way
		// reaches playSound, while a press that leaves sound on does not restart the music.
		GameCanvas.sound.value = sound.value;
		if ((sound.value == 1) || soundWasOff) {
                    System.out.println("Puszczamy lub stopujemy d\u017awiek, sound.value := " + sound.value);
                    SudokuMidlet.playSound(SudokuMidlet.MENU);
		}
	}
	
	/**
	 * Marks the slot as filled, which makes the play item active for it. The array reference
	 * itself is kept, not a copy, so later changes by the caller show in solverGrids.
	 */
	public void savePuzzle(int[][] puzzle, int number) {
            isSolverGrid[number] = true;
            solverGrids[number]  = puzzle;
	}
        
	/**
	 * continueGame becomes active so the main menu offers a return to the grid being edited, then
	 * the saved slot is handed to GameCanvas in creation mode.
	 */
	public void editGrid(int number) {
            continueGame.Active = true;

            parent.gameCanvas.startCreating(solverGrids[number]);
            parent.changeCanvas(parent.gameCanvas);
	}
	
	/**
	 * Activates continue, has GameCanvas start a puzzle of the given difficulty, then switches the
	 * visible canvas to it.
	 */
	public void startGame(int diff) {
            System.out.println("MenuCanvas - startGame");
            continueGame.Active = true;

            parent.gameCanvas.startGame(diff);
            parent.changeCanvas(parent.gameCanvas);
	}
	
	/**
	 * The slot is loaded with startCreating before startPlayingInSolverMode, so solver play starts
	 * on that grid.
	 */
	public void startGridGame(int number) {
            System.out.println("MenuCanvas - SolverMode");
            continueGame.Active = true;

            parent.gameCanvas.startCreating(solverGrids[number]);
            parent.gameCanvas.startPlayingInSolverMode();
            parent.changeCanvas(parent.gameCanvas);
	}
        
        /**
         * Only text views receive key releases; ordinary menus ignore them.
         */
        @Override
        public void actionKeyReleased(int actionCode, int keyCode) {
            System.out.println("MenuCanvas - actionKeyReleased!!");
            if (activeMenu instanceof TextMenu) activeMenu.keyReleased(actionCode);
        }
	
        /**
         * Draws one of four views: a text page on the note image, the total points view, the
         * best-times list, or the active menu with its soft key labels. Soft key labels sit at the
         * bottom, left ones at SIGN_X and right ones right-aligned to x 238.
         */
        @Override
	public void paint(Graphics g) {
            // The clip is reset to the full screen, because earlier drawing may have narrowed it.
            g.setClip(0, 0, MX, MY);
            // The cancel confirmation is a TextMenu but is drawn like an ordinary menu, with Yes
            // and No labels.
            if ((activeMenu instanceof TextMenu)&&(activeMenu!=cancelTxt)) {
                g.drawImage(imgNote, 0, 0, 0);
		BPFontReader.drawGraphicText(IDBack, 0, 238 - BPFontReader.getGraphicTextWidth(IDBack, 0), MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                activeMenu.paint(g,sX,MENU_Y);
            } else {
		g.drawImage(imgBack, 0, 0, 0);
		
                if (isTotal) {
                    int w1 = BPFontReader.getTextWidth(":", 0, 1);
                    // Shift binds looser than plus, so w2 is half the width of label and colon
                    // together, which centres both on MENU_X. For example, a label 40 wide and a
                    // colon 4 wide give w2 = 22, so the label spans 55 to 95 and the colon 95 to
                    // 99.
                    int w2 = BPFontReader.getGraphicTextWidth(IDTotal, 0) + w1 >> 1;
                    BPFontReader.drawGraphicText(IDTotal, 0, MENU_X - w2, MENU_Y, g);
                    BPFontReader.drawGraphicText(":", MENU_X + w2 - w1, MENU_Y, 0, 1, g);
                    w1 = BPFontReader.getTextWidth("" + totalPoints, 0, 2);
                    BPFontReader.drawGraphicText("" + totalPoints, MENU_X - (w1 >> 1), MENU_Y + FONT_HEIGHT+1, 0, 2, g);
                    BPFontReader.drawGraphicText(IDBack, 0, 238 - BPFontReader.getGraphicTextWidth(IDBack, 0), MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                } else if (isBestTime)	{
                    // The graphic text id is 8 plus the selection, and the bestTimes row is that
                    // id minus 9. Selection 0 is the total item, so only selections 1 to 4 reach
                    // this branch, giving ids 9 to 12 (IDEasy to IDNetMode) and rows 0 to 3.
                    int i = 8 + activeMenu.selected;
                    int w1 = BPFontReader.getTextWidth(":", 0, 1);
                    int w2 = BPFontReader.getGraphicTextWidth(i, 0) + w1 >> 1;
                    BPFontReader.drawGraphicText(i, 0, MENU_X - w2, MENU_Y, g);
                    BPFontReader.drawGraphicText(":", MENU_X + w2 - w1, MENU_Y, 0, 1, g);				
                    // Each row first moves down FONT_HEIGHT + 1 and is then drawn at y 0, so row j
                    // lands at MENU_Y + (j + 1)*(FONT_HEIGHT + 1) under the label. Rows are
                    // numbered from 0.
                    g.translate(0,MENU_Y);
                    for (int j = 0; j < bestTimes[i - 9].length; j++)	{
                        g.translate(0, FONT_HEIGHT + 1);
                        w1 = BPFontReader.getTextWidth("" + j + ". " + bestTimes[i - 9][j], 0, 2);
                        BPFontReader.drawGraphicText("" + j + ". " + bestTimes[i - 9][j], MENU_X - (w1 >> 1), 0, 0, 2, g);
                    }
                    // Cancels only the vertical translation, so the Back label below is placed in
                    // screen rows.
                    g.translate(0,-g.getTranslateY());
                    BPFontReader.drawGraphicText(IDBack, 0, 238 - BPFontReader.getGraphicTextWidth(IDBack, 0), MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                } else {
                    activeMenu.paint(g, MENU_X, MENU_Y);
                    // Menu painting may leave a clip and translation behind, so both are reset
                    // before the soft key labels are drawn in screen coordinates.
                    g.setClip(0, 0, MX, MY);
                    g.translate(-g.getTranslateX(),-g.getTranslateY());
                    // Confirmations get Yes/No, mainMenu only Select because its right key jumps
                    // to exit, and every other menu Select/Back.
                    if ((activeMenu == exitMenu) || (activeMenu == resetScoresMenu) || (activeMenu == cancelTxt)) {
                        BPFontReader.drawGraphicText(IDYes, 0, SIGN_X, MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                        BPFontReader.drawGraphicText(IDNo, 0, 238 - BPFontReader.getGraphicTextWidth(IDNo, 0), MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                    } else if (activeMenu == mainMenu) BPFontReader.drawGraphicText(IDSelect, 0, SIGN_X, MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                    else {
                        BPFontReader.drawGraphicText(IDSelect, 0, SIGN_X, MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                        BPFontReader.drawGraphicText(IDBack, 0, 238 - BPFontReader.getGraphicTextWidth(IDBack, 0), MY - SOFT_KEYS_FONT_HEIGHT - 1, g);
                    }			
                } /* endelse for if (isBestTime) */
            } /* endelse for if (TextMenu) */ 
	}
        
        /**
         * Runs on entering the menu screen: turns on the animated highlight, shows mainMenu and
         * starts the menu music. stage is used only in the log when an exception stops it.
         */
        @Override
        public void init() {
            int stage = 0;
            try {
                System.out.println("Menu Init");
                stage = 1;
                Menu.animadedStress = true;
		activeMenu = mainMenu;		
		// With a game running the cursor starts on continue (0), otherwise on new game (1).
		activeMenu.selected = continueGame.Active ? 0 : 1;
		activeMenu.show();
		stage = 2;
		SudokuMidlet.playSound(SudokuMidlet.MENU);
		stage = 4;

            } catch (Exception e) {
                System.out.println("Menu init Exception, stage: " + stage);
            }
            System.out.println("Menu Init END");
	}
	
	/**
	 * Loads the two "m" images, background at index 0 and highlight at index 1, then the common
	 * images. A failure is only logged and leaves the image fields as far as they got.
	 */
	public void initGraph() {
            System.out.println("Menu Init GRAPH!!");
            try {
                imgMenu = new Image[MENU_IMG_CNT];
                parent.loadImages("m", imgMenu);
                imgBack   = imgMenu[0];
                imgStress = imgMenu[1];
                initCommonGraph();
            } catch (Exception e) {
                System.out.println("ZONK PRZY INICJALIZAJI GRAFY MENU");
            }
        }
	
	/**
	 * Loads the four "c" images into fixed slots: down arrow, up arrow, pencil and note
	 * background. COM_IMG_CNT must already be 4, as the constructor sets it.
	 */
	public void initCommonGraph() {
            System.out.println("INICJALIZAJA GRAFY WSP\u00d3LNEJ");
            try {
                imgCommon    = new Image[COM_IMG_CNT];
                parent.loadImages("c", imgCommon);
                imgArrowDown = imgCommon[0];
                imgArrowUp   = imgCommon[1];
                imgPen       = imgCommon[2];
                imgNote      = imgCommon[3];
            } catch (Exception e) {
                System.out.println("ZONK PRZY INICJALIZAJI GRAFY WSP\u00d3LNEJ");
            }
	}
        
        /**
         * Drops every reference to the common images so they can be collected. Calling it again is
         * harmless, because the array is checked for null.
         */
        public void disposeCommonGraph() {
            // common graphics
            if (imgCommon != null) {
                for (int i=0; i < COM_IMG_CNT; i++) imgCommon[i] = null;
            }
            imgCommon    = null;
            imgArrowDown = null;
            imgArrowUp   = null;
            imgPen       = null;
            imgNote      = null;
        }
        
        /**
         * Leaving the menu screen switches the sound to NONE.
         */
        public void dispose() {
            SudokuMidlet.playSound(SudokuMidlet.NONE);
        }
	
	/**
	 * Clears the menu images and then the common ones. System.gc asks the VM to reclaim the image
	 * memory now rather than later.
	 */
	public void disposeGraph() {
            System.out.println("Menu DisposeGraph");
                    
            // menu graphics
            if (imgMenu != null) {
                for (int i=0; i < MENU_IMG_CNT; i++) imgMenu[i] = null;
            }
            disposeCommonGraph();
            imgMenu   = null;
            imgBack   = null;
            imgStress = null;
            System.gc();
        }
        
        /**
         * Delegates each call to the active menu, so whichever menu or text view is shown does its
         * own periodic work.
         */
        @Override
	public void run() {
	    activeMenu.run();
	}	
	
	/**
	 * Method which reset all best times and total points in the game
	 */
	public void resetScores() {
		// total points
		totalPoints = 0;
		// easy, medium, hard
		for (int i=0; i < 3; i++)	{
			// Only rows 0 to 2 (easy, medium, hard) are zeroed here; row 3 keeps its values.
			for (int j=0; j < bestTimes[i].length; j++) bestTimes[i][j] = 0;	
			
			for (int j=0; j < bestTimes[i].length; j++) bestTimes[i][j] = 0;
		}
	}				
	
	/**
	 * Write order, which loadMenu must mirror: the continue flag, a byte of sound and tutorial, a
	 * byte of markColumn and markRow, total points, 16 best-time ints, then for each of the three
	 * slots 40 packed bytes, one byte for cell [8][8] and the filled flag. Any exception stops
	 * writing silently.
	 */
	public void saveMenu(DataOutputStream out) {
            System.out.println("SAVE MENU");
            try {
                out.writeBoolean(continueGame.Active);
		// pack puts its first argument where unpackOld reads it and its second where unpackYoung
		// reads it.
		out.writeByte(MainCanvas.pack(sound.value, tutorial.value));
		out.writeByte(MainCanvas.pack(markColumn.value, markRow.value));
		out.writeInt(totalPoints);
		// best times
		for (int i=0; i < 4; i++) {
                    for (int j=0; j < bestTimes[i].length; j++) out.writeInt(bestTimes[i][j]);
		}
		// solver mode grids, two cells packed per byte
		int a, b, c, d;
		// Cell n (0 to 79) is stored at [n % 9][n / 9], two cells per byte. For example, x = 4
		// packs n = 8 at [8][0] and n = 9 at [0][1]. Forty bytes cover cells 0 to 79, and the 81st
		// cell, [8][8], is written on its own.
		for (int k=0; k < 3; k++) {
                    for (int x=0; x < 40; x++) {
			a = (2*x) % 9;
                        b = (2*x) / 9;
                        c = (2*x + 1) % 9;
                        d = (2*x + 1) / 9;
                        out.writeByte(MainCanvas.pack(solverGrids[k][a][b], solverGrids[k][c][d]));
                    }
                    out.writeByte(solverGrids[k][8][8]);
                    out.writeBoolean(isSolverGrid[k]);
		}
            } catch (Exception e) {}
	}

	/**
	 * Reads exactly the layout saveMenu writes, field by field. A failed read is swallowed, so
	 * fields not yet reached keep their earlier values and slots already read stay changed.
	 */
	public void loadMenu(DataInputStream in) {
            System.out.println("LOAD MENU");
            try {
                continueGame.Active = in.readBoolean();
		// The first byte unpacks to sound (old) and tutorial (young), matching the argument order
		// of pack in saveMenu.
		byte b = in.readByte();
		sound.value        = MainCanvas.unpackOld(b);
		tutorial.value     = MainCanvas.unpackYoung(b);
		b = in.readByte();
		markColumn.value   = MainCanvas.unpackOld(b);
		markRow.value      = MainCanvas.unpackYoung(b);
		totalPoints        = in.readInt();
		// best times
		for (int i=0; i < 4; i++) {
                    for (int j=0; j < bestTimes[i].length; j++) {
			bestTimes[i][j] = in.readInt();
                    }
		}
		// solver mode grids, two cells packed per byte
		int a, b1, c, d;
		for (int k=0; k < 3; k++) {
                    for (int x=0; x < 40; x++) {
			a = (2*x) % 9;
                        b1 = (2*x) / 9;
                        c = (2*x + 1) % 9;
                        d = (2*x + 1) / 9;
                        // Each byte is split back into cell 2x (old) and cell 2x + 1 (young) at
                        // the same [n % 9][n / 9] positions saveMenu used.
                        b = in.readByte();
                        solverGrids[k][a][b1] = MainCanvas.unpackOld(b);
                        solverGrids[k][c][d] = MainCanvas.unpackYoung(b);
                    }
                    // Cell [8][8] was written unpacked as a whole byte, so it is read back
                    // directly.
                    solverGrids[k][8][8] = in.readByte();
                    isSolverGrid[k] = in.readBoolean();
		}
            }catch (Exception e) {}
        }

} /*** END OF MENUCANVAS ***/
