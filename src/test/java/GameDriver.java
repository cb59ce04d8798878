import java.util.Arrays;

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

    /**
     * Starts the MIDlet only once per JVM; later calls return the same game.
     */
    static synchronized DiceGame start() {
        if (game == null) {
            // The system class loader makes the DiceGame statics the tests read the same ones the
            // MIDlet runs on.
            Headless.main(new String[] {"--usesystemclassloader", "Startup"});
            waitFor("the title menu", () -> DiceGame.screenState == DiceGame.MENU_DISPLAY);
            // Measured only on the first start.
            titleAfterMillis = System.currentTimeMillis() - DiceGame.startTime;
            game = DiceGame.startup.game;
        }
        return game;
    }

    static void waitFor(String what, Condition condition) {
        // Gives up after ten seconds, polling every 10 ms.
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
        // Key handlers are called from the test thread, not the display's event thread.
        game.keyPressed(keyCode);
        // 150 ms is three frames at 50 ms a frame.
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
            // Steps towards NEW_GAME from whichever side the selection is on.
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

    // a new game with the row timer held back, so only the test changes the board
    static void playWithoutNewRows(int character) {
        newGame(character);
        DiceGame.moveTimer = -100000;
        Arrays.fill(DiceGame.boardCells, 0);
    }

    // plays to a game over with 300 points against the table 500 to 100, up to the name form;
    // the form hides the game, and the loop stops
    static void playToAHighScore() {
        playWithoutNewRows(1);
        int[] table = {500, 400, 300, 200, 100};
        System.arraycopy(table, 0, DiceGame.highScores, 0, 5);
        String[] names = {"aa", "bb", "cc", "dd", "ee"};
        System.arraycopy(names, 0, DiceGame.highScoreNames, 0, 5);
        // The third place counts hundreds: 3 gives the 300 the tests expect.
        DiceGame.player.addToScore(0, 0, 3, 0, 0);
        // a cube in the last row ends the game when the next row comes
        DiceGame.boardCells[(DiceGame.rowCount - 1) * DiceGame.COLUMNS] = 3;
        DiceGame.moveTimer = DiceGame.player.rowDelay;
        waitFor("the name form", () -> DiceGame.display.getCurrent() instanceof NameEntryForm);
        waitForLoopToStop();
    }

    // types the name and chooses OK, as the name form does; the upload ends at the title
    static void enterName(String name) {
        NameEntryForm.nameField.setString(name);
        // The OK command goes straight to the game's commandAction with the current form.
        game.commandAction(NameEntryForm.okCommand, DiceGame.display.getCurrent());
        waitFor("the title", () -> DiceGame.screenState == DiceGame.MENU_DISPLAY);
    }
}
