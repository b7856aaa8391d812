package com.dranolio.minesweeper;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render thread: while running, draws the panel on the holder's canvas; a null canvas (no surface
 * yet) skips the frame.
 */
public class MainThread extends Thread {
    SurfaceHolder surfaceHolder;
    GamePanel gamePanel;
    /**
     * Volatile, so a stop set from another thread is seen by the loop on its next check.
     */
    volatile boolean running;

    public MainThread(SurfaceHolder surfaceHolder, GamePanel gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }

    @Override
    public void run() {
        while (running) {
            Canvas canvas = surfaceHolder.lockCanvas();
            // A null canvas holds no lock, so there is nothing to unlock; the loop keeps trying
            // until a surface exists.
            if (canvas == null)
                continue;
            try {
                synchronized (surfaceHolder) {
                    gamePanel.update();
                    gamePanel.draw(canvas);
                }
            } finally {
                // Posting in finally keeps the canvas from staying locked when update or draw
                // throws.
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
