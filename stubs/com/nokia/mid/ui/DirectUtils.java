/*
 * Stand-in for the phone's Nokia UI API class of the same name, which no package serves. It is
 * not the phone's code: only what the game calls, so that the game builds and runs in
 * MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Nokia's DirectUtils also offers createImage methods, which this stub lacks.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
