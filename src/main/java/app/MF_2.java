/*
 * MIDlet that runs a GameCanvas on its own thread from construction and shows it each time the app
 * starts; destroying the app clears the display and tells the platform it has ended.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MF_2 extends MIDlet implements CommandListener {

    /** Creates the MIDlet and starts the canvas thread */
    public MF_2() {
      // Field initializers run before this body, so display and loop already exist when the thread
      // starts.
      new Thread(loop).start();
    }

    @Override
    public void startApp()
    {
        display.setCurrent(loop);
    }

    @Override
    public void destroyApp(boolean p)
    {
        display.setCurrent(null);
        notifyDestroyed();
    }

    @Override
    public void pauseApp()
    {
    }

    public void showLoop()
    {
        display.setCurrent(loop);
    }


    public void commandAction(Command command, Displayable displayable) {
    }

    Display display = Display.getDisplay(this);
    GameCanvas loop = new GameCanvas(display,this);

}
