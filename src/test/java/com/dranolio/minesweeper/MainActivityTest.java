/*
 * Launches MainActivity under Robolectric and checks the GamePanel it shows. The checks cover the
 * board size and mine count taken from the screen, the neighbour counts, the render thread's life
 * with the surface, and drawn pixels. launch also serves as GameplayTest's setup.
 */
package com.dranolio.minesweeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric, and checks what it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int COVERED = 0xFF646E82; // tile 14 of the placeholder sprite

    GamePanel panel;

    /** Launches MainActivity in play and returns the GamePanel it shows. */
    static GamePanel launch() {
        // isplay is static and some tests leave it false, as a loss does, so it is set before each
        // launch.
        GamePanel.isplay = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The panel passed to setContentView is the first child of the content frame.
        return (GamePanel) content.getChildAt(0);
    }

    @Before
    public void setUp() {
        panel = launch();
    }

    @Test
    public void showsCoveredBoardWithMinesAndCounts() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Cells are 50 pixels square and the top bar takes 100 pixels of height: a 320 x 470
        // screen gives 6 columns and 7 rows.
        assertEquals(metrics.widthPixels / 50, panel.w);
        assertEquals((metrics.heightPixels - 100) / 50, panel.h);
        int mines = 0;
        for (int i = 0; i < panel.h; i++)
            for (int j = 0; j < panel.w; j++) {
                assertEquals(14, panel.sgrid[i][j]);
                if (panel.grid[i][j] == 9) {
                    mines++;
                    continue;
                }
                int around = 0;
                for (int y = i - 1; y <= i + 1; y++)
                    for (int x = j - 1; x <= j + 1; x++)
                        if (y >= 0 && x >= 0 && y < panel.h && x < panel.w && panel.grid[y][x] == 9)
                            around++;
                assertEquals(around, panel.grid[i][j]);
            }
        // 15 percent, truncated: 42 cells give 6.3, so 6 mines.
        assertEquals((int) (0.15f * panel.w * panel.h), mines);
    }

    @Test
    public void renderThreadRestartsWithTheSurface() throws InterruptedException {
        panel.surfaceCreated(panel.getHolder());
        panel.surfaceDestroyed(panel.getHolder());
        panel.surfaceCreated(panel.getHolder());
        // Read after the second surfaceCreated, so this is the newly started thread.
        MainThread thread = panel.mainThread;
        assertTrue(thread.isAlive());
        panel.surfaceDestroyed(panel.getHolder());
        // Checked right after surfaceDestroyed returns, so that call must wait for the thread to
        // end.
        assertFalse(thread.isAlive());
    }

    @Test
    public void drawShowsCoveredCells() {
        // Sized to the board plus the 100-pixel top bar.
        Bitmap bitmap = Bitmap.createBitmap(panel.w * 50, panel.h * 50 + 100, Bitmap.Config.ARGB_8888);
        panel.draw(new Canvas(bitmap));
        // (25, 125) is the centre of the top-left cell; the next point is the centre of the
        // bottom-right cell.
        assertEquals(COVERED, bitmap.getPixel(25, 125));
        assertEquals(COVERED, bitmap.getPixel(panel.w * 50 - 25, panel.h * 50 + 75));

        // Moving the start back by 1000 seconds pushes the elapsed time past 999.
        panel.startTime -= 1000e9f; // the timer's three digits hold at 999 seconds
        panel.draw(new Canvas(bitmap));
        assertEquals(999, (int) panel.time);
    }
}
