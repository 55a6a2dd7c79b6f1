import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 9x9 board of a game: figures, their solution, the kind of every cell, pencil marks, the
 * cursor and the time left. Arrays are indexed [y][x].
 * Cell kinds are bit flags: 1 given, 2 filled in by the player, 4 mistake (a clash in a row,
 * column or box), 8 highlighted, 16 holds pencil marks, 32 empty.
 */
public class SudokuPuzzle {

	/**
	 * Static: one cursor shared by every board.
	 */
	public static int curX = 0, curY = 0;

	public int figureHightLighted = 0;

	private int[][] figures = new int[9][9];
	private int[][] solution = new int[9][9];
	private int[][] kinds = new int[9][9];
	/**
	 * Only the first pmCount[y][x] marks of a cell count.
	 */
	private int[][][] pencilMarks = new int[9][9][MenuCanvas.MAX_PENCIL_MARK_COUNT];
	private int[][] pmCount = new int[9][9];

	/** Time left in ms while the clock is stopped, or the moment the time runs out while it runs. */
	private long time = 0;
	private boolean timeRunning = false;

	public SudokuPuzzle() {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) kinds[y][x] = 32;
		}
	}

	/**
	 * The givens of raw (0 empty) become given cells; solved is the full solution, or null while
	 * a grid is being created.
	 */
	public void fill(int[][] solved, int[][] raw) {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				figures[y][x] = raw[y][x];
				kinds[y][x] = raw[y][x] == 0 ? 32 : 1;
				pmCount[y][x] = 0;
				solution[y][x] = solved == null ? 0 : solved[y][x];
			}
		}
		figureHightLighted = 0;
		// Givens typed into a created grid may clash, so they are marked at once.
		markDoubleFigures();
	}

	/** A new array of the givens alone. */
	public int[][] getPuzzle() {
		int[][] puzzle = new int[9][9];
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (isKind(x, y, 1)) puzzle[y][x] = figures[y][x];
			}
		}
		return puzzle;
	}

	public int getFigure(int x, int y) {
		return figures[y][x];
	}

	public boolean isKind(int x, int y, int kind) {
		return (kinds[y][x] & kind) != 0;
	}

	public void addKind(int x, int y, int kind) {
		kinds[y][x] |= kind;
	}

	public void cursorLeft() {
		// Adding 8 moves one step left with wrap: 0 goes to 8.
		curX = (curX + 8) % 9;
	}

	public void cursorRight() {
		curX = (curX + 1) % 9;
	}

	public void cursorUp() {
		curY = (curY + 8) % 9;
	}

	public void cursorDown() {
		curY = (curY + 1) % 9;
	}

	/** Writes figure at the cursor while playing; false on a given cell. */
	public boolean setFigure(int figure) {
		if (isKind(curX, curY, 1)) return false;
		put(curX, curY, figure, 2);
		return true;
	}

	/** Writes figure at (x, y) while a grid is being created. */
	public void setFigure(int x, int y, int figure) {
		put(x, y, figure, 1);
	}

	private void put(int x, int y, int figure, int kind) {
		set(x, y, figure, kind);
		// Marking and highlighting again after each write keep kinds 4 and 8 in step with the new
		// figure.
		markDoubleFigures();
		highlightFigure(figureHightLighted);
	}

	/** Writes one cell without marking the board again; put and the whole-board changes mark it once. */
	private void set(int x, int y, int figure, int kind) {
		figures[y][x] = figure;
		// kind replaces the whole value, so a write drops the old kind bits; pmCount 0 drops the
		// marks.
		kinds[y][x] = figure == 0 ? 32 : kind;
		pmCount[y][x] = 0;
	}

	/** Clears the cell at the cursor while playing; false where the player has nothing to erase. */
	public boolean eraseCell() {
		// Givens and empty cells hold nothing to erase; a cell with pencil marks is cleared.
		if (isKind(curX, curY, 1 | 32)) return false;
		put(curX, curY, 0, 32);
		return true;
	}

	/** Clears the cell at (x, y) while a grid is being created. */
	public void eraseCell(int x, int y) {
		put(x, y, 0, 32);
	}

	/** Kind 4 on every figure that repeats in its row, column or 3x3 box, off everywhere else. */
	public void markDoubleFigures() {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// Cleared first, so a repeat removed since the last pass no longer shows.
				kinds[y][x] &= ~4;
				int f = figures[y][x];
				for (int i = 0; f != 0 && i < 9; i++) {
					// i walks the 3x3 box: with x = 4, y = 7 and i = 5, this gives bx = 5 and by =
					// 7.
					int bx = (x / 3) * 3 + i % 3, by = (y / 3) * 3 + i / 3;
					// Each of the three tests skips the cell itself.
					if ((i != x && figures[y][i] == f) || (i != y && figures[i][x] == f)
							|| ((bx != x || by != y) && figures[by][bx] == f)) {
						kinds[y][x] |= 4;
					}
				}
			}
		}
	}

	/** Empty cells. */
	public int getLeft() {
		int left = 0;
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (figures[y][x] == 0) left++;
			}
		}
		return left;
	}

	/** Every cell filled and right. */
	public boolean isGood() {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (figures[y][x] != solution[y][x]) return false;
			}
		}
		return true;
	}

	/** Toggles a pencil mark in the cursor's empty cell; false where that isn't allowed. */
	public boolean addOrTakePencilMark(int figure) {
		int[] marks = pencilMarks[curY][curX];
		int count = pmCount[curY][curX];
		// Only an empty cell takes pencil marks.
		if (figures[curY][curX] != 0) return false;
		int i = 0;
		while (i < count && marks[i] != figure) i++;
		if (i < count) {
			// Taking a mark shifts the later ones down and zeroes the freed slot: {2, 5, 7} less 5
			// becomes {2, 7}.
			for (count--; i < count; i++) marks[i] = marks[i + 1];
			marks[count] = 0;
		} else if (count < MenuCanvas.MAX_PENCIL_MARK_COUNT) {
			marks[count++] = figure;
		} else return false;
		pmCount[curY][curX] = count;
		// An empty cell has no mistake or highlight to keep, so the kind is set whole.
		kinds[curY][curX] = count == 0 ? 32 : 16;
		return true;
	}

	public int getPMCount(int x, int y) {
		return pmCount[y][x];
	}

	public int getPencilMark(int x, int y, int i) {
		return pencilMarks[y][x][i];
	}

	/** Kind 8 on the cells that hold figure; 0 clears it. */
	public void highlightFigure(int figure) {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (figure != 0 && figures[y][x] == figure) kinds[y][x] |= 8;
				else kinds[y][x] &= ~8;
			}
		}
	}

	/** Every cell shows the solution. */
	public void giveUp() {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// Givens keep their kind; every other cell gets its solution as kind 2.
				if (!isKind(x, y, 1)) set(x, y, solution[y][x], 2);
			}
		}
		markDoubleFigures();
		highlightFigure(figureHightLighted);
	}

	/** Clears what the player wrote, or, while creating, the whole grid. */
	public void eraseAll(boolean creating) {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				if (creating || !isKind(x, y, 1)) set(x, y, 0, 32);
			}
		}
		markDoubleFigures();
		highlightFigure(figureHightLighted);
	}

	/** Starts a count-down of the given minutes. */
	public void setTimeLeft(int minutes) {
		// 60000L makes the product long, so large minute counts don't overflow int.
		time = System.currentTimeMillis() + minutes * 60000L;
		timeRunning = true;
	}

	private long getTimeLeftMillis() {
		// A running clock stops at 0 instead of going negative.
		return timeRunning ? Math.max(0, time - System.currentTimeMillis()) : time;
	}

	/** "hh:mm:ss". */
	public String getTimeLeft() {
		long s = getTimeLeftMillis() / 1000;
		// 3725 s gives "01:02:05"; hours aren't wrapped, so 100 hours show as "100".
		return twoDigits(s / 3600) + ":" + twoDigits(s / 60 % 60) + ":" + twoDigits(s % 60);
	}

	private static String twoDigits(long n) {
		return (n < 10 ? "0" : "") + n;
	}

	/** The whole minutes left. */
	public int getTimeLeftNum() {
		// Rounds down: 59 minutes 59 seconds give 59.
		return (int) (getTimeLeftMillis() / 60000);
	}

	public void stopTime() {
		// Read before the flag changes, while time still holds the end moment.
		time = getTimeLeftMillis();
		timeRunning = false;
	}

	public void saveState(DataOutputStream out) throws IOException {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// Each cell takes three bytes plus one for each pencil mark, so the record's
				// length varies.
				out.writeByte(MainCanvas.pack(figures[y][x], solution[y][x]));
				out.writeByte(kinds[y][x]);
				out.writeByte(pmCount[y][x]);
				for (int i = 0; i < pmCount[y][x]; i++) out.writeByte(pencilMarks[y][x][i]);
			}
		}
		out.writeByte(MainCanvas.pack(curX, curY));
		out.writeByte(figureHightLighted);
		out.writeBoolean(timeRunning);
		// The time left is saved rather than the end moment, so the clock doesn't run while the
		// game is stored.
		out.writeLong(getTimeLeftMillis());
	}

	/** Reads what saveState wrote; a running clock goes on from the time left. */
	public void loadState(DataInputStream in) throws IOException {
		for (int y = 0; y < 9; y++) {
			for (int x = 0; x < 9; x++) {
				// Must read in exactly saveState's order; readByte is signed, so every value
				// written must be below 128.
				int b = in.readByte();
				figures[y][x] = MainCanvas.unpackOld(b);
				solution[y][x] = MainCanvas.unpackYoung(b);
				kinds[y][x] = in.readByte();
				pmCount[y][x] = in.readByte();
				for (int i = 0; i < pmCount[y][x]; i++) pencilMarks[y][x][i] = in.readByte();
			}
		}
		int b = in.readByte();
		curX = MainCanvas.unpackOld(b);
		curY = MainCanvas.unpackYoung(b);
		figureHightLighted = in.readByte();
		timeRunning = in.readBoolean();
		time = in.readLong();
		// Turns the saved time left back into an end moment counted from now.
		if (timeRunning) time += System.currentTimeMillis();
	}
}
