/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It is not Nokia's
 * class: only what GameScreenCanvas uses. The canvas is put in full-screen mode at construction,
 * because GameScreenCanvas's constructor reads getWidth()/getHeight().
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub does not override addCommand or setCommandListener to throw
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
