/*
 * Runs the game as a MIDlet. startApp builds the GameScreen2 canvas only once, keeps it across
 * pause and resume, and shows it. exit ends the MIDlet.
 */
package ppz_s40;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;

/** The MIDlet: shows the game canvas and ends when the menu asks it to. */
public final class ppz_s40_2 extends MIDlet {
    private GameScreen2 screen = null;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen2(this);
        }
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    /**
     * Calls destroyApp itself, because notifyDestroyed does not make the platform call it.
     */
    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
