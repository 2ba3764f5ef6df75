/*
 * Serves as the MIDlet entry point. The first startApp call creates the GameScreen, shows it and
 * starts its loop thread. Later calls restore whichever screen is current, and any command ends
 * the application.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet implements CommandListener {
    public GameScreen gameScreen;

    public final void pauseApp() {
    }

    public final void startApp() throws MIDletStateChangeException {
        Displayable displayable;
        // A null current displayable happens only before anything has been shown, so only then is
        // a screen built and its thread started.
        if ((displayable = Display.getDisplay(this).getCurrent()) == null) {
            gameScreen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.gameScreen);
            this.gameScreen.startThread();
        } else if (displayable != this.gameScreen) {
            Display.getDisplay(this).setCurrent(displayable);
        }
    }

    /**
     * Every command, whatever it is, ends the application.
     */
    public final void commandAction(Command command, Displayable displayable) {
        notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.gameScreen = null;
    }
}
