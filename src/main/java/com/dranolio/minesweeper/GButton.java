/*
 * Draws a square face button from a frame array and turns touches on it into game control. A press
 * while play runs stops play and asks GamePanel for the new-game dialog. A press and release while
 * play is stopped restarts the board. Play state lives in the static GamePanel.isplay, which the
 * panel also reads and clears.
 */
package com.dranolio.minesweeper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

public class GButton {
    Bitmap[] bitmap;
    /**
     * index picks the frame drawn; w, the first frame's width, is used for both sides of the hit
     * square.
     */
    int w, x, y, index = 1;
    GamePanel game;

    public GButton(int x, int y, Bitmap[] bitmap, GamePanel game) {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        w = bitmap[0].getWidth();
        this.game = game;
    }

    public void setIndex(int t) {
        index = t;
    }

    public void onTouch(MotionEvent e) {
        float xm = e.getX();
        float ym = e.getY();
        if (xm < x || xm > x + w || ym < y || ym > y + w)
            return;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                index = 0;
                if (GamePanel.isplay) {
                    index = 1;
                    GamePanel.isplay = false;
                    Log.i("Show", "s");
                    game.showNewGameDialog();

                }
                break;

            case MotionEvent.ACTION_UP:
                // Release restarts only after a press that found play stopped (face shown pressed),
                // so the same press that opened the dialog does not restart.
                if (!GamePanel.isplay && index == 0) {
                    GamePanel.isplay = true;
                    game.startGame();
                }
                index = 1;
                break;

        }
    }

    void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap[index], x, y, null);
    }
}
