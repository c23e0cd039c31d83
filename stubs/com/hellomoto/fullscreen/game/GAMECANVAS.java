// Stand-in for the phone vendor's full-screen game canvas, which cannot be had:
// a MIDP GameCanvas whose key events reach the upper-case KEY* hooks.
package com.hellomoto.fullscreen.game;

public abstract class GAMECANVAS extends javax.microedition.lcdui.game.GameCanvas {

    protected GAMECANVAS(boolean suppressKeyEvents) {
        super(suppressKeyEvents);
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        KEYREPEATED(keyCode);
    }

    protected void KEYPRESSED(int keyCode) {
    }

    protected void KEYRELEASED(int keyCode) {
    }

    protected void KEYREPEATED(int keyCode) {
    }
}
