// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), for running under MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen Canvas with the phone's keys: 2, 4, 6, 8 and 5 give
 * UP, LEFT, RIGHT, DOWN and FIRE besides the emulator's own mapping.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode)
    {
        switch(keyCode)
        {
        case KEY_NUM2:
            return UP;

        case KEY_NUM4:
            return LEFT;

        case KEY_NUM6:
            return RIGHT;

        case KEY_NUM8:
            return DOWN;

        case KEY_NUM5:
            return FIRE;
        }
        return super.getGameAction(keyCode);
    }
}
