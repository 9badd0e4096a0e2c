import static org.junit.Assert.*;

import org.junit.Test;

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
   }
}
