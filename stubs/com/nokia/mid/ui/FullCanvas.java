/*
 * Stand-in for the phone's Nokia UI API class of the same name, which no package serves. It is
 * not the phone's code: only what the game calls, so that the game builds and runs in
 * MicroEmulator. A canvas that takes the whole screen, so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also declares soft key constants, which this stub leaves out.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
