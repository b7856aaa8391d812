package com.dranolio.minesweeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

public class MainActivity extends Activity {
    GamePanel gamePanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice; the tests find this panel as the first child of
        // android.R.id.content.
        gamePanel = new GamePanel(this, this);
        setContentView(gamePanel);
    }

    /**
     * Asked by the face button during play, after it has stopped play: yes starts a new game, no
     * resumes the paused one.
     */
    public void showNewGameDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.new_game)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // isplay is static, so it is switched on for the class, and it stays set after
                    // this activity is gone.
                    GamePanel.isplay = true;
                    gamePanel.startGame();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> GamePanel.isplay = true)
                .show();
    }

    /**
     * Called when the last safe cell is opened: play stops as on a loss, so the face's next
     * release starts a new game.
     */
    public void showWinDialog() {
        GamePanel.isplay = false;
        new AlertDialog.Builder(this)
                .setMessage(R.string.win)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
