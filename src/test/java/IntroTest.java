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
      assertEquals(MenuScreen.STATE_MAIN, screen.messageBox.nextState);
      assertTrue(screen.playfield.demoMode);
      assertTrue(screen.playfield.running);
      assertEquals(10, HugoBDF.getLoader().current);

      // the host pauses and resumes the MIDlet: the same game goes on in its one loop
      HugoBDF midlet = HugoBDF.instance;
      final Thread loop = midlet.thread;
      MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
      host.pauseApp();
      host.startApp();
      assertSame(screen, midlet.gameScreen);
      assertSame(loop, midlet.thread);

   }
}
