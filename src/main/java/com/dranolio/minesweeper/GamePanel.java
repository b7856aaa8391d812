/*
 * Runs a Minesweeper board on a SurfaceView: init sizes the grid from the screen and cuts one
 * sprite sheet into tiles, digits and faces, then startGame lays mines and neighbour counts.
 * Touches go first to the face button, then to a board cell: a press pushes it in, a held move
 * toggles a flag, and a release reveals cells or ends the game. draw paints the counters, the face
 * and the cells from sgrid, and isplay is shared with GButton.
 */
package com.dranolio.minesweeper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Random;

public class GamePanel extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * Static so GButton can read and change it; while false, board touches are ignored and the
     * timer stops.
     */
    public static boolean isplay = true;
    MainThread mainThread;
    Bitmap sprite;
    Bitmap[] tiles, digits, smiles;
    GButton button;
    // grid: 9 = mine, otherwise count of neighbouring mines; sgrid: shown sprite index (14 = covered, 13 = flag)
    int[][] grid, sgrid;
    /**
     * w and h count columns and rows, wcell is a cell's pixel side and rboom the mine percentage;
     * yold of -1 means no cell is pressed or tracked.
     */
    int w = 10, h = 20, wcell = 50, nboom = 10, rboom = 15, offsetx = 0, offsety = 100, nflag = 10, xold, yold = -1;
    float startTime = 0f, time = 0f;
    long timeTouch = 0;
    MainActivity main;
    Context context;

    public GamePanel(Context context, MainActivity m) {
        super(context);
        this.context = context;
        main = m;
        getHolder().addCallback(this);
        init();
        mainThread = new MainThread(getHolder(), this);
        setOnTouchListener(this);
        setFocusable(true);
    }


    /**
     * Places percent of all cells as mines, retrying random spots until an empty one turns up, so
     * grid must be zeroed first; 15 percent of 21 by 36 cells gives (int) 113.4 = 113.
     */
    void random(int percent) {
        nboom = (int) ((percent / 100f) * w * h);
        nflag = nboom;
        for (int i = 0; i < nboom; i++) {
            int x, y;
            do {
                x = new Random().nextInt(w);
                y = new Random().nextInt(h);
            }
            while (grid[y][x] != 0);
            grid[y][x] = 9;
        }
    }

    public void startGame() {
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++)
                grid[i][j] = 0;
        }
        random(rboom);
        // Counts run only after all mines are placed; each non-mine cell adds one per neighbouring
        // mine, so its value is also the index of its number tile.
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                sgrid[i][j] = 14;
                if (grid[i][j] != 9)
                    for (int x = -1; x < 2; x++)
                        for (int y = -1; y < 2; y++)
                            if (x + i >= 0 && y + j >= 0 && x + i < h && y + j < w)
                                if (grid[x + i][y + j] == 9)
                                    grid[i][j]++;
            }

        }
        startTime = System.nanoTime();

    }

    void init() {
        // On a 1080 by 1920 screen this gives h = (1920 - 100) / 50 = 36 rows and w = 1080 / 50 =
        // 21 columns.
        h = (Resources.getSystem().getDisplayMetrics().heightPixels - offsety) / wcell;
        w = (Resources.getSystem().getDisplayMetrics().widthPixels) / wcell;
        sprite = BitmapFactory.decodeResource(getResources(), R.drawable.sprite);
        grid = new int[h][w];
        sgrid = new int[h][w];
        tiles = new Bitmap[15];
        digits = new Bitmap[10];
        smiles = new Bitmap[5];
        for (int i = 0; i < 5; i++) {
            smiles[i] = Bitmap.createBitmap(sprite, i * 40, 82, 40, 40);

        }
        button = new GButton(Resources.getSystem().getDisplayMetrics().widthPixels / 2 - 20, 20, smiles, this);
        for (int i = 0; i < 15; i++) {
            // Tiles sit in rows of nine 24-pixel squares, so tile 13 comes from column 4, row 1.
            tiles[i] = Bitmap.createBitmap(sprite, i % 9 * 24, i / 9 * 24, 24, 24);
            tiles[i] = Bitmap.createScaledBitmap(tiles[i], wcell, wcell, true);
        }
        Bitmap digitStrip = Bitmap.createBitmap(sprite, 0, 48, 195, 34);
        // Stretching the 195-pixel strip to 200 makes each of the ten digits exactly 20 pixels
        // wide.
        digitStrip = Bitmap.createScaledBitmap(digitStrip, 200, 34, true);
        for (int i = 0; i < 10; i++)
            digits[i] = Bitmap.createBitmap(digitStrip, i * 20, 0, 20, 34);

        startGame();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread starts only once, so each new surface gets a fresh render thread.
        mainThread = new MainThread(getHolder(), this);
        mainThread.running = true;
        mainThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        Log.i("d", "des");
        while (retry) {
            try {
                mainThread.running = false;
                mainThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
                e.printStackTrace();
            }
        }
    }

    public void update() {

    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (isplay) {
            // Elapsed seconds, held at the 999 that three digits show; the timer freezes once play
            // stops.
            time = Math.min((System.nanoTime() - startTime) / 1000000000, 999);
        }
        int x1 = Resources.getSystem().getDisplayMetrics().widthPixels / 10;
        int x2 = Resources.getSystem().getDisplayMetrics().widthPixels / 10 * 8;
        canvas.drawBitmap(digits[nflag / 100], x1, 10, null);
        canvas.drawBitmap(digits[(nflag / 10) % 10], x1 + 20, 10, null);
        canvas.drawBitmap(digits[nflag % 10], x1 + 40, 10, null);

        canvas.drawBitmap(digits[(int) time / 100], x2, 10, null);
        canvas.drawBitmap(digits[(int) time / 10 % 10], x2 + 20, 10, null);
        canvas.drawBitmap(digits[(int) time % 10], x2 + 40, 10, null);

        button.draw(canvas);
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                canvas.drawBitmap(tiles[sgrid[i][j]], offsetx + wcell * j, offsety + wcell * i, null);

            }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The face button sees every event first, so it can restart the game even while the board
        // is locked.
        button.onTouch(event);
        if (!isplay)
            return true;
        float x = event.getX() - offsetx;
        float y = event.getY() - offsety;
        // floor keeps touches just above or left of the board at -1, so the range check rejects
        // them instead of rounding them to cell 0.
        int xx = (int) Math.floor(x / wcell), yy = (int) Math.floor(y / wcell);
        if (yy >= h || yy < 0 || xx >= w || xx < 0) {
            // Leaving the board releases the pressed cell, as sliding off it does.
            if (yold != -1 && sgrid[yold][xold] == 0)
                sgrid[yold][xold] = 14;
            yold = -1;
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            button.setIndex(2);
            if (sgrid[yy][xx] == 14) {
                yold = yy;
                xold = xx;
                // Tile 0 is what an open zero cell shows, so a covered cell looks pushed in while
                // held.
                sgrid[yy][xx] = 0;
            }
            timeTouch = System.nanoTime();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Log.i("press", "press");
            if (yold == yy && xold == xx) {
                // A flag toggles once the hold has lasted 0.8 seconds.
                if (timeTouch / 1000000000.0 + 0.8 < System.nanoTime() / 1000000000.0) {
                    // Multiplying the timestamp puts it far in the future, so one long hold
                    // toggles the flag once rather than on every later move.
                    timeTouch *= 10;
                    if (sgrid[yy][xx] == 0)
                        sgrid[yy][xx] = 13;
                    else if (sgrid[yy][xx] == 13)
                        sgrid[yy][xx] = 14;
                }
            } else {
                // Moving elsewhere restarts the hold timer and pops the old cell back up; a
                // flagged cell is tracked unpressed so holding it can clear the flag.
                timeTouch = System.nanoTime();
                if (yold != -1)
                    if (sgrid[yold][xold] == 0)
                        sgrid[yold][xold] = 14;
                if (sgrid[yy][xx] == 14) {
                    yold = yy;
                    xold = xx;
                    sgrid[yy][xx] = 0;
                }
                if (sgrid[yy][xx] == 13) {
                    yold = yy;
                    xold = xx;
                }
            }
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            boolean releaseActs = true;
            // A release acts only if no cell is tracked or the tracked one is still pressed; if a
            // hold just flagged or unflagged it, the release reveals nothing.
            if (yold != -1)
                if (sgrid[yold][xold] == 0)
                    releaseActs = true;
                else
                    releaseActs = false;
            // The pressed cell goes back to 14 before revealing, because spreadCell opens only
            // covered cells.
            if (yold != -1)
                if (sgrid[yold][xold] == 0)
                    sgrid[yold][xold] = 14;
            yold = -1;
            if (releaseActs) {
                if (grid[yy][xx] == 9) {
                    if (sgrid[yy][xx] == 13)
                        return true;
                    button.setIndex(3);
                    // On a mine, wrong flags become tile 10, other unflagged mines tile 9, and the
                    // touched cell tile 11.
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            if (sgrid[i][j] == 13 && grid[i][j] != 9)
                                sgrid[i][j] = 10;
                            if (grid[i][j] == 9 && sgrid[i][j] != 13)
                                sgrid[i][j] = 9;
                        }
                    }
                    sgrid[yy][xx] = 11;
                    isplay = false;
                } else {
                    if (sgrid[yy][xx] == 13)
                        return true;
                    int covered = 0;
                    button.setIndex(1);
                    spreadCell(xx, yy);
                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            if (sgrid[i][j] == 14 || sgrid[i][j] == 13)
                                covered++;
                        }
                    }
                    // Win once only mines stay hidden: with 756 cells and 113 mines, that is after
                    // 643 reveals.
                    if (covered == nboom)
                        main.showWinDialog();
                }
            }
            return true;
        }
        return true;
    }

    void spreadCell(int x, int y) {
        // Opens a covered non-mine cell by copying its count into sgrid; a cell already open,
        // flagged or mined stops the walk, which also keeps the recursion from revisiting cells.
        if (sgrid[y][x] == 14 && grid[y][x] != 9)
            sgrid[y][x] = grid[y][x];
        else return;

        // Only a zero cell floods to its up to eight neighbours, so the opened area ends at a ring
        // of numbered cells.
        if (grid[y][x] == 0)
            for (int i = -1; i < 2; i++) {
                for (int j = -1; j < 2; j++)
                    if (x + i >= 0 && y + j >= 0 && x + i < w && y + j < h)
                        spreadCell(x + i, y + j);
            }
    }

    public void showNewGameDialog() {
        main.showNewGameDialog();
    }
    public void showWinDialog()
    {
        main.showWinDialog();
    }
}
