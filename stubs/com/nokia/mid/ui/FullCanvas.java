/*
 * Stand-in for the Nokia UI API's FullCanvas, which is not served by any registry. It is a
 * Canvas that takes the whole screen, which is all the game uses of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
