/*
 * Picks the last menu option, index 5, by stepping with -3 and selecting with -5. It then checks
 * that the loop's running flag is already false and that the MIDlet context is gone within five
 * seconds.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        final GameScreen screen = Game.start();
        Game.toMenu();
        while (Game.num("optionIndex") != 5) {
            screen.keyPressed(-3);
        }
        screen.keyPressed(-5);
        assertFalse((Boolean)Game.get(screen, "running"));
        Game.waitFor("notifyDestroyed", 5000, new Game.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
            }
        });
    }
}
