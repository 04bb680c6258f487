package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only createImage, the one
 * member the game calls. MIDP mutable images are opaque, so the alpha byte of the colour is not
 * kept.
 */
public class DirectUtils {
    // Returns a mutable image of the given size filled with the colour, given as 0xAARRGGBB.
    public static Image createImage(final int width, final int height, final int argb) {
        final Image image = Image.createImage(width, height);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
