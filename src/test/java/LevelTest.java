/*
 * Starts a game and types the next-level code on the pause menu to move through all twenty levels,
 * checking for each that the player, enemies, spawners, pickups, bars and placements are loaded
 * and that the time limit lies between 1 and 99. On the last level the same code ends the game
 * with the game complete message instead.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The level file: the next-level code, typed while paused, walks through all 20 levels. */
public class LevelTest {

   @After
   public void backToMenu() throws Exception {
      Game.toMenu();
   }

   /**
    * A zero entry counts as an unfilled placement.
    */
   private static void assertFilled(int[] placements) {
      for (int i = 0; i < placements.length; i++) {
         assertTrue(placements[i] != 0);
      }
   }

   @Test
   public void theNextLevelCodeLoadsEachOfTheTwentyLevelsWithEveryPlacementFilledThenEndsTheGame() throws Exception {
      final GameScreen screen = Game.start();
      final Level level = Game.play();
      for (int n = 0; n < 20; n++) {
         assertEquals(n, level.levelIndex);
         assertFalse(GameScreen.paused);
         assertNotNull(level.player);
         assertTrue(level.enemies.length > 0);
         assertTrue(level.spawnerPositions.length > 0);
         assertFalse(java.util.Arrays.asList(level.enemies).contains(null));
         assertFalse(java.util.Arrays.asList(level.pickups).contains(null));
         assertFalse(java.util.Arrays.asList(level.platformBars).contains(null));
         assertFilled(level.barPlacements);
         assertFilled(level.ladderPlacements);
         assertFilled(level.ornamentPlacements);
         assertTrue(level.timeLimit > 0 && level.timeLimit < 100);
         Game.pause();
         Game.type(new int[]{Game.RIGHT, Game.LEFT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT});
         final int next = n + 1;
         // Either the next level has loaded and its intro ended, or, after the last, the menu has
         // opened; up to 500 steps are allowed.
         assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu || level.levelIndex == next && !level.introActive; } }, 500));
      }
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu && screen.menuScreen.nextState == MenuScreen.STATE_MESSAGE; } }, 300));
      assertEquals(Strings.get("MessageGameComplete1"), screen.menuScreen.messageTitle);
   }
}
