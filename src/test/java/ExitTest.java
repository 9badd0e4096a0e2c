/*
 * Drives the game from the open main menu: the soft key only sets exitRequested while the loop is
 * parked, then run lets the real loop finish the fade and end its thread, and the test checks the
 * final fade level and that the screens were dropped.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key in the main menu fades to white and ends the MIDlet. */
public class ExitTest {

   @Test
   public void theRightSoftKeyInTheMainMenuFadesToWhiteAndEndsTheMidlet() throws Exception {
      final GameScreen screen = Game.start();
      Game.toMenu();
      final MenuScreen menu = screen.menuScreen;
      // With the loop parked, press runs two logic steps on the test thread.
      Game.press(Game.SOFT_RIGHT);
      assertTrue(menu.exitRequested);
      final HugoBDF midlet = HugoBDF.instance;
      // Kept in a local so the wait tests this very thread even after the MIDlet clears its
      // fields.
      final Thread loop = midlet.thread;
      // The loop thread can only end by running itself, which step() on the test thread cannot do.
      Game.run();
      Game.waitFor(new Game.Condition() { public boolean holds() { return !loop.isAlive(); } });
      assertEquals(256, menu.fadeLevel);
      assertNull(midlet.gameScreen);
      assertNull(screen.playfield);
   }
}
