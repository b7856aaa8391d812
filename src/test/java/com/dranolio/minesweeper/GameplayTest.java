/*
 * Drives the panel launched by MainActivityTest through touch events sent to onTouch and checks
 * its two grids. grid holds the layout, with 9 for a mine and otherwise the count of mines around
 * the cell. sgrid holds what the player sees: 14 for covered, 13 for flagged, otherwise the opened
 * value. Tests that need a known layout put board into grid before any touch; the others play on
 * the random board from launch. The helpers turn a row and column into screen pixels, so each
 * touch goes through the panel's own mapping from pixels to cells.
 */
package com.dranolio.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays MainActivity's GamePanel through onTouch, as a finger would. */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    // 7 rows x 6 columns with the 6 mines that a 320 x 470 screen gets.
    int[][] board = {
            {0, 0, 0, 0, 2, 9},
            {0, 0, 0, 0, 3, 9},
            {0, 0, 0, 0, 2, 9},
            {0, 0, 0, 0, 1, 1},
            {2, 2, 1, 0, 0, 0},
            {9, 9, 2, 0, 0, 0},
            {3, 9, 2, 0, 0, 0}};

    /**
     * Replaced by setUp before each test, so grid edits and touches never carry from one test to
     * the next.
     */
    GamePanel panel;

    @Before
    public void setUp() {
        // Reuses MainActivityTest's launcher, which also sets GamePanel.isplay back to true.
        panel = MainActivityTest.launch();
    }

    boolean touch(int action, float x, float y) {
        // Down time, event time and metaState are all 0. The result is onTouch's own answer, which
        // the tests use to see whether an event was refused.
        return panel.onTouch(panel, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void touchCell(int action, int row, int col) {
        // Aims at the centre of a 50-pixel cell below the 100-pixel top bar: row 3, column 4 lands
        // at (225, 275).
        touch(action, col * 50 + 25, row * 50 + 125);
    }

    void tap(int row, int col) {
        touchCell(MotionEvent.ACTION_DOWN, row, col);
        touchCell(MotionEvent.ACTION_UP, row, col);
    }

    /** Down, a move, a real wait past a whole second (GamePanel reads System.nanoTime), a move. */
    void hold(int row, int col) throws InterruptedException {
        touchCell(MotionEvent.ACTION_DOWN, row, col);
        touchCell(MotionEvent.ACTION_MOVE, row, col);
        // The panel times presses with System.nanoTime, so only a real sleep makes the hold long
        // enough.
        Thread.sleep(1100);
        touchCell(MotionEvent.ACTION_MOVE, row, col);
        touchCell(MotionEvent.ACTION_UP, row, col);
    }

    void pressFace(int action) {
        // Aims 20 pixels in from the face button's top-left corner.
        touch(action, panel.button.x + 20, panel.button.y + 20);
    }

    int covered() {
        int n = 0;
        // Counts cells still showing 14; a fresh 7 x 6 board gives 42.
        for (int[] row : panel.sgrid)
            for (int cell : row)
                if (cell == 14)
                    n++;
        return n;
    }

    void click(int which) {
        // The click only queues the dialog's listener; idling the main looper runs it before the
        // test reads isplay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapOpensCountedCellAloneAndEmptyAreaToItsEdge() {
        panel.grid = board;
        // (3, 4) counts 1, so only that cell opens, and 41 of the 42 cells stay covered.
        tap(3, 4);
        assertEquals(1, panel.sgrid[3][4]);
        assertEquals(41, covered());

        // A flag inside the empty area checks that opening spreads around flagged cells and leaves
        // them alone.
        panel.sgrid[2][2] = 13;
        // (0, 0) is empty, so opening spreads through the joined zeros and stops at numbered cells
        // such as (4, 0) and (1, 4). (6, 0) holds 3 but touches no zero, so it stays covered like
        // the mines.
        tap(0, 0);
        assertEquals(0, panel.sgrid[6][5]);
        assertEquals(2, panel.sgrid[4][0]);
        assertEquals(3, panel.sgrid[1][4]);
        assertEquals(13, panel.sgrid[2][2]);
        assertEquals(14, panel.sgrid[0][5]);
        assertEquals(14, panel.sgrid[5][0]);
        assertEquals(14, panel.sgrid[6][0]);
    }

    @Test
    public void holdFlagsAndUnflagsWhileTapLeavesFlag() throws InterruptedException {
        // No board is set: a hold on a covered cell flags it whatever lies under it.
        hold(2, 2);
        assertEquals(13, panel.sgrid[2][2]);
        tap(2, 2);
        assertEquals(13, panel.sgrid[2][2]);
        // A second hold removes the flag, so all 42 cells are covered again.
        hold(2, 2);
        assertEquals(14, panel.sgrid[2][2]);
        assertEquals(42, covered());

        // A brief press that crosses a whole second does not flag.
        while (System.nanoTime() / 1000000 % 1000 / 50 != 18) // 0.90 to 0.95 s past a second
            Thread.sleep(1);
        // The loop above waits until the clock is 900 to 949 ms past a whole second, so this 200
        // ms press crosses into the next second while lasting far less than one.
        touchCell(MotionEvent.ACTION_DOWN, 2, 2);
        touchCell(MotionEvent.ACTION_MOVE, 2, 2);
        Thread.sleep(200);
        touchCell(MotionEvent.ACTION_MOVE, 2, 2);
        // 0 rather than 13 shows no flag was set; the cell is read before any ACTION_UP.
        assertEquals(0, panel.sgrid[2][2]);
    }

    @Test
    public void tapOnMineLosesAndShowsBoard() {
        panel.grid = board;
        // (2, 2) is a wrong flag on an empty cell, and (1, 5) is a right flag on a mine.
        panel.sgrid[2][2] = 13;
        panel.sgrid[1][5] = 13;
        tap(0, 5);
        // Expected after the loss: the tapped mine reads 11, other mines 9, the right flag stays
        // 13, the wrong one becomes 10, and the face shows index 3.
        assertEquals(11, panel.sgrid[0][5]);
        assertEquals(9, panel.sgrid[5][0]);
        assertEquals(13, panel.sgrid[1][5]);
        assertEquals(10, panel.sgrid[2][2]);
        assertEquals(3, panel.button.index);
        assertFalse(GamePanel.isplay);
    }

    @Test
    public void openingLastSafeCellShowsWinDialog() {
        panel.grid = board;
        // Opens every safe cell except (6, 0) by copying its count straight into sgrid, so a
        // single tap ends the game.
        for (int i = 0; i < panel.h; i++)
            for (int j = 0; j < panel.w; j++)
                if (board[i][j] != 9 && !(i == 6 && j == 0))
                    panel.sgrid[i][j] = board[i][j];
        tap(6, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(panel.getContext().getString(R.string.win), shadowOf(dialog).getMessage().toString());
        assertFalse(GamePanel.isplay);
    }

    @Test
    public void faceDuringPlayAsksForNewGame() {
        panel.grid = board;
        // Opening a cell first means a game is in progress when the face is pressed.
        tap(3, 4);
        pressFace(MotionEvent.ACTION_DOWN);
        pressFace(MotionEvent.ACTION_UP);
        assertFalse(GamePanel.isplay);
        assertEquals(panel.getContext().getString(R.string.new_game),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No resumes play and keeps the board, so (3, 4) still shows its 1.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(GamePanel.isplay);
        assertEquals(1, panel.sgrid[3][4]);

        // Only a down press comes before the click here; the positive button then gives a fresh
        // board with all 42 cells covered.
        pressFace(MotionEvent.ACTION_DOWN);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(GamePanel.isplay);
        assertEquals(42, covered());
    }

    @Test
    public void faceAfterLossStartsNewGame() {
        panel.grid = board;
        // Losing first means the face's release starts a game at once, with no dialog, and resets
        // the face to index 1.
        tap(0, 5);
        pressFace(MotionEvent.ACTION_DOWN);
        pressFace(MotionEvent.ACTION_UP);
        assertTrue(GamePanel.isplay);
        assertEquals(42, covered());
        assertEquals(1, panel.button.index);
    }

    @Test
    public void startGameCountsNeighboursAtCornersAndEdges() {
        panel.rboom = 98; // 41 mines: the one safe cell's count is its number of neighbours
        Set<Integer> seen = new HashSet<>();
        // Restarts until a corner, an edge and an inner safe cell have all been seen, with a cap
        // of 2000 boards.
        for (int n = 0; n < 2000 && seen.size() < 3; n++) {
            panel.startGame();
            for (int i = 0; i < panel.h; i++)
                for (int j = 0; j < panel.w; j++)
                    if (panel.grid[i][j] != 9) {
                        // Rows of the 3 x 3 block clipped to the board. Row 0 gives min(1, 6) -
                        // max(-1, 0) + 1 = 2; with column 2 giving 3 columns, the count must be 2
                        // x 3 - 1 = 5.
                        int rows = Math.min(i + 1, panel.h - 1) - Math.max(i - 1, 0) + 1;
                        int cols = Math.min(j + 1, panel.w - 1) - Math.max(j - 1, 0) + 1;
                        assertEquals(rows * cols - 1, panel.grid[i][j]);
                        seen.add(rows * cols - 1);
                    }
        }
        assertEquals(Set.of(3, 5, 8), seen);
    }

    @Test
    public void touchOutsideBoardIsRefused() {
        // x = 310 is past the 300 pixels of the 6 columns.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 310, 200));
        assertFalse(touch(MotionEvent.ACTION_DOWN, 25, 80)); // top bar, under a cell above row 0
        touchCell(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 310, 200);
        // The press starts on a cell but moves off and ends off the board, since y = 460 is past
        // 100 + 7 x 50 = 450. It opens nothing, and play goes on.
        assertFalse(touch(MotionEvent.ACTION_UP, 100, 460));
        assertEquals(42, covered());
        assertTrue(GamePanel.isplay);
    }
}
