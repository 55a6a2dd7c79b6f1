/*
 * Runs the Sudoku play screen. It turns key presses into cursor moves, figure and pencil entries,
 * dialog steps and submenu choices, paints the grid and status bar with speech-cloud dialogs, and
 * advances cursor repeat and animations once per tick in run. Most flags are static and shared
 * across calls. startGame or startCreating prepares a SudokuPuzzle, and init then loads and solves
 * a random puzzle when startGame is set. initGraph must run before paint, because it sets
 * imgSquare, cellSize and the cloud geometry and creates the GridSolver that solvePuzzle and
 * getSolvedPuzzle use. Puzzles come from per-level resource files and are reshuffled by mutate;
 * saveGame and loadState write and read the session fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends SubCanvas {

	/**
	 * Filled by initGraph with GAME_IMG_CNT images loaded under the prefix "g". Slots 0 to 6 are
	 * then aliased into the named image fields, and disposeGraph clears every slot.
	 */
	public static Image imgCommon [];

	public static Image imgSquare;
	public static Image imgProfessor, imgLips[];
	public static Image imgEraser, imgPencil, imgCorn;
	/**
	 * Index into imgLips, from 0 to 2. run picks a different value on every tick while a dialog or
	 * submenu is shown.
	 */
	public static int lipsNr;



	public static final int GAME_IMG_CNT = 7;

	/**
	 * Padding around the submenu inside the cloud and above the dialog text. It also appears three
	 * times in cloudHeight.
	 */
	public static final int SM_BORDER = 9;
	public static final int CORNER_RADIUS = 5;

	public static final int LINES_IN_TEXT = 10;

	public static final int LIPS_X = 43;
	public static final int LIPS_Y = 37;

	/**
	 * paint translates by SQUARE_TOP before drawing the grid, so every grid y coordinate is
	 * relative to it; SQUARE_LEFT is added to every grid x coordinate.
	 */
	public int SQUARE_TOP = 60;
	public int SQUARE_LEFT = 25;
	

	/**
	 * While true, paint draws only a white "Wait..." screen, because createGridSolver has released
	 * the images and fonts that normal painting needs.
	 */
	public static boolean solving = false;

	/**
	 * MARK_COLOR fills the cursor's row and column band; CUR_COLOR fills the cursor cell on top of
	 * it.
	 */
	static final int
	MARK_COLOR = 0xFFE3B2,CUR_COLOR = 0xFFCF7C;

	/**
	 * Read from BPFontReader.fontHeight in the constructor, so the font data must be loaded before
	 * a GameCanvas is built.
	 */
	public static int FONT_HEIGHT,  FIGURES_HEIGHT;
	public static final int LINES_SPACE = 1;
	public static final int PUZZLES_CNT = 100;
	/**
	 * Passed to setTimeLeft on every new or restarted clock. setPoints scores a time-left number
	 * above this value as zero.
	 */
	public static final int
	GAME_TIME = 60;
	/**
	 * initGraph derives squareSize from the block image and cellSize from squareSize; for example,
	 * a 61-pixel block gives (61 - 1) / 3 = 20. SPACE is the gap between blocks, EDGE is the block
	 * border, and LEFT and TIME inset the status labels.
	 */
	public int squareSize, cellSize, SPACE = 1, EDGE = 1, LEFT = 8 , TIME = 13;


	public static final int
	LT_SPACE = 4;
 
	public static final int 
	CLOUD_WIDTH = 118;

	public static final int
	SMALL_REC_HEIGHT = 6;
 
	/**
	 * Cloud geometry set in initGraph and used for both the submenu and the dialog bubble.
	 */
	public static int cloudHeight, cloudX, cloudY;

	/**
	 * When isPenMode is true, digits write figures; when false, they toggle pencil marks. The two
	 * mark flags mirror the settings slide items, where a value of 0 means on.
	 */
	public static boolean 
	isPenMode=true, isMarkRow = true, isMarkColumn = true;

	public SudokuPuzzle sudoku;



	/**
	 * subMenu is whichever of gameMenu, creatorMenu or settingsMenu is shown while isSubMenu is
	 * true.
	 */
	public Menu subMenu, gameMenu, settingsMenu,creatorMenu;

	/**
	 * actionKeyPressed compares these items by identity. continueGame, clearAll, settings and
	 * mainMenu are the same objects in both gameMenu and creatorMenu.
	 */
	public MenuItem mainMenu, solve, play, giveUp, clearAll, highLight, 
	continueGame, settings;

	public static SlideItem sound;
	public SlideItem tutorial;
	public SlideItem markRow;
	public SlideItem markColumn;

	public MainCanvas parent;
	public boolean isSubMenu = false;

	/**
	 * activeTxt is the dialog currently shown, or null when there is none. While it is set, it
	 * receives all key input ahead of the submenu and the grid.
	 */
	public TextMenu
	rulesTxt, pencilTxt, mistakeTxt, highLightTxt,
	hlQuestionTxt, giveUpTxt, mainMenuTxt, activeTxt,
	congratTxt,mistakesLeftTxt, wellDoneTxt,totalTxt, laden,clearTxt, loadingMenu,
	solverText;

	/**
	 * Indexed by GridNumber, one confirmation text per save slot.
	 */
	public TextMenu  saveGridTxt[];
	
	/**
	 * Indexed by the result of solvePuzzle; by their IDs, 0 means no solution, 1 one solution and
	 * 2 many solutions.
	 */
	public TextMenu solverResponse[];

	/**
	 * Each tutorial flag other than isTutorial is cleared when its text is first shown, so each
	 * text appears once per game. saveGame persists these flags.
	 */
	public static boolean isTutorial, isRulesTxt, isPencilTxt, isMistakeTxt, isHighLightTxt;

	/**
	 * Set on press and cleared on release or on the next press; run reads them to move the cursor.
	 */
	public static boolean isUp, isDown, isLeft, isRight;
	/**
	 * keyFrame counts ticks since the last direction press. oneKeyDone makes the first step happen
	 * immediately and lets repeats wait for ONE_KEY_FRAMES ticks.
	 */
	public static int keyFrame;
	public static boolean oneKeyDone;
	public static final int ONE_KEY_FRAMES = 3;

	/**
	 * penFrame counts down from cellSize while the pencil or eraser is animated. The offsets hold
	 * per-tick jitter.
	 */
	public static int penFrame, animXOffset, animYOffset;
	public static boolean isPenAnimatied, isEraserAnimated, isEnd; 

	public static int blinkRedCnt;//cursor blinks red after reverting.

	/**
	 * level indexes pointsLevels and MenuCanvas.bestTimes, and names the puzzle resource read by
	 * getPuzzle.
	 */
	public static final int EASY = 0, MEDIUM = 1, HARD = 2, NET_MODE = 3; 
	public static int level = EASY;
	/**
	 * Cleared for grids played from the creator, which hides the clock and skips scoring.
	 */
	public static boolean pointsMode = true;
	public static int points;
	/**
	 * Score multiplier per level: 40 ticks left on HARD gives 40 * 100 = 4000 points.
	 */
	public static int [] pointsLevels = new int [] {15, 50, 100, 150}; 

	public static boolean isSolverMode = false;//while creating grid for player.

	/**
	 * Created by initGraph or createGridSolver and dropped by disposeGraph. solvePuzzle must run
	 * before getSolvedPuzzle reads its cells.
	 */
	private GridSolver gridSolver; 

	/**
	 * Save slot used by the creator. It selects saveGridTxt and is packed with level into one byte
	 * by saveGame.
	 */
	public static int GridNumber = 0;

	/**
	 * Set by startGame and consumed by the next init, which then loads a puzzle.
	 */
	public boolean startGame = false;

	/**
	 * Text IDs passed to BPFontReader and to menu items; IDOn and IDSoundLevels share 76.
	 * IDExposedFont, IDMistakeFont, IDFilledFont and IDHighLightedFont are 9 apart, and each
	 * starts the run of figure glyph IDs that setAlphabet's offset plus a figure from 1 to 9 lands
	 * in.
	 */
	public static final int
	IDLeft = 48, IDTime = 49, IDSmall = 50, IDLarge = 51, IDOptions = 52, IDMainMenu = 53,
	IDGiveUp = 54, IDClearAll = 55, IDHighLight = 56, IDContinue = 57,
	IDRulesTxt = 63, IDPencilTxt = 64, IDMistakeTxt = 65, IDHighLightTxt = 66, IDHLQuestionTxt = 67,
	IDGiveUpTxt = 68, IDmainMenuTxt = 69, IDSolve = 70, IDPlay = 71, IDMark = 72, IDUnmark = 73,
	IDSelect = 74, IDBack = 75, IDOn = 76, IDSoundLevels = 76, IDSound = 83, IDTutorial = 84,
	IDMarkRow = 85, IDMarkColumn = 86, IDSettings = 87, IDGivens = 88, IDClearTxt = 90,
	IDSolverTxt = 91, IDManySolutions = 92, IDNoSolution = 93, IDOneSolution = 94,
	IDSaveGrid1 = 95, IDSaveGrid2 = 96, IDSaveGrid3 = 97, IDExposedFont = 98, IDMistakeFont = 107,
	IDFilledFont = 116, IDHighLightedFont = 125, IDMistakesLeft = 134, IDCongrat = 135,
	IDExit = 136, IDLoading = 137, IDTotal = 138, IDWellDone = 139;


	/**
	 * Builds the game, creator and settings menus and every dialog text. Each TextMenu receives
	 * cloudY as it stands at construction time.
	 */
	public GameCanvas(MainCanvas parent){
		System.out.println("CONSTRUCITNG GAMECANVAS 1 Freememory: " + Runtime.getRuntime().freeMemory());
		FONT_HEIGHT = BPFontReader.fontHeight[6];
		FIGURES_HEIGHT = BPFontReader.fontHeight[2];
		this.parent = parent;
		gameMenu = new Menu(MX, MY, 1);
		mainMenu = new MenuItem(IDMainMenu, 1, FONT_HEIGHT);
		giveUp = new MenuItem(IDGiveUp, 1, FONT_HEIGHT);
		clearAll = new MenuItem(IDClearAll, 1, FONT_HEIGHT);
		highLight = new MenuItem(IDHighLight, 1, FONT_HEIGHT);
		continueGame = new MenuItem(IDContinue, 1, FONT_HEIGHT);
		settings = new MenuItem(IDSettings, 1, FONT_HEIGHT);
		// Insertion order sets the selection indexes: in creatorMenu, play sits at index 2, which
		// the save-dialog branch tests through creatorMenu.selected == 2.
		gameMenu.addItem(continueGame);
		gameMenu.addItem(highLight);
		gameMenu.addItem(clearAll);
		gameMenu.addItem(settings);
		gameMenu.addItem(giveUp);
		gameMenu.addItem(mainMenu);

		creatorMenu = new Menu(MX, MY, 1);
		solve = new MenuItem(IDSolve, 1, FONT_HEIGHT);
		play = new MenuItem(IDPlay, 1, FONT_HEIGHT);
		creatorMenu.addItem(continueGame);
		creatorMenu.addItem(clearAll);
		creatorMenu.addItem(play);
		creatorMenu.addItem(solve);
		creatorMenu.addItem(settings);
		creatorMenu.addItem(mainMenu);



		settingsMenu = new Menu(MX, MY, 1);
		sound = new SlideItem(IDSound, IDSoundLevels, 2, 1, FONT_HEIGHT);
		tutorial = new SlideItem(IDTutorial, IDOn, 2, 1, FONT_HEIGHT);
		markRow = new SlideItem(IDMarkRow, IDOn, 2, 1, FONT_HEIGHT);
		markColumn = new SlideItem(IDMarkColumn, IDOn, 2, 1, FONT_HEIGHT);
		settingsMenu.addItem(sound);
		settingsMenu.addItem(tutorial);
		settingsMenu.addItem(markRow);
		settingsMenu.addItem(markColumn);

		System.out.println("CONSTRUCITNG GAMECANVAS 2 Freememory: " + Runtime.getRuntime().freeMemory());

		// All dialogs share the cloud width and LINES_IN_TEXT; they differ only by text ID.
		rulesTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDRulesTxt, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		pencilTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDPencilTxt, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		mistakeTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDMistakeTxt, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		highLightTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDHighLightTxt, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		hlQuestionTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDHLQuestionTxt, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		giveUpTxt =  new TextMenu(CLOUD_WIDTH, cloudY, IDGiveUpTxt, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		mainMenuTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDmainMenuTxt, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		clearTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDClearTxt, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		solverText =  new TextMenu(CLOUD_WIDTH, cloudY, IDSolverTxt, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);

		saveGridTxt = new TextMenu[3];
		saveGridTxt[0] = new TextMenu(CLOUD_WIDTH, cloudY, IDSaveGrid1, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		saveGridTxt[1] = new TextMenu(CLOUD_WIDTH, cloudY, IDSaveGrid2, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		saveGridTxt[2] = new TextMenu(CLOUD_WIDTH, cloudY, IDSaveGrid3, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		
		solverResponse = new TextMenu[3];
		solverResponse[0] = new TextMenu(CLOUD_WIDTH, cloudY, IDNoSolution, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		solverResponse[1] = new TextMenu(CLOUD_WIDTH, cloudY, IDOneSolution, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);
		solverResponse[2] = new TextMenu(CLOUD_WIDTH, cloudY, IDManySolutions, LINES_IN_TEXT, FONT_HEIGHT, 1, 6);		
		congratTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDCongrat, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		mistakesLeftTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDMistakesLeft, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		loadingMenu = new TextMenu(CLOUD_WIDTH, cloudY, IDLoading, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		totalTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDTotal, LINES_IN_TEXT, FONT_HEIGHT,1, 6);
		wellDoneTxt = new TextMenu(CLOUD_WIDTH, cloudY, IDWellDone, LINES_IN_TEXT, FONT_HEIGHT,1, 6);


		laden = null;
		System.out.println("GAME CANVAS CONSTRUCTED");
		System.out.println("CONSTRUCITNG GAMECANVAS  3Freememory: " + Runtime.getRuntime().freeMemory());

	}


	/**
	 * Dialog text takes priority over the submenu, and the submenu over grid input. Up and down
	 * scroll the active text, and any other key closes or advances it.
	 */
	public void actionKeyPressed(int actionCode, int keyCode){
		// Every new key clears held directions and any running pencil or eraser animation before
		// it is dispatched.
		isLeft = isRight = isUp = isDown = false;
		isPenAnimatied = isEraserAnimated = false;
		if(activeTxt != null){
			if(keyCode != MainCanvas.actUP && keyCode != MainCanvas.actDOWN){
				// Reset scrolling so the dialog starts at its first line the next time it is
				// shown.
				activeTxt.firstLine = 0;
				if(activeTxt == mainMenuTxt){
					parent.changeCanvas(parent.menuCanvas);
					activeTxt = null;
				} else if (activeTxt == saveGridTxt[GridNumber]) {
					if(!isEnd)parent.menuCanvas.savePuzzle(sudoku.getPuzzle(), GridNumber);
					if(creatorMenu.selected == 2) {
						activeTxt = loadingMenu;
						// repaint and serviceRepaints force the loading text onto the screen
						// before the long solve blocks this thread.
						parent.repaint();
						parent.serviceRepaints();
						startPlayingInSolverMode();						
					}
					else {
						parent.changeCanvas(parent.menuCanvas);
						activeTxt = null;
					}
				} else if(activeTxt == congratTxt){
					activeTxt = totalTxt;
				} else if(activeTxt == highLightTxt ){
					activeTxt = hlQuestionTxt;
				} else if(activeTxt == giveUpTxt){
					// Only SOFT1 on an unfinished game confirms giving up, and only SOFT2 cancels;
					// any other key leaves the dialog open.
					if(actionCode == MainCanvas.actSOFT1 && !isEnd){

						activeTxt = loadingMenu;
						parent.repaint();
						parent.serviceRepaints();
						sudoku.giveUp();
						isEnd = true;
						activeTxt = null;

					}
					else if(actionCode == MainCanvas.actSOFT2) activeTxt = null;
				} else if(activeTxt == mistakeTxt){
					// After the mistake tutorial closes, a full board with errors goes straight to
					// the mistakes-left text.
					if(sudoku.getLeft() == 0) activeTxt = mistakesLeftTxt;
					else activeTxt = null;
				} else if (activeTxt == hlQuestionTxt){

					// Digits 0 to 9 pick the figure to highlight. SOFT2 closes the prompt; other
					// keys leave it open.
					int figure = keyCode - Canvas.KEY_NUM0;
					if(figure >= 0 && figure <= 9){
						sudoku.highlightFigure(figure);
						sudoku.figureHightLighted = figure;
						activeTxt = null;
					}
					if(actionCode == MainCanvas.actSOFT2)activeTxt = null;
				}   else if (activeTxt == clearTxt){
					if(actionCode == MainCanvas.actSOFT1 && !isEnd){
						if(isSolverMode)sudoku.eraseAll(true);
						else sudoku.eraseAll(false);
						activeTxt = null;
					}
					else if(actionCode == MainCanvas.actSOFT2) activeTxt = null;
				}
				else if(activeTxt == rulesTxt){
					// The clock restarts when the rules close, so reading time is not counted
					// against the player.
					sudoku.setTimeLeft(GAME_TIME);
					activeTxt = null;
				}else activeTxt = null;
				return;
			}
			// Up and down scroll the dialog instead of closing it.
			activeTxt.keyPressed(actionCode);
			return;
		}
		
		if(isSubMenu){
			if(actionCode == MainCanvas.actSOFT2) {
				// Back from settings returns to the creator or game menu; from those menus it
				// hides the submenu.
				if(subMenu == settingsMenu)subMenu  = isSolverMode ? creatorMenu : gameMenu;
				else isSubMenu = false;
				return; //this one only allows to take away the menu
			}
			if(actionCode == MainCanvas.actSOFT1 || actionCode == MainCanvas.actFIRE){
				// SOFT1 and FIRE both activate the highlighted item. Branches that return keep the
				// submenu open; the rest fall through and close it.
				MenuItem selected = subMenu.getSelected();
				if( selected == continueGame){
					isSubMenu = false;
				} else if(selected == play){
					activeTxt = saveGridTxt[GridNumber];
				} else if(selected == solve){
					activeTxt = loadingMenu;
					isSubMenu = false;
					parent.repaint();
					parent.serviceRepaints();					
					solveSudokuInSolverMode();
				} else if(selected == highLight){
					if(isTutorial && isHighLightTxt){
						isHighLightTxt = false;
						activeTxt = highLightTxt;
					} else activeTxt = hlQuestionTxt;
				} else if(selected == settings){
					// Switching to settings returns early so the submenu stays visible.
					subMenu = settingsMenu;
					subMenu.selected = 0;
					return;
				} else if(selected == clearAll){
					if(isEnd)return;
					activeTxt = clearTxt;  
				}
				else if( selected == mainMenu){
					// In the creator, leaving asks whether to save. An ended or unscored game
					// leaves at once; otherwise a confirmation is shown.
					if(isSolverMode)activeTxt = saveGridTxt[GridNumber];
					else if(isEnd || !pointsMode)parent.changeCanvas(parent.menuCanvas);
					else activeTxt = mainMenuTxt;
				} else if(selected == giveUp) {
					if(isEnd) return;
					activeTxt = giveUpTxt;
				} else if(selected instanceof SlideItem) {
					((SlideItem)selected).increment();
					MenuCanvas.sound.value = sound.value;
 					isMarkRow = markRow.getValue() == 0;
 					isMarkColumn = markColumn.getValue() == 0;
					isTutorial = tutorial.getValue() == 0;
					return;
				}
				isSubMenu = false;				
			} else {
				// Other keys move within the menu and may change a slide item, so the settings are
				// re-synced afterwards.
				subMenu.keyPressed(actionCode);
				MenuCanvas.sound.value = sound.value;
					isMarkRow = markRow.getValue() == 0;
					isMarkColumn = markColumn.getValue() == 0;
					isTutorial = tutorial.getValue() == 0;
			}
			return;
		}
		//notice that isSubMenu = false;
		if ( actionCode == MainCanvas.actSOFT2 ){
			// Once the game has ended, back exits, through the save dialog in the creator;
			// otherwise it opens the menu at its first item.
			if(isEnd){
				if(isSolverMode) {
					activeTxt = saveGridTxt[GridNumber];
				} else parent.changeCanvas(parent.menuCanvas);
				
			}
			else {
				isSubMenu = true;
				subMenu.selected = 0;
			}
			return;
		}
		// A direction only sets a flag and resets the repeat counters; run performs the move on
		// the next tick.
		if(keyCode==MainCanvas.actLEFT){
			keyFrame = 0;
			isLeft  = true;
			oneKeyDone = false;
		} else if(keyCode==MainCanvas.actRIGHT){
			keyFrame = 0;
			isRight  = true;
			oneKeyDone = false;
		} else if(keyCode==MainCanvas.actUP){
			keyFrame = 0;
			isUp  = true;
			oneKeyDone = false;
		} else if (keyCode==MainCanvas.actDOWN){
			 keyFrame = 0;
			isDown = true;
			oneKeyDone = false;
		}
		
		// After the end, directions still move the cursor, but no edits are allowed.
		if(isEnd) return;
		int figure = keyCode - Canvas.KEY_NUM0;
		if(figure >= 1 && figure <= 9){
			// In the creator, a figure is always written and tagged kind 1. If the write leaves
			// the cell tagged kind 4, the mistake sound plays.
			if(isSolverMode){
				sudoku.setFigure(SudokuPuzzle.curX, SudokuPuzzle.curY,  figure);
				sudoku.addKind(SudokuPuzzle.curX, SudokuPuzzle.curY,  1);
				isPenAnimatied = true;
				penFrame = cellSize;
				if(sudoku.isKind(SudokuPuzzle.curX, SudokuPuzzle.curY,  4))
				SudokuMidlet.playSound(SudokuMidlet.MISTAKE); 
				else SudokuMidlet.playSound(SudokuMidlet.CLICK);				
			}
			else if(isPenMode){
				// In play, setFigure may refuse the figure, which starts three ticks of red cursor
				// blink instead.
				if(sudoku.setFigure(figure)){
					isPenAnimatied = true;
					penFrame = cellSize;
					// Completion is checked after each accepted figure. A full, correct board ends
					// the game with a score in points mode; a full board with errors shows the
					// mistakes-left text.
					if(sudoku.getLeft() == 0){
						if(sudoku.isGood()){
							if(pointsMode){	
								activeTxt = congratTxt;
								isEnd = true;
								setPoints();
								// This return skips the click sound, because setPoints already
								// plays the congratulation sound.
								return;
							}
							activeTxt = wellDoneTxt;
							isEnd = true;
						}
						else activeTxt = mistakesLeftTxt;
					}

					if(sudoku.isKind(SudokuPuzzle.curX, SudokuPuzzle.curY,  4))SudokuMidlet.playSound(SudokuMidlet.MISTAKE); 
					else SudokuMidlet.playSound(SudokuMidlet.CLICK);

				}
				else blinkRedCnt = 3;//when revert error we set blik counter.
			} else if(sudoku.addOrTakePencilMark(figure) == false) blinkRedCnt = 3;			
		}

		// Star opens the highlight prompt, with a one-time tutorial before it; the creator ignores
		// it.
		if(keyCode == Canvas.KEY_STAR && !isSolverMode){
			if(isTutorial && isHighLightTxt){
				isHighLightTxt = false;
				activeTxt = highLightTxt;
			} else activeTxt = hlQuestionTxt;
			return;
		} else if (actionCode ==  MainCanvas.actSOFT1){
			if(!isSolverMode){
				isPenMode = !isPenMode;
				if(isTutorial && isPencilTxt){
					isPencilTxt = false;
					activeTxt = pencilTxt;
				}
			}
			return;
		}
		// Key 0 or the cancel key erases. In solver mode the cell is cleared without a check, while
		// play mode may refuse.
		if(keyCode==Canvas.KEY_NUM0|| actionCode == MainCanvas.actCancel){

			if (isSolverMode) {
				sudoku.eraseCell(SudokuPuzzle.curX, SudokuPuzzle.curY);
				sudoku.markDoubleFigures();
				isEraserAnimated = true;
				penFrame = cellSize;
			}
			else if(sudoku.eraseCell() == false){
				blinkRedCnt = 3;
				return;
			} else {
				isEraserAnimated = true;
				penFrame = cellSize;
				sudoku.markDoubleFigures();
			}
			SudokuMidlet.playSound(SudokuMidlet.ERASE);
		}
	}

	/**
	 * Score is time left times the level multiplier; for example, 30 left on MEDIUM gives 30 * 50
	 * = 1500. The clock then stops. The score is placed in front of the first best entry it beats,
	 * and lower entries shift down one slot with the last one dropped.
	 */
	public void setPoints(){
		// 4 is the value left when no best entry is beaten.
		int tmp = 4; 
		points = sudoku.getTimeLeftNum();
		if(points>GAME_TIME)points=0;
		points *= (pointsLevels[level]);
		sudoku.stopTime();
		System.out.println("setPoints");
		for(int i=0; i < MenuCanvas.bestTimes[level].length; i++){
			System.out.println("i := "+i);
			if(points>MenuCanvas.bestTimes[level][i]){
				System.out.println("setting TMP :"+i);
				tmp = i;
				break;
			}
		}
		System.out.println("moving:");
		// Shift from the second-to-last slot down to tmp, so that each entry moves one place
		// later. With a row of 900, 500, 300, 100 and a score of 400, tmp is 2 and the row becomes
		// 900, 500, 400, 300.
		for(int i = MenuCanvas.bestTimes[level].length - 2; i >= tmp; i--){
			System.out.println("i:"+i);
			MenuCanvas.bestTimes[level][i+1] = MenuCanvas.bestTimes[level][i];
		}
		System.out.println("setting record : MenuCanvas.bestTimes[level][tmp]");
		if(tmp < MenuCanvas.bestTimes[level].length)MenuCanvas.bestTimes[level][tmp] = points;

		// The total grows by every score, whether or not it entered the best table.
		MenuCanvas.totalPoints += points;
		SudokuMidlet.playSound(SudokuMidlet.CONGRAT);
	}

	/**
	 * With a dialog open, releasing up or down ends its scrolling. Any other release clears the
	 * direction flags, which stops cursor repeat in run.
	 */
	public void actionKeyReleased(int actionCode, int keyCode){


		if(activeTxt != null && (keyCode == MainCanvas.actUP || keyCode == MainCanvas.actDOWN)){
			activeTxt.keyReleased(actionCode);
			return;
		}
		isLeft = isRight = isUp = isDown = false;
	}



	/**
	 * Frees the game images, the menu images and the fonts, and collects garbage before the solver
	 * is allocated. solving stays true, so paint shows only the wait screen until
	 * disposeGridSolver.
	 */
	public void createGridSolver(){
		solving = true;
		disposeGraph();
		parent.menuCanvas.disposeCommonGraph();
		BPFontReader.freeMemory(true);
		System.gc();
		System.out.println("CREATING NEW PUZZLE: FREE MEM: " + Runtime.getRuntime().freeMemory()); 

		gridSolver = new GridSolver((byte)3);
		System.out.println("FREE MEM WITH GRID SOLVER: " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Reverses createGridSolver. Because initGraph allocates a fresh GridSolver, one exists again
	 * after this call.
	 */
	public void disposeGridSolver(){
		gridSolver = null;
		System.gc();
		System.out.println("FREE MEM AFTER: " + Runtime.getRuntime().freeMemory());

		parent.menuCanvas.initCommonGraph();
		initGraph();
		BPFontReader.init(MainCanvas.midlet, "PL", true);
		solving = false;

	}

	/**
	 * Solves the grid built in the creator. With no solution, it stays in the creator and shows
	 * that result; otherwise it switches to unscored play with the tutorial flags reset.
	 */
	public void startPlayingInSolverMode(){
		int[][]rawPuzzle = sudoku. getPuzzle();
	  int response = solvePuzzle(rawPuzzle);
   activeTxt  = solverResponse[response];
		if(response == 0)return;
		pointsMode = false;
		isSolverMode = false;
		isRulesTxt            = true;
		isPencilTxt           = true;
		isMistakeTxt          = true;
		isHighLightTxt        = true;
		isSolverMode = false;
		isTutorial = tutorial.getValue() == 0;
		isPenMode = true;
		subMenu = gameMenu;
		// The solver's grid becomes the answer key and the created grid becomes the givens.
		sudoku.fill(getSolvedPuzzle(), rawPuzzle);
		sudoku.setTimeLeft(GAME_TIME);
		rawPuzzle = null;
	}

	/**
	 * Saves the grid first, then, if a solution exists, fills it in and reveals every cell through
	 * giveUp, ending the session.
	 */
	public void solveSudokuInSolverMode (){
			parent.menuCanvas.savePuzzle(sudoku.getPuzzle(), GridNumber);
	  int[][]rawPuzzle = sudoku. getPuzzle();

		int response = solvePuzzle(rawPuzzle);
	  activeTxt  = solverResponse[response];
		if(response == 0)return;
		sudoku.fill(getSolvedPuzzle(), rawPuzzle);
		sudoku.giveUp();
		isEnd = true;
		rawPuzzle = null;
	}



	public void paint(Graphics g){

		// While the solver holds memory, the images and fonts used below are unavailable.
		if(solving){ //graphics are released while the grid solver runs
			g.setClip(0,0, MX, MY);
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MX, MY);
			g.setColor(0x000000);
			g.drawString("Wait...", 10, 10, Graphics.LEFT | Graphics.TOP);
			return;
		}
		
		g.setClip(0,0, MX, MY);
		g.drawImage(MenuCanvas.imgNote,0,0,0);		
		g.setClip(0,0, MX, MY);	
		g.translate(0,SQUARE_TOP);
		// Cell pixel positions add one border-plus-gap per block boundary crossed. With curX 4,
		// cellSize 20 and SQUARE_LEFT 25: 25 + 1 + 80 + (1 + 1) * 1 = 108.
		int curX = SQUARE_LEFT + EDGE + sudoku.curX * cellSize + (EDGE + SPACE) * (sudoku.curX / 3);
		int curY = EDGE + sudoku.curY * cellSize + (EDGE + SPACE)* (sudoku.curY / 3);


		g.setColor(MARK_COLOR);

		if(isMarkRow){
			// The row band spans all three blocks, stepping by squareSize + SPACE, and is drawn
			// before the block images so that they are painted over it.
			for(int i=0; i < 3; i++)g.fillRect(SQUARE_LEFT + i * (squareSize + SPACE), curY, squareSize, cellSize);
		}
		if(isMarkColumn){
			for(int i=0; i < 3; i++)g.fillRect(curX, i * (squareSize + SPACE), cellSize, squareSize);
		}

		g.setColor(CUR_COLOR);
		g.fillRect(curX, curY, cellSize, cellSize);

		for(int sx=0; sx < 3; sx++){
			for(int sy=0; sy < 3; sy++){
				g.drawImage(imgSquare, SQUARE_LEFT + sx * (squareSize + SPACE), sy * (squareSize + SPACE), 0);
			}
		}

		//paint small figures and numbers.

		for(int cx = 0; cx < 9; cx++){
			int x = SQUARE_LEFT + EDGE + cx * cellSize + (EDGE + SPACE) * (cx / 3);
			for(int cy = 0; cy < 9; cy++){
				int y = EDGE + cy * cellSize + (EDGE + SPACE) * (cy / 3);

				// A cell tagged kind 1 under the cursor gets a red outline while blinkRedCnt is
				// above zero.
				if(sudoku.isKind(cx, cy, 1 ) && cx == SudokuPuzzle.curX && cy == SudokuPuzzle.curY && blinkRedCnt > 0){//draw red rect if mistake happend
						g.setClip(0, 0, MX, MY);
					g.setColor(0xFF0000);
					g.drawRect(x, y, cellSize - EDGE - 1, cellSize - EDGE - 1);
				}

				// Cells tagged kind 32 are skipped entirely.
				if(sudoku.isKind(cx, cy, 32 ))continue;

				if(sudoku.isKind(cx, cy, 16 )){

					int fontID = 7;

					//first three pencil marks go to the upper line, the rest below
					String aList = "",aaList = "";
					int ers;
					// Pencil marks are read in order until the first 0. Marks 0 to 2 go on the
					// upper half line and later ones on the lower half line.
					for(int pm = 0; pm < sudoku.getPMCount(cx, cy); pm++){
						ers = sudoku.getPencilMark(cx, cy, pm);
						if(ers != 0){
							if(pm < 3) aaList = aaList + ers + "";
							else aList = aList + ers + "";
						} else break;
					}
													
					BPFontReader.drawGraphicText(aaList, x + EDGE , y + (cellSize >> 1) - MenuCanvas.SMALLFONT_HEIGHT - EDGE, fontID, 0x02, g );
		 					BPFontReader.drawGraphicText( aList, x + EDGE, y + (cellSize >> 1), fontID, 0x02, g );			
				}  else {

					// The glyph ID is the kind offset plus the figure: a kind 1 cell holding 1
					// gives 97 + 1 = 98, which is IDExposedFont. The text is centred in the cell
					// by half its width and half FIGURES_HEIGHT.
					int q = setAlphabet(cx,cy);
					int
					_x = (BPFontReader.getGraphicTextWidth(q + sudoku.getFigure(cx,cy), 0)  >> 1);
					BPFontReader.drawGraphicText(q + sudoku.getFigure(cx,cy), 0 , x + (cellSize >> 1) - _x, y + (cellSize >> 1 ) - (FIGURES_HEIGHT >> 1), g);
				
				}
			}
		}

		// The pencil and eraser are drawn only when no dialog or menu covers the grid. The clip is
		// widened to negative coordinates because the graphics are translated.
		if(activeTxt == null && !isSubMenu){
			g.setClip(-MX ,-MY, MX<<1, MY<<1);
			if(isPenAnimatied)g.drawImage(imgPencil, curX + (cellSize>>1) + animXOffset, curY + (cellSize>>1) + animYOffset, Graphics.LEFT | Graphics.BOTTOM);
			else if(isEraserAnimated)g.drawImage(imgEraser, curX + (cellSize>>1) - penFrame, curY + cellSize + animYOffset, Graphics.LEFT | Graphics.BOTTOM);
		}

		// Below the grid: the count of cells left, plus the clock in points mode.
		if(isSolverMode == false){
			g.translate(0,  3 * squareSize + 2*SPACE);

			BPFontReader.drawGraphicText(IDLeft, 0, SQUARE_LEFT + LEFT, 4, g);
			//draw time
			if(pointsMode){
				int x = BPFontReader.getGraphicTextWidth(IDTime, 0);
				BPFontReader.drawGraphicText(IDTime, 0, SQUARE_LEFT + 3 * squareSize + 2*SPACE - TIME - x, 4, g);
			}
			g.translate(0, MenuCanvas.FONT_HEIGHT + 1);

			int _x = BPFontReader.getTextWidth(sudoku.getLeft() + "", 0, 2) >> 1, 

			z = ((BPFontReader.getGraphicTextWidth(IDLeft, 0) >> 1) );
			BPFontReader.drawGraphicText(sudoku.getLeft() + "" , SQUARE_LEFT + LEFT + z - _x, 0, 0, 0x02,  g );
			if(pointsMode){
				z = (BPFontReader.getGraphicTextWidth(IDTime, 0) >> 1) ;
				_x = BPFontReader.getTextWidth("00:00:00" , 0, 2) >> 1;
				//time
				int x = SQUARE_LEFT + 3 * squareSize + 2*SPACE - TIME - z - _x;
				// While the rules are shown, the clock reads a fixed value, since it is restarted
				// only when they close.
				if(activeTxt    != rulesTxt ) BPFontReader.drawGraphicText(sudoku.getTimeLeft() + "", x, 0, 0, 0x02,  g );
				else BPFontReader.drawGraphicText("01:00:00", x, 0, 0, 0x02,  g );
			}
		} else {
			g.translate(0,  3 * squareSize + 2*SPACE);
			BPFontReader.drawGraphicText(IDGivens, 0, SQUARE_LEFT + LEFT, 4, g);
			g.translate(0, MenuCanvas.FONT_HEIGHT + 1);
			// In the creator, the status shows the number of givens, which is 81 minus the cells
			// left.
			int _x = BPFontReader.getTextWidth((81 - sudoku.getLeft() ) + "", 0, 2) >> 1,
			z = ((BPFontReader.getGraphicTextWidth(IDGivens, 0) >> 1) );
			BPFontReader.drawGraphicText(81 - sudoku.getLeft() + "" , SQUARE_LEFT + LEFT + z - _x, 0, 0, 0x02,  g );
		}	
		
		// Undo every accumulated translation before drawing the screen-space overlays.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0,0, MX, MY);

		if(isSubMenu){
			g.drawImage(imgProfessor, 0, MY , Graphics.BOTTOM |Graphics.LEFT);
			// The cloud is sized around the submenu and centred on the cloud's midline, sitting
			// above cloudY.
			drawFilledRoundRect(g, cloudX + (CLOUD_WIDTH >> 1 ) - (subMenu.w >> 1) - SM_BORDER - 1, cloudY - subMenu.h - (SM_BORDER <<1), subMenu.w + (SM_BORDER <<1) + 2, subMenu.h + (SM_BORDER <<1));
			subMenu.paint(g, cloudX + (CLOUD_WIDTH >> 1)  , cloudY - subMenu.h - SM_BORDER);
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(0,0, MX, MY);	
		}else if(activeTxt != null){
			g.drawImage(imgProfessor, 0, MY , Graphics.BOTTOM |Graphics.LEFT);
			g.drawImage(imgLips[lipsNr], LIPS_X, cloudY + LIPS_Y, 0);
			drawFilledRoundRect(g, cloudX, cloudY  -cloudHeight, CLOUD_WIDTH, cloudHeight);
			g.drawImage(imgCorn, cloudX + (CLOUD_WIDTH >> 1), cloudY , 0);
			
			// Score dialogs draw their numbers into reserved lines of the cloud, two and four font
			// heights below its top padding.
			if(activeTxt == congratTxt){
				int _x = BPFontReader.getTextWidth(sudoku.getTimeLeft() + "" , 8, 2) >> 1;
				BPFontReader.drawGraphicText(sudoku.getTimeLeft() + "" , cloudX + (CLOUD_WIDTH >> 1) - _x , cloudY - cloudHeight + (SM_BORDER ) + 2*FONT_HEIGHT + 1, 8, 0x02,  g );


				_x = BPFontReader.getTextWidth(points + "" , 8, 2) >> 1;

				BPFontReader.drawGraphicText(points + "" , cloudX + (CLOUD_WIDTH >> 1) - _x , cloudY - cloudHeight + (SM_BORDER ) + 4*FONT_HEIGHT + 3, 8, 0x02,  g );

			}else if(activeTxt == totalTxt){
				int _x = BPFontReader.getTextWidth(MenuCanvas.totalPoints + "" , 8, 2) >> 1;
				BPFontReader.drawGraphicText(MenuCanvas.totalPoints + "" , cloudX + (CLOUD_WIDTH >> 1) - _x , cloudY - cloudHeight + (SM_BORDER ) + 2*FONT_HEIGHT + 1, 8, 0x02,  g );
			}


			// Short texts are pushed down to sit nearer the middle of the cloud: one line moves
			// down two lines, and two or three lines move down one line.
			int lineShift = 0;
			if(activeTxt.length == 1) lineShift = 2;

			else if(activeTxt.length <= 3){
				lineShift = 1;
			}


			activeTxt.paint(g, cloudX + (CLOUD_WIDTH >> 1), cloudY  -cloudHeight + (SM_BORDER ) + lineShift  * (FONT_HEIGHT + LINES_SPACE)); 
		}

		g.translate(-g.getTranslateX(), -g.getTranslateY());
		g.setClip(0,0, MX, MY);
		// Soft-key labels: the left one at SIGN_X, the right one right-aligned to x = 238. Yes and
		// No appear for the confirm dialogs, and the main-menu and loading texts show none.
		if(activeTxt == null){
			if(isSubMenu){


				BPFontReader.drawGraphicText(IDSelect , 0, MenuCanvas.SIGN_X, MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
				BPFontReader.drawGraphicText(MenuCanvas.IDBack , 0, 238 - BPFontReader.getGraphicTextWidth(MenuCanvas.IDBack, 0), MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);


				
			}
			else if(isEnd )BPFontReader.drawGraphicText(IDExit , 0, 238 - BPFontReader.getGraphicTextWidth(IDExit, 0), MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
			else{
			if(isSolverMode == false)BPFontReader.drawGraphicText(isPenMode ? IDSmall : IDLarge , 0, MenuCanvas.SIGN_X , MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
				BPFontReader.drawGraphicText(IDOptions , 0, 238 - BPFontReader.getGraphicTextWidth(IDOptions, 0), MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
			}
		} else if (activeTxt == giveUpTxt || activeTxt == clearTxt || activeTxt == laden){
			BPFontReader.drawGraphicText(MenuCanvas.IDYes , 0, MenuCanvas.SIGN_X, MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
			BPFontReader.drawGraphicText(MenuCanvas.IDNo , 0, 238 - BPFontReader.getGraphicTextWidth(MenuCanvas.IDNo, 0), MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);
		}  else if (activeTxt == mainMenuTxt || activeTxt == loadingMenu);
		else BPFontReader.drawGraphicText(IDBack , 0, 238 - BPFontReader.getGraphicTextWidth(IDBack, 0), MY - MenuCanvas. SOFT_KEYS_FONT_HEIGHT - 1, g);

	}

	/**
	 * The black rectangle is one pixel larger on each side, which leaves a one-pixel outline
	 * around the white fill.
	 */
	public void drawFilledRoundRect(Graphics g, int x, int y, int w, int h){

		g.setColor(0x000000);
		g.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 18, 18);

		g.setColor(0xFFFFFF);
		g.fillRoundRect(x, y, w, h, 18, 18);
	}
	/**
	 * Called when the screen is entered. A pending startGame loads, solves and fills a new puzzle;
	 * every entry resets the transient flags and copies the settings from the menu screen into the
	 * local slide items.
	 */
	public void init(){
		if(startGame){
			startGame = false;

			// The absolute value of a remainder by PUZZLES_CNT gives an index from 0 to 99 within
			// the level's file.
			int[][]rawPuzzle = getPuzzle(level, Math.abs(MenuCanvas.rand.nextInt() % PUZZLES_CNT));

				
			solvePuzzle(rawPuzzle);
			System.out.println("FILLING SUDOKU");
			sudoku.fill(getSolvedPuzzle(), rawPuzzle);
			sudoku.setTimeLeft(GAME_TIME);
			rawPuzzle = null;
			System.out.println("NEW PUZZLE CREATED");
		}
		blinkRedCnt = 0;
		Menu.animadedStress = false;
		isEnd = false;
		isUp = false; isDown = false; isLeft = false; isRight = false;
		isPenAnimatied =false; isEraserAnimated = false; penFrame = 0;		
		animYOffset = 0;
		isMarkRow = MenuCanvas.markRow.getValue() == 0;
		isMarkColumn = MenuCanvas.markColumn.getValue() == 0;
		isTutorial = MenuCanvas.tutorial.getValue() == 0;
		isSubMenu = false;
		isPenMode = true;
		if(isSolverMode) subMenu = creatorMenu;
		else subMenu = gameMenu;
		sound.value = MenuCanvas.sound.value;
		tutorial.value = MenuCanvas.tutorial.value;
		markRow.value = MenuCanvas.markRow.value;
		markColumn.value = MenuCanvas.markColumn.value;
	}




	/**
	 * Loads the game images and derives the grid and cloud geometry. The first three image slots
	 * are taken positionally: the square, the bubble corner and the professor.
	 */
	public void initGraph(){
	
		System.out.println("GRAFY w GAME");
		try{
			imgCommon = new Image[GAME_IMG_CNT];
			parent.loadImages("g",imgCommon);
			System.out.println("GRAFY w GAME 1");
			imgSquare = imgCommon[0];
			squareSize = imgSquare.getWidth();
			// Three cells plus one border fill a block image: (squareSize - EDGE) / 3.
			cellSize = (squareSize - EDGE) / 3;
			System.out.println("GRAFY w GAME 2, SQUARE_LEFT: " + SQUARE_LEFT);
			imgCorn = imgCommon[1];
			imgProfessor = imgCommon[2];
			imgPencil = MenuCanvas.imgPen;
			imgEraser = imgCommon[3];

			System.out.println("GRAFY w GAME 3");
			imgLips = new Image[3];
			imgLips[0] = imgCommon[4];
			imgLips[1] = imgCommon[5];
			imgLips[2] = imgCommon[6];
			lipsNr = 0;
			System.out.println("GRAFY w GAME 4");
			cloudX = sX - (CLOUD_WIDTH >> 1);
			cloudY = MY - imgProfessor.getHeight();
			// Top padding plus text lines plus double padding: with FONT_HEIGHT 12 this gives 9 +
			// 120 + 18 = 147.
			cloudHeight = SM_BORDER + (LINES_IN_TEXT * FONT_HEIGHT) + (SM_BORDER<<1);

		} catch (Exception e){ 
			System.out.println("ZONK PRZY INICJALIZAJI GRAFY w GAME");
		}
		long mem = Runtime.getRuntime().freeMemory();
		// A new solver is allocated on each call, and the drop in free memory is logged.
		gridSolver = new GridSolver((byte)3);
		System.out.println("GRIDSOLVER MEMORY USAGE: " + (mem - Runtime.getRuntime().freeMemory()));
	}

	//returns the offset of the glyph set used to draw the cell's figure
	public int setAlphabet(int cx, int cy){

		// Kind tests are ordered, so a cell tagged 4 uses the 106 offset even if other bits are
		// set. Painting the first such cell also opens the mistake tutorial from inside paint.
		if(sudoku.isKind(cx,cy, 4 )){
			if(isTutorial && isMistakeTxt){
				isMistakeTxt=false;
				activeTxt = mistakeTxt;
			}
			return 0x6A;//106
		} 
		else if(sudoku.isKind(cx,cy, 8 )) return 0x7C;//124
		else if(sudoku.isKind(cx,cy, 1 )) return 0x61;//97
		else if(sudoku.isKind(cx,cy, 2 )) return 0x73;//115
		else return 0;
	}

	/**
	 * Writes the local settings back to the menu screen. An ended game also disables the menu's
	 * continue option.
	 */
	public void dispose(){
		MenuCanvas.sound.value = sound.value;
		MenuCanvas.tutorial.value = tutorial.value;
		MenuCanvas.markRow.value = markRow.value;
		MenuCanvas.markColumn.value = markColumn.value;
		if(isEnd){
			MenuCanvas.continueGame.Active = false;
		}
	}


	/**
	 * Releases the game images and the solver so that createGridSolver has room. initGraph must
	 * run again before paint.
	 */
	public void disposeGraph(){
		if(imgCommon != null){
			for(int i=0; i < GAME_IMG_CNT; i++)imgCommon[i] = null;
		}
		imgCommon = null;
		imgSquare = null;
		gridSolver = null;
		System.gc(); 
	}

	/**
	 * Enters the creator with an empty grid, or with a saved grid's figures as givens and no
	 * answer key.
	 */
	public void startCreating(int[][] puzzle){
		sudoku = new SudokuPuzzle();
		if(puzzle != null) sudoku.fill(null, puzzle);
		isSolverMode = true;
		isTutorial = MenuCanvas.tutorial.getValue() == 0;
			isMistakeTxt = true;
			isRulesTxt            = true;
		if(isTutorial &&	isRulesTxt){
			activeTxt = solverText;
			isRulesTxt=false;
		}
		else activeTxt = null;
			
	}

	/**
	 * Returns the result index used with solverResponse: 0 no solution, 1 one, 2 many.
	 */
	public int solvePuzzle(int[][] puzzle){
		System.out.println("Solving puzzle using GridSolver");
		return gridSolver.solve(puzzle, true);
	};

	/**
	 * Copies the solver's last solution into a new 9x9 array, taking absolute values so that any
	 * sign the solver stores is dropped.
	 */
	public int[][] getSolvedPuzzle(){
		System.out.println("Getting solved puzzle using GridSolver");
		int puzzle[][] = {{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0},
											{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0},
		{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}};
		for(int y = 9 -1; y >= 0 ; --y){
			for(int x = 9-1; x >=0 ; --x){
				puzzle[y][x] = Math.abs(gridSolver.get(y, x));
			}
		}
		System.out.println("Puzzle Getted");
		return puzzle;
	}

	/**
	 * Sets up a scored game at the given level and a fresh empty puzzle. Loading is deferred to
	 * init through the startGame flag.
	 */
	public void startGame(int level){
		System.out.println("GameCanvas - starting game ");
		GameCanvas.level = level;
		pointsMode = true;
		isPencilTxt           = true;
		isMistakeTxt          = true;
		isRulesTxt            = true;
		isHighLightTxt        = true;
		isSolverMode = false;
		isPenMode = true;
		isTutorial = MenuCanvas.tutorial.getValue() == 0;
		isPenMode = true;
		subMenu = gameMenu;
		if(isTutorial &&	isRulesTxt){
			activeTxt = rulesTxt;
			isRulesTxt=false;
		}
		startGame = true;
		sudoku = null;
		sudoku = new SudokuPuzzle();
	}

	/**
	 * Reads puzzle puzzleIndex from the resource named by the level number, where each puzzle is
	 * 81 consecutive characters in row order, then reshuffles it with mutate.
	 */
	public static int[][] getPuzzle(int fileNr, int puzzleIndex){

		int[][] retPuzzle = {{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0},
											{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0},
		{0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}, {0,0,0, 0,0,0, 0,0,0}};
		InputStream input = null;
		InputStreamReader isr = null;
		System.out.println("CZYTAM PUZZLE ");
		try {
			input = MainCanvas.midlet.getClass().getResourceAsStream("/" + fileNr);
			isr = new InputStreamReader(input);
			// Skips the characters of all earlier puzzles.
			isr.skip((puzzleIndex * 81 ) );
			for(int y = 0; y < 9; y++){
				for(int x = 0; x < 9; x++){
					// Each character code is stored as the cell value without conversion.
					retPuzzle[y][x] = isr.read();  
				 System.out.print(retPuzzle[y][x] + "");
				}
				System.out.println("");
		 }
			System.out.println("Mutuje! ");
			retPuzzle = mutate(retPuzzle);
			System.out.println("ZMUTOWANE! ");
		} catch (Exception e) {
			// On any failure, the grid read so far is returned, with zeros in the unread cells.
			e.printStackTrace();
		}
		try {
			if(isr != null) isr.close();
		} catch (Exception e) {
		}
		input = null;
		isr = null;
		System.out.println(" ReadEnd! ");
		return retPuzzle;
	}

	/**
	 * Applies zero to three rounds of transformations that keep a Sudoku valid: relabelling two
	 * figures, an optional transpose, swapping rows within bands, an optional rotation and
	 * swapping the outer bands. Some steps work in place and others return new arrays, so only the
	 * returned grid should be used.
	 */
	public static int[][] mutate(final int[][] dummyPuzzle){

		int[][] puzzle = dummyPuzzle;
		long seed = System.currentTimeMillis();
		Random rand = new Random(seed);
		// The second generator is seeded from the time modulo a value drawn from the first.
		Random another = new Random(System.currentTimeMillis() % Math.abs(rand.nextInt()));

		// The absolute value of a remainder by 4 gives from 0 to 3 rounds.
		int muts = Math.abs(rand.nextInt() % 4);//0-3

		for(int i = 0; i < muts; i++){
			puzzle = mutatePairOfNumbers(puzzle, 1 + (Math.abs(rand.nextInt() % 9)), 1 + (Math.abs(another.nextInt() % 9)));
			if(Math.abs(rand.nextInt() % 2) == 0) 
			puzzle = mirroreGrid(puzzle);
			puzzle = mutatePairOfLines(puzzle, Math.abs(rand.nextInt() % 3));
			if(Math.abs(another.nextInt() % 2) == 0) 
				puzzle = turnGrid90(puzzle);
			puzzle = mutatePairOfBlocks(puzzle);
		}

		return puzzle;
	};

	/**
	 * Swaps every occurrence of figures wA and wB in place. Equal arguments change nothing, and
	 * empty cells are untouched because both figures are from 1 to 9.
	 */
	public static int[][] mutatePairOfNumbers (final int puzzle[][], final int wA, final int wB){
		for(int y =0; y < 9;++ y){
		for(int x =0; x < 9;++ x){
			if(puzzle[y][x] == wA)puzzle[y][x] = wB;
			else if(puzzle[y][x] == wB) puzzle[y][x] = wA;
			}
		}
		return puzzle;
	};

	/**
	 * Swaps the first and last row of band block in place. For bands 0 and 2, it also swaps them
	 * in the opposite outer band: block 0 swaps rows 0 and 2 plus rows 6 and 8, while block 1
	 * swaps only rows 3 and 5.
	 */
	public static int[][] mutatePairOfLines(final int[][] puzzle, final int block){

				int a = 0, b = 2;
				if(a != b){
					int tmpLine[] = puzzle[a + block * 3];
					puzzle[a + block * 3] = puzzle[b + block * 3];
					puzzle[b + block * 3] = tmpLine;
					if(block != 1){
				int c = block == 0 ? 2 : 0;
					tmpLine = puzzle[a + c * 3];
					puzzle[a + c * 3] = puzzle[b + c * 3];
					puzzle[b + c * 3] = tmpLine;
					}
				}
			return puzzle;
	};

	/**
	 * Swaps rows 0 to 2 with rows 6 to 8 in place by exchanging the row array references.
	 */
	public static int[][] mutatePairOfBlocks(final int puzzle[][]){
			int a = 0, b =2;
			for(int y = 0; y < 3; ++y){
				int tmpLine[] = puzzle[(a * 3) + y];
				puzzle[(a * 3) + y] = puzzle[(b * 3) + y];
				puzzle[(b * 3) + y] = tmpLine;
			}
			return puzzle;
			};

	/**
	 * Builds a new grid, so the caller must use the return value.
	 */
	public static int[][] turnGrid90(final int oldGrid[][]){
		
		int[][] newGrid = new int[9][9];
	for(int y =0; y < 9;++ y){
		for(int x =0; x < 9;++ x){
				newGrid[y][x] = oldGrid[8-x][y];//rotate the grid 90 degrees clockwise
			}
	}
			return newGrid;
			};

	/**
	 * Transposes into a new grid.
	 */
	public static int[][] mirroreGrid(final int[][] oldGrid){
			
			int[][] newGrid = new int [9][9];
			for(int y =0; y < 9;++ y){
		for(int x =0; x < 9;++ x){

			newGrid[y][x] = oldGrid[x][y];//rows become columns
		}
			}
			return newGrid;
	};






	/**
	 * One tick of game logic. With nothing covering the grid, it moves the cursor and runs the
	 * animations; otherwise it changes the lips frame.
	 */
	public void run(){
		if(activeTxt != null)activeTxt.run();
		if(activeTxt == null && !isSubMenu){
			keyFrame++;
			// After a press, keyFrame becomes 1 and oneKeyDone is false, so the cursor moves at
			// once. Ticks 2 and 3 do nothing, and from tick 4 on it moves every tick until
			// release.
			if(keyFrame >  ONE_KEY_FRAMES|| oneKeyDone == false){
				if(isLeft) sudoku.cursorLeft();
				else if(isRight) sudoku.cursorRight();
				else if(isUp) sudoku.cursorUp();
				else if(isDown) sudoku.cursorDown();
				oneKeyDone = true;
			}
			if(isPenAnimatied || isEraserAnimated) {
				penFrame--;
				// The remainder of a possibly negative int by 5 gives a jitter from -4 to 4
				// pixels.
				animYOffset = MenuCanvas.rand.nextInt() % 5; 
				animXOffset = MenuCanvas.rand.nextInt() % 5; 
				if(penFrame == 0) isPenAnimatied = isEraserAnimated = false; 
			}
		} else {
			// Redraws until the value differs, so the lips frame changes on every tick.
			int old = lipsNr;			
			while(old == lipsNr) lipsNr = Math.abs(MenuCanvas.rand.nextInt() % 3); 
		}


		// A blink count of 3 keeps the red outline for three ticks.
		if(blinkRedCnt > 0)blinkRedCnt--;
	}

	/**
	 * Writes the puzzle, then the mode, the packed slot and level, and four tutorial flags;
	 * loadState must read them in exactly this order. Write errors are ignored.
	 */
	public void saveGame (DataOutputStream os ){
		System.out.println("SAVE GAMEs");
		try {
			sudoku.saveState(os);
			os.writeBoolean(isSolverMode);
			os.writeByte(MainCanvas.pack(GridNumber, level));
			os.writeBoolean(isRulesTxt);
			os.writeBoolean(isPencilTxt);
			os.writeBoolean(isMistakeTxt);
			os.writeBoolean(isHighLightTxt);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces the puzzle and restores the fields saved by saveGame. isTutorial is not stored, so
	 * it is taken from the current setting.
	 */
	public void loadState (DataInputStream is){
		System.out.println("LOAD MENU");
		try {
			sudoku = new SudokuPuzzle();
			sudoku.loadState(is);
				isSolverMode = is.readBoolean();
				byte packedNumbers = is.readByte();
				GridNumber = MainCanvas.unpackOld(packedNumbers);
				level =	MainCanvas.unpackYoung(packedNumbers);
				isRulesTxt = is.readBoolean();
				isPencilTxt = is.readBoolean();
				isMistakeTxt = is.readBoolean();
				isHighLightTxt = is.readBoolean();
			

		} catch (Exception e) {
		}	
		isTutorial = MenuCanvas.tutorial.getValue() == 0;
	}


}
