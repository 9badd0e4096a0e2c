/*
 * Stand-in for the phone's Nokia UI API class of the same name, which no package serves. It is
 * not the phone's code: only what the game calls, so that the game builds and runs in
 * MicroEmulator. It fills polygons in an ARGB colour, blended by its alpha over what is drawn.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In Nokia's API DirectGraphics is an interface that DirectUtils returns an implementation of,
 * with image, pixel and triangle members besides fillPolygon; this stub is a plain class with
 * fillPolygon alone.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Fills the pixels whose centres lie inside the polygon (even-odd rule), within the clip. The
     * covered pixels go into an ARGB image, and drawing that image blends it by its alpha.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = graphics.getClipX();
        int top = graphics.getClipY();
        int right = left + graphics.getClipWidth();
        int bottom = top + graphics.getClipHeight();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            minX = Math.min(minX, xPoints[xOffset + i]);
            maxX = Math.max(maxX, xPoints[xOffset + i]);
            minY = Math.min(minY, yPoints[yOffset + i]);
            maxY = Math.max(maxY, yPoints[yOffset + i]);
        }
        left = Math.max(left, minX);
        right = Math.min(right, maxX);
        top = Math.max(top, minY);
        bottom = Math.min(bottom, maxY);
        int width = right - left;
        int height = bottom - top;
        if (nPoints < 3 || width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        double[] crossings = new double[nPoints];
        for (int row = 0; row < height; row++) {
            double y = top + row + 0.5;
            int count = 0;
            for (int i = 0; i < nPoints; i++) {
                int j = (i + 1) % nPoints;
                double x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                double x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= y) != (y2 <= y)) {
                    double x = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    int k = count++;
                    while (k > 0 && crossings[k - 1] > x) {
                        crossings[k] = crossings[k - 1];
                        k--;
                    }
                    crossings[k] = x;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                int from = Math.max(left, (int) Math.ceil(crossings[i] - 0.5));
                int to = Math.min(right, (int) Math.ceil(crossings[i + 1] - 0.5));
                for (int x = from; x < to; x++) {
                    pixels[row * width + x - left] = argbColor;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
