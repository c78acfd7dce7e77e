/*
 * Creates the game screen and its loop thread on the first start, and only shows the screen again
 * on later starts.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts. The first startApp creates the one GameScreen and its frame-loop
 * thread; a later one only shows the screen again.
 */
public class GameMidlet extends MIDlet
{
    static GameMidlet instance = null;
    private GameScreen screen = null;

    public GameMidlet() {
    }

    protected void startApp() {
        // instance is set on every start; on the first start this happens before the screen
        // exists.
        GameMidlet.instance = this;
        if (this.screen == null) {
            this.screen = new GameScreen();
            Display.getDisplay(this).setCurrent(this.screen);
            new Thread(this.screen).start();
            return;
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    /**
     * Stops the frame loop, if one was started.
     */
    protected void destroyApp(final boolean unconditional) {
        if (this.screen != null) {
            this.screen.stopRunning();
        }
    }
}
