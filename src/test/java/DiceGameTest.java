/*
 * Drives one MIDlet instance through JUnit. GameDriver starts it once per JVM, and every test
 * shares its static DiceGame state. Each test first moves the game to the title or to a fresh
 * game, then presses keys or writes fields directly, and asserts on the result. The record store
 * and the player's score are read back through helpers. Proxy properties are set before the MIDlet
 * starts, so every score upload in this class fails to connect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class DiceGameTest {

    /**
     * This is the canvas that GameDriver.start returns.
     * pauseGoesToTheTitleAndUnpauseResumesTheSameGame shows it again after hiding it.
     */
    static DiceGame game;

    @BeforeClass
    public static void startMidlet() throws IOException {
        // no score server answers here: uploads go to a loopback port nothing listens on
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Port 0 lets the system pick a free port. The socket closes when the try block ends,
            // which leaves that port bound to nothing.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        // start only launches the MIDlet when none is running yet. A second call returns the same
        // canvas.
        game = GameDriver.start();
    }

    static void press(int keyCode) {
        GameDriver.press(keyCode);
    }

    /**
     * Cells are indexed row by row: row r, column c is r × COLUMNS + c.
     */
    static int cell(int row, int column) {
        return row * DiceGame.COLUMNS + column;
    }

    static int score() {
        // The score is recomputed before it is read, because tests write scoreDigits or call
        // addToScore directly.
        DiceGame.player.updateScoreValue();
        return DiceGame.player.score;
    }

    /**
     * storedTable fills these as a side effect, so tests can check the names after it returns.
     */
    static String[] storedNames = new String[5];
    static String storedPlayerName;

    // the table as the record store "Dice" holds it
    static int[] storedTable() throws IOException {
        // Each call opens the store afresh, so it sees only what the game last saved. The reads
        // below follow the record's layout: five score and name pairs, then the player name.
        SaveStore stored = new SaveStore("Dice");
        assertTrue(stored.load());
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = stored.in.readInt();
            storedNames[i] = stored.in.readUTF();
        }
        storedPlayerName = stored.in.readUTF();
        return scores;
    }

    /**
     * Each face goes through addRoll as a separate roll, so comboCount and rollHistory change
     * after every face.
     */
    static void rolls(int... faces) {
        for (int face : faces) {
            DiceGame.addRoll(face);
        }
    }

    @Test
    public void startShowsTheLogoThenLoadsArtAndScoresThenTheTitle() {
        // startTime is taken when the MIDlet is created, so this measures logo time plus loading
        // time.
        assertTrue("logo shown for two seconds", GameDriver.titleAfterMillis >= 2000);
        assertEquals(9, DiceGame.tiles.length);
        assertEquals(96, DiceGame.tiles[DiceGame.CUBES].getWidth());
        assertNotNull(DiceGame.fontImage);
        assertNotNull(DiceGame.linesImage);
        assertNotNull(DiceGame.surroundImage);
        assertNotNull(DiceGame.effectsImage);
        assertNotNull(DiceGame.kidImage);
        assertNotNull(DiceGame.titleImage);
        assertEquals(DiceGame.MAX_SCORES, DiceGame.highScores.length);
        assertNotNull(DiceGame.highScoreNames[DiceGame.MAX_SCORES - 1]);
    }

    @Test
    public void titleMenuMovesWithinItsItems() {
        GameDriver.toTitle();
        byte first = DiceGame.gameStarted ? DiceGame.RESUME : DiceGame.NEW_GAME;
        // The menu's lowest item is RESUME while a game is in progress, and NEW_GAME otherwise.
        assertEquals(first, DiceGame.menuMin);
        press(Canvas.KEY_NUM4);
        // Moving back from the first item is expected to leave the selection where it was.
        assertEquals(first, DiceGame.menuIndex);
        // Five presses are enough to reach EXIT from either first item, and the assertion expects
        // any extra press to stop there.
        for (int i = 0; i < 5; i++) {
            press(Canvas.KEY_NUM6);
        }
        assertEquals(DiceGame.EXIT, DiceGame.menuIndex);
        press(Canvas.KEY_NUM2);
        assertEquals(DiceGame.HELP, DiceGame.menuIndex);
    }

    @Test
    public void instructionsPageThroughThreeScreensBackToTheTitle() {
        GameDriver.toTitle();
        while (DiceGame.menuIndex != DiceGame.HELP) {
            press(Canvas.KEY_NUM6);
        }
        // Choosing HELP opens the instructions with menuIndex as the page number.
        GameDriver.fire();
        assertEquals(DiceGame.INSTRUCTIONS, DiceGame.screenState);
        for (int page = 0; page < 3; page++) {
            // Pages 0, 1 and 2 are checked before each fire. The third fire leaves the
            // instructions.
            assertEquals(page, DiceGame.menuIndex);
            GameDriver.fire();
        }
        assertEquals(DiceGame.MENU_DISPLAY, DiceGame.screenState);
    }

    @Test
    public void aNewGameAfterAGameOverStartsFromAnEmptyBoardHistoryAndScore() {
        GameDriver.playWithoutNewRows(1);
        int[] table = {900, 800, 700, 600, 500};
        System.arraycopy(table, 0, DiceGame.highScores, 0, 5);
        // A stale roll and a nonzero score are planted here so the new game has something to
        // clear.
        DiceGame.rollHistory[5] = 4;
        DiceGame.player.addToScore(0, 0, 1, 0, 0);
        // cubes in the top and the last row; the next row ends the game and leaves them
        DiceGame.boardCells[cell(0, 2)] = 4;
        DiceGame.boardCells[cell(DiceGame.rowCount - 1, 0)] = 3;
        // Setting the timer to rowDelay makes the next frame add a row.
        DiceGame.moveTimer = DiceGame.player.rowDelay;
        GameDriver.waitFor("the game over", () -> DiceGame.gameOver);
        GameDriver.waitFor("the title", () -> DiceGame.screenState == DiceGame.MENU_DISPLAY);
        // After the game over, the board keeps its cubes until a new game starts.
        assertEquals(4, DiceGame.boardCells[cell(0, 2)]);

        GameDriver.newGame(2);
        assertEquals(DiceGame.GAME_PLAY, DiceGame.screenState);
        assertEquals(2, DiceGame.menuIndex);
        int cells = DiceGame.rowCount * DiceGame.COLUMNS;
        // Only the rows in play are compared, since the array may be longer than rowCount ×
        // COLUMNS.
        assertArrayEquals(new int[cells], Arrays.copyOf(DiceGame.boardCells, cells));
        assertArrayEquals(new int[6], DiceGame.rollHistory);
        assertEquals(0, score());
        assertFalse(DiceGame.gameOver);
    }

    @Test
    public void playMovesPicksAFaceAndShootsTheMatchingCubeAway() {
        GameDriver.playWithoutNewRows(1);
        Player player = DiceGame.player;
        press(Canvas.KEY_NUM4);
        // direction 0 together with the new posX means the step has finished: a left step lands on
        // 32, and the step back right lands on 48.
        GameDriver.waitFor("a step left", () -> player.posX == 32 && player.direction == 0);
        press(Canvas.KEY_NUM6);
        GameDriver.waitFor("a step right", () -> player.posX == 48 && player.direction == 0);
        assertEquals(1, player.selectedFace);
        // The fire key changes the selected face here, from 1 to 2, instead of firing.
        press(Canvas.KEY_NUM5);
        assertEquals(2, player.selectedFace);

        int target = cell(DiceGame.rowCount - 2, 3);
        DiceGame.boardCells[target] = 2;
        // a long game's score: the ten points carry past the ten-thousands digit
        System.arraycopy(new int[] {9, 9, 9, 9, 0}, 0, player.scoreDigits, 0, 5);
        // KEY_NUM8 shoots the selected face. The target holds face 2 to match it.
        press(Canvas.KEY_NUM8);
        GameDriver.waitFor("the cube to go", () -> DiceGame.boardCells[target] == 0);
        // The shot face is recorded as the newest entry, the last of the six history slots.
        assertEquals(2, DiceGame.rollHistory[5]);
        // The test expects a six-digit result, so the carry must reach past the five digits set
        // above.
        assertEquals(100000, score());

        // the row timer runs out: a row of random faces drops in at the top
        DiceGame.moveTimer = player.rowDelay;
        // The board was cleared, so only a dropped row can make cell 0 nonzero.
        GameDriver.waitFor("a new row", () -> DiceGame.boardCells[0] != 0);
        for (int column = 0; column < DiceGame.COLUMNS; column++) {
            int face = DiceGame.boardCells[cell(0, column)];
            assertTrue("face " + face, face >= 1 && face <= 6);
        }
    }

    @Test
    public void aReadyComboClearsRowsFromTheBottom() {
        GameDriver.playWithoutNewRows(1);
        int bottom = DiceGame.rowCount - 1;
        for (int column = 0; column < DiceGame.COLUMNS; column++) {
            // The bottom row holds all 1s and the row above all 2s, so an over-wide clear would
            // show in the second row.
            DiceGame.boardCells[cell(bottom, column)] = 1;
            DiceGame.boardCells[cell(bottom - 1, column)] = 2;
        }
        DiceGame.player.addToScore(0, 0, 0, 9, 0);
        // Three 5s make the three-of-a-kind combo, one combo by the table in
        // combosScoreAsTheInstructionsPageSays.
        rolls(5, 5, 5);
        assertEquals(1, DiceGame.comboCount);
        // KEY_NUM9 spends the ready combo.
        press(Canvas.KEY_NUM9);
        // Both conditions are awaited so that no assertion reads the board while cubes are still
        // dropping.
        GameDriver.waitFor("the row to clear", () -> DiceGame.pendingDrops == 0 && DiceGame.boardCells[cell(bottom, 0)] == 0);
        for (int column = 0; column < DiceGame.COLUMNS; column++) {
            assertEquals(0, DiceGame.boardCells[cell(bottom, column)]);
            assertEquals(2, DiceGame.boardCells[cell(bottom - 1, column)]);
        }
        assertEquals(0, DiceGame.comboCount);
        // Spending a combo also empties the roll history.
        assertArrayEquals(new int[6], DiceGame.rollHistory);
        assertEquals(150, score());
    }

    @Test
    public void pauseGoesToTheTitleAndUnpauseResumesTheSameGame() {
        GameDriver.playWithoutNewRows(1);
        DiceGame.boardCells[cell(4, 4)] = 6;
        // KEY_STAR pauses to the title with RESUME selected.
        press(Canvas.KEY_STAR);
        assertEquals(DiceGame.MENU_DISPLAY, DiceGame.screenState);
        assertEquals(DiceGame.RESUME, DiceGame.menuIndex);
        GameDriver.fire();
        assertEquals(DiceGame.GAME_PLAY, DiceGame.screenState);

        // the phone hides the game: the loop stops and the title waits with UNPAUSE
        DiceGame.display.setCurrent(new Form("call"));
        // This also waits out the last frame, so showing the game again cannot start a second loop
        // beside the old one.
        GameDriver.waitForLoopToStop();
        assertEquals(DiceGame.MENU_DISPLAY, DiceGame.screenState);
        DiceGame.display.setCurrent(game);
        GameDriver.waitFor("the loop to run", () -> DiceGame.running);
        // hidden and shown again within one frame: the old loop ends and one loop runs on
        game.hideNotify();
        game.showNotify();
        GameDriver.pause(200);
        // Counts the live threads with DiceGame.run on their stack. Exactly one shows the quick
        // hide and show did not leave two loops running.
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals("DiceGame")
                        && frame.getMethodName().equals("run")))
                .count());
        assertEquals(DiceGame.RESUME, DiceGame.menuIndex);
        GameDriver.fire();
        assertEquals(DiceGame.GAME_PLAY, DiceGame.screenState);
        // The cube placed before pausing is still there, so resuming kept the same board.
        assertEquals(6, DiceGame.boardCells[cell(4, 4)]);
    }

    @Test
    public void aNewHighScoreTakesItsRankAndIsStoredUnderTheEnteredNameWhenNoServerAnswers() throws Exception {
        // This ends with 300 points against the table 500, 400, 300, 200, 100, with the name form
        // up and the loop stopped.
        GameDriver.playToAHighScore();
        // the stopped loop has saved the new table
        int[] ranked = {500, 400, 300, 300, 200};
        assertArrayEquals(ranked, storedTable());
        GameDriver.enterName("Tester77");

        // ties rank above the older score, and the last entry drops off
        assertArrayEquals(ranked, DiceGame.highScores);
        // The new score went into index 2, ahead of the older 300.
        assertEquals(2, DiceGame.newScoreSlot);
        assertArrayEquals(DiceGame.highScores, storedTable());
        // The table keeps the first six characters of the entered name, while the player name
        // keeps all eight.
        assertArrayEquals(new String[] {"aa", "bb", "Tester", "cc", "dd"}, storedNames);
        assertEquals("Tester77", storedPlayerName);
    }

    @Test
    public void cheatCodeOnTheTitleTogglesCheatMode() {
        GameDriver.toTitle();
        // The cheat sequence toggles the flag, so the test compares against the state before
        // rather than a fixed value.
        boolean before = DiceGame.cheatEnabled;
        // This sequence differs from the code only in its fifth key.
        int[] wrong = {Canvas.KEY_STAR, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_POUND};
        for (int key : wrong) {
            press(key);
        }
        assertEquals(before, DiceGame.cheatEnabled);
        int[] code = {Canvas.KEY_STAR, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_POUND};
        for (int key : code) {
            press(key);
        }
        assertEquals(!before, DiceGame.cheatEnabled);
    }

    @Test
    public void combosScoreAsTheInstructionsPageSays() {
        GameDriver.toTitle();
        // Expected combo counts: 1 to 6 in order gives 5, six of a kind 4, three pairs 3, five of
        // a kind 3, 2 to 6 in order 3, four of a kind 2, three of a kind 1. The last case has the
        // same six faces as the first but out of order, and it scores 0.
        Object[][] cases = {
            {new int[] {1, 2, 3, 4, 5, 6}, 5},
            {new int[] {3, 3, 3, 3, 3, 3}, 4},
            {new int[] {6, 6, 1, 1, 2, 2}, 3},
            {new int[] {1, 5, 5, 5, 5, 5}, 3},
            {new int[] {6, 2, 3, 4, 5, 6}, 3},
            {new int[] {1, 2, 4, 4, 4, 4}, 2},
            {new int[] {6, 2, 3, 1, 1, 1}, 1},
            {new int[] {1, 2, 3, 6, 5, 4}, 0},
        };
        for (Object[] c : cases) {
            // Each case gives six faces, as many as rollHistory holds.
            rolls((int[]) c[0]);
            assertEquals(Arrays.toString((int[]) c[0]), c[1], DiceGame.comboCount);
        }
    }

    @Test
    public void rowsShiftDownSpeedUpEverySixteenClearsAndEndTheGameAtTheLastRow() {
        GameDriver.toTitle();
        Player player = DiceGame.player;
        // The game is reset directly, without the menu, so advanceRows and tickCountdown are
        // driven by hand.
        player.reset(3);
        DiceGame.gameOver = false;
        Arrays.fill(DiceGame.boardCells, 0);
        DiceGame.boardCells[cell(0, 1)] = 5;
        // One advance moves every row down one: the cube at row 0 lands on row 1.
        DiceGame.advanceRows();
        assertEquals(5, DiceGame.boardCells[cell(1, 1)]);
        assertFalse(DiceGame.gameOver);

        for (int i = 0; i < 16; i++) {
            player.tickCountdown();
        }
        // After sixteen clears the delay is 125. Ten more groups of sixteen bring it to 25, which
        // is 10 less per group.
        assertEquals(125, player.rowDelay);
        for (int i = 0; i < 16 * 10; i++) {
            player.tickCountdown();
        }
        assertEquals(25, player.rowDelay);

        DiceGame.boardCells[cell(DiceGame.rowCount - 1, 5)] = 2;
        // A cube already in the last row ends the game instead of moving. It stays in place and
        // ticks starts at GAME_OVER_TICKS.
        DiceGame.advanceRows();
        assertTrue(DiceGame.gameOver);
        assertEquals(DiceGame.GAME_OVER_TICKS, player.ticks);
        assertEquals(2, DiceGame.boardCells[cell(DiceGame.rowCount - 1, 5)]);
    }

    @Test
    public void aScoreBelowTheTableLeavesItAndGoesToTheTitle() {
        GameDriver.toTitle();
        int[] table = {900, 800, 700, 600, 500};
        System.arraycopy(table, 0, DiceGame.highScores, 0, 5);
        DiceGame.player.score = 499;
        // 499 is below the lowest entry of 500, so the table is unchanged, newScoreSlot becomes 10
        // and the game returns to the title.
        game.checkHighScore();
        assertArrayEquals(table, DiceGame.highScores);
        assertEquals(10, DiceGame.newScoreSlot);
        assertEquals(DiceGame.MENU_DISPLAY, DiceGame.screenState);
    }

    @Test
    public void saveStoreRoundTripsAndOverwritesItsRecord() throws Exception {
        // A store that was never saved reports false from load.
        assertFalse(new SaveStore("Missing").load());
        // The second round writes under the same name and must read back the new values, not the
        // first ones.
        for (int value = 1; value <= 2; value++) {
            SaveStore store = new SaveStore("RoundTrip");
            store.out.writeInt(value);
            store.out.writeUTF("name" + value);
            store.save();
            SaveStore loaded = new SaveStore("RoundTrip");
            assertTrue(loaded.load());
            assertEquals(value, loaded.in.readInt());
            assertEquals("name" + value, loaded.in.readUTF());
        }
    }
}
