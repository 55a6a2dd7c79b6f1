/**
 * Backtracking solver for a grid of size*size boxes of size*size cells. solve() counts the
 * solutions up to two and keeps the first one for get().
 */
public class GridSolver {

	private final int side;
	private final byte size;
	private int[][] grid;
	private int[][] solution;

	/**
	 * size is the side of a box; size 3 makes a 9x9 grid.
	 */
	public GridSolver(byte size) {
		this.size = size;
		side = size * size;
		grid = new int[side][side];
		solution = new int[side][side];
	}

	/**
	 * puzzle[y][x] holds the givens, 0 empty, and is left as it was. Returns 0 when there is no
	 * solution, 1 when there is exactly one, 2 when there are more.
	 */
	public int solve(int[][] puzzle, boolean b) {
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				grid[y][x] = 0;
			}
		}
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// A given that clashes with one placed before leaves no solution.
				if (puzzle[y][x] != 0) {
					if (!fits(y, x, puzzle[y][x])) return 0;
					grid[y][x] = puzzle[y][x];
				}
			}
		}
		return count(0, 0);
	}

	/**
	 * Cells are numbered row by row, cell = y * side + x. found counts the solutions so far, and
	 * the search stops at two.
	 */
	private int count(int cell, int found) {
		while (cell < side * side && grid[cell / side][cell % side] != 0) cell++;
		if (cell == side * side) {
			// Only the first full grid is copied to solution.
			for (int y = 0; found == 0 && y < side; y++) {
				System.arraycopy(grid[y], 0, solution[y], 0, side);
			}
			return found + 1;
		}
		int y = cell / side, x = cell % side;
		for (int v = 1; v <= side && found < 2; v++) {
			if (fits(y, x, v)) {
				grid[y][x] = v;
				found = count(cell + 1, found);
				// Resets the cell so that the next value and the caller's search see it empty.
				grid[y][x] = 0;
			}
		}
		return found;
	}

	private boolean fits(int y, int x, int v) {
		// Top-left corner of the box: with size 3, y = 5 gives by = 3.
		int by = y - y % size, bx = x - x % size;
		for (int i = 0; i < side; i++) {
			if (grid[y][i] == v || grid[i][x] == v || grid[by + i / size][bx + i % size] == v) {
				return false;
			}
		}
		return true;
	}

	/** The value of the solution found at (y, x). */
	public int get(int y, int x) {
		return solution[y][x];
	}
}
