// Stand-in for the Nokia UI DirectUtils: wraps a MIDP Graphics as a DirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return (img, x, y, anchor, manipulation) -> g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
