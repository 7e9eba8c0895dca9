/*
 * Stand-in for the handset porting library's full-screen GameCanvas (com.hellomoto.fullscreen.game), which no
 * registry serves. Written from FullscreenGame's calls only: a MIDP GameCanvas that hands the canvas key events
 * on to KEYPRESSED / KEYRELEASED.
 */
package com.hellomoto.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class GAMECANVAS extends GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }
}
