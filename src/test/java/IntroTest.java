/*
 * Checks the intro's end and the MIDlet's life cycle through MicroEmulator's MIDletAccess: the
 * main menu runs over the demo with music, a late intro paint leaves the rendering flag clear,
 * pause and resume keep the same screen and loop thread, and destroy ends the loop with no
 * uncaught throwable and the playfield released.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class IntroTest {

   @Test
   public void introEndsInTheMainMenuOverTheDemoWithMusic() throws Exception {
      GameScreen screen = Game.start();
      assertTrue(screen.introFinished);
      assertEquals(2, screen.splashIndex);
      assertEquals(MenuScreen.STATE_MAIN, screen.menuScreen.nextState);
      assertTrue(screen.playfield.demoMode);
      assertTrue(screen.playfield.running);
      assertEquals(10, HugoBDF.getSoundPlayer().current);

      // a paint queued before the intro's end that runs after it, with the splashes released
      screen.state = GameScreen.screenStateIntro;
      screen.introFrame = 0;
      screen.paint(javax.microedition.lcdui.Image.createImage(96, 65).getGraphics());
      assertFalse(GameScreen.rendering);
      screen.state = GameScreen.screenStateMenu;

      // the host pauses and resumes the MIDlet: the same game goes on in its one loop
      HugoBDF midlet = HugoBDF.instance;
      final Thread loop = midlet.thread;
      MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
      host.pauseApp();
      host.startApp();
      assertSame(screen, midlet.gameScreen);
      assertSame(loop, midlet.thread);

      // the host destroys it: the loop ends, the game is shut down and nothing throws
      final Throwable[] thrown = new Throwable[1];
      // Keeps any throwable the loop thread dies with, for the check after it ends.
      loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         public void uncaughtException(Thread t, Throwable e) { thrown[0] = e; }
      });
      host.destroyApp(true);
      // The 1 ms delay and the interrupt get the loop out of any sleep quickly.
      GameScreen.setFrameDelay(1);
      loop.interrupt();
      Game.waitFor(new Game.Condition() { public boolean holds() { return !loop.isAlive(); } });
      assertNull(thrown[0]);
      assertNull(screen.playfield);
   }
}
