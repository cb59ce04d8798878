import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Quitting ends the MIDlet for good, so it runs in a JVM of its own (surefire forks per class).
public class QuitTest {

    @Test
    public void quitEndsTheMidletAndStopsTheLoop() {
        GameDriver.start();
        // The menu may stand anywhere when this starts, so press 6 until EXIT is selected.
        while (DiceGame.menuIndex != DiceGame.EXIT) {
            GameDriver.press(Canvas.KEY_NUM6);
        }
        GameDriver.fire();
        GameDriver.waitFor("the MIDlet to go", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Startup));
        // Leaving the MIDlet must also clear the loop's running flag.
        assertFalse(DiceGame.running);
    }
}
