// Stand-in for the Nokia UI DirectGraphics: only the image draw the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /** Draws through the wrapped Graphics (so its clip holds); anchor 0 is TOP|LEFT; manipulation is not applied (the game passes 0). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
