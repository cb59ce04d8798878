import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// Starts the Startup MIDlet once in MicroEmulator's headless host and drives the real
// DiceGame through its key handlers, as the phone does.
final class GameDriver {

    interface Condition {
        boolean holds();
    }

    static DiceGame game;
    // how long after the MIDlet was created the title came up
    static long titleAfterMillis;

    static synchronized DiceGame start() {
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "Startup"});
            waitFor("the title menu", () -> DiceGame.screenState == DiceGame.MENU_DISPLAY);
            titleAfterMillis = System.currentTimeMillis() - DiceGame.startTime;
            game = DiceGame.startup.game;
        }
        return game;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    // the loop stops at its next frame; waiting out that frame keeps a resumed loop from
    // running beside the old one
    static void waitForLoopToStop() {
        waitFor("the loop to stop", () -> !DiceGame.running);
        pause(200);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // holds a key for a few frames of the 20 fps loop, then lets it go
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        pause(150);
        game.keyReleased(keyCode);
        pause(100);
    }

    static void fire() {
        press(Canvas.KEY_NUM5);
    }

    static void toTitle() {
        if (DiceGame.screenState == DiceGame.GAME_PLAY) {
            press(Canvas.KEY_STAR);
        }
        waitFor("the title menu", () -> DiceGame.screenState == DiceGame.MENU_DISPLAY);
    }

    // from the title: NEW GAME, then the given character
    static void newGame(int character) {
        toTitle();
        while (DiceGame.menuIndex != DiceGame.NEW_GAME) {
            press(DiceGame.menuIndex < DiceGame.NEW_GAME ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        fire();
        waitFor("the character choice", () -> DiceGame.screenState == DiceGame.SELECT_CHARACTER);
        while (DiceGame.menuIndex < character) {
            press(Canvas.KEY_NUM6);
        }
        fire();
        waitFor("play", () -> DiceGame.screenState == DiceGame.GAME_PLAY);
    }
}
