/*
 * Starts the game: the first startApp builds the canvas, and every later start, including a resume
 * after pauseApp, shows that same canvas again; pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class GameAppBase extends MIDlet {

    GameScreenCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameScreenCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
