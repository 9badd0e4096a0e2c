/*
 * Plays level one and works the pause menu opened by Game.pause: while paused neither the clock
 * nor the hero moves, Continue resumes, Exit returns to the demo under the main menu, and key
 * sequences typed while paused act as codes without leaving pause.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pause menu and the codes typed while paused. */
public class PauseTest {
   private GameScreen screen;
   private Level level;

   @Before
   public void startGame() throws Exception {
      screen = Game.start();
      level = Game.play();
   }

   @After
   public void backToMenu() throws Exception {
      Game.toMenu();
   }

   @Test
   public void theRightSoftKeyFreezesTheLevelContinueResumesAndExitReturnsToTheMenu() throws Exception {
      Game.step();
      Game.pause();
      assertTrue(GameScreen.paused);
      long time = level.timeLeft;
      int[] at = level.player.getPosition().clone();
      // LEFT held for 300 ms and 20 steps must move neither the clock nor the hero.
      screen.keyPressed(Game.LEFT);
      Thread.sleep(300);
      Game.steps(20);
      screen.keyReleased(Game.LEFT);
      assertEquals(time, level.timeLeft);
      assertArrayEquals(at, level.player.getPosition());

      // up at the top of the menu stays on Continue
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return !GameScreen.paused; } }, 100));
      Game.step();
      // Resumed, 300 ms of real time must lower timeLeft.
      Thread.sleep(300);
      Game.step();
      assertTrue(level.timeLeft < time);

      Game.pause();
      // DOWN moves from Continue to Exit.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu && screen.menuScreen.currentState == MenuScreen.STATE_MAIN; } }, 300));
      assertFalse(GameScreen.paused);
      assertTrue(screen.playfield.demoMode);
   }

   @Test
   public void codesTypedWhilePausedGiveALifeTheClockAtNinetyNineAndAThousandPoints() throws Exception {
      Game.pause();
      int lives = GameScreen.lives;
      int score = GameScreen.score;
      // UP DOWN DOWN UP RIGHT gives a life; UP DOWN RIGHT RIGHT LEFT sets the clock to 99000, 99
      // units of 1000.
      Game.type(new int[]{Game.UP, Game.DOWN, Game.DOWN, Game.UP, Game.RIGHT});
      assertEquals(lives + 1, GameScreen.lives);
      Game.type(new int[]{Game.UP, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.LEFT});
      assertEquals(99000, level.timeLeft);
      // a mistyped code does nothing, and the right one after it still counts
      Game.type(new int[]{Game.RIGHT, Game.LEFT, Game.LEFT, Game.LEFT, Game.DOWN});
      assertEquals(score, GameScreen.score);
      // RIGHT LEFT RIGHT LEFT DOWN adds 1000, and the life given earlier is kept.
      Game.type(new int[]{Game.RIGHT, Game.LEFT, Game.RIGHT, Game.LEFT, Game.DOWN});
      assertEquals(score + 1000, GameScreen.score);
      assertEquals(lives + 1, GameScreen.lives);
      assertTrue(GameScreen.paused);
   }
}
