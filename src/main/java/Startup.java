/*
 * Runs the game as a MIDP application. The constructor builds the DiceGame, startApp shows it on
 * the display and initializes it, and the pause, destroy and exit paths pass control to the game's
 * pause and quit handlers.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {

    public DiceGame game;
    public Display display;

    public Startup() {
        try {
            game = new DiceGame();
            game.startup = this;
        } catch (IOException e) {
        }
    }

    public final void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(game);
        game.display = display;
        game.initialize();
    }

    public final void destroyApp(boolean unconditional) {
        game.quitGame();
    }

    protected final void pauseApp() {
        game.pauseGame();
    }

    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
