/*
 * Plays the game frame by frame through the Game helper and checks the rules of play by reading
 * and setting fields of GameScreen, Level, Actor and Pickup directly. Each test begins at the main
 * menu over the demo, from startGame, and ends with backToMenu. play starts a game and keeps its
 * level and hero, which the helpers current, take and clearLevel then use. Statics such as
 * GameScreen.score, GameScreen.lives, Level.freezeActive and Level.diamondTaken are written
 * straight to set a case up, and sounds are checked by the index the sound player holds in
 * current.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The demo, a new game, the hero, the pickups, the enemies, time, lives, levels. */
public class GameplayTest {
   private GameScreen screen;
   /**
    * level and hero are filled by play, or read from screen.playfield by a test, so current, take
    * and clearLevel must only run after one of them.
    */
   private Level level;
   private Actor hero;

   @Before
   public void startGame() throws Exception {
      screen = Game.start();
   }

   @After
   public void backToMenu() throws Exception {
      Game.toMenu();
   }

   private void play() throws Exception {
      level = Game.play();
      hero = level.player;
   }

   private Actor firstActiveEnemy() {
      for (int i = 0; i < level.enemies.length; i++) {
         if (level.enemies[i].active) {
            return level.enemies[i];
         }
      }
      return null;
   }

   @Test
   public void demoEnemiesWalkAndTheCameraMovesToTheNextEveryHundredFrames() throws Exception {
      level = screen.playfield;
      assertTrue(level.demoMode);
      assertNull(level.player);
      // The start is cloned, so the comparison after the steps uses the x from before them
      // whatever getPosition returns.
      int[] start = level.enemies[0].getPosition().clone();
      int target = level.demoTarget;
      // 101 steps pass one 100-frame mark, so demoTarget moves on by exactly one; the modulo
      // covers the wrap, e.g. target 3 of 4 enemies expects 0.
      Game.steps(101);
      assertFalse(start[0] == level.enemies[0].getPosition()[0]);
      assertEquals((target + 1) % level.enemies.length, level.demoTarget);
   }

   @Test
   public void playStartsLevelOneWithThreeLivesAndTheCameraGlidesToTheHero() throws Exception {
      // A leftover score, which starting a new game must reset to 0.
      GameScreen.score = 77;
      Game.press(Game.FIRE);
      // FIRE on the main menu starts a game; up to 100 steps are allowed for the screen to switch
      // to play.
      Game.stepUntil(new Game.Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStatePlay; } }, 100);
      level = screen.playfield;
      assertEquals(0, level.levelIndex);
      assertEquals(3, GameScreen.lives);
      assertEquals(0, GameScreen.score);
      assertTrue(level.introActive);
      // The intro, the camera's glide, must end within 300 steps; one more step is taken before
      // the digits are read.
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return !level.introActive; } }, 300));
      Game.step();
      assertArrayEquals(new byte[]{0, 0, 0, 0, 0}, level.scoreDigits);
      // Five score digits, all zero, and two time digits showing 99 on level one.
      assertArrayEquals(new byte[]{9, 9}, level.timeDigits);
   }

   @Test
   public void heroWalksFallsClimbsWhipsAndStaysInTheWorld() throws Exception {
      play();
      // level 1: the hero starts on the top floor (y 24) and walks left off its bar
      final int startX = Game.x(hero);
      // Walking left off the top bar drops the hero to the next floor, 30 px lower at y 54; up to
      // 300 steps are allowed.
      Game.hold(Game.LEFT, new Game.Condition() { public boolean holds() { return Game.y(hero) == 54; } }, 300);
      assertEquals(54, Game.y(hero));
      assertTrue(Game.x(hero) < startX);
      // facing is 1 after moving left and 2 after moving right.
      assertEquals(1, hero.facing);
      int x = Game.x(hero);
      screen.keyPressed(Game.RIGHT);
      Game.steps(5);
      screen.keyReleased(Game.RIGHT);
      assertTrue(Game.x(hero) > x);
      assertEquals(2, hero.facing);

      // a full ladder from the top floor down to the next
      int ladder = 0;
      // Skips placements with the 0x1000000 bit set and takes the first without it; the loop has
      // no bound, so level one must hold such a ladder.
      while ((level.ladderPlacements[ladder] & 0x1000000) != 0) {
         ladder++;
      }
      // Bits 12 to 23 of a placement hold the ladder's top y and the low 12 bits its x; the hero
      // goes 3 px right of that x, the same offset its start position gets.
      final int top = (level.ladderPlacements[ladder] >> 12) & 4095;
      Game.place(hero, (level.ladderPlacements[ladder] & 4095) + 3, top);
      // Holding DOWN climbs to the floor 30 px below the top, e.g. top 24 gives 54, as walked
      // above; requiring the state to have left STATE_CLIMB keeps the wait from ending while the
      // hero is still on the rungs.
      Game.hold(Game.DOWN, new Game.Condition() { public boolean holds() { return hero.getState() != Actor.STATE_CLIMB && Game.y(hero) == top + 30; } }, 100);
      assertEquals(top + 30, Game.y(hero));
      Game.hold(Game.UP, new Game.Condition() { public boolean holds() { return hero.getState() != Actor.STATE_CLIMB && Game.y(hero) == top; } }, 100);
      assertEquals(top, Game.y(hero));

      // press puts the hero into STATE_WHIP at once, and the whip lasts Actor.whipFrames steps.
      Game.press(Game.FIRE);
      assertEquals(Actor.STATE_WHIP, hero.getState());
      Game.steps(Actor.whipFrames);
      assertFalse(hero.getState() == Actor.STATE_WHIP);

      Game.place(hero, 6, 204);
      screen.keyPressed(Game.LEFT);
      Game.steps(20);
      screen.keyReleased(Game.LEFT);
      // Walking left from x 6 for 20 steps stops the hero at the left edge, its x clamped to
      // halfSize[0].
      assertEquals(hero.halfSize[0], Game.x(hero));
   }

   /**
    * The pickup in state 2 is the one due next; the first match in array order is returned, or
    * null once none is left.
    */
   private Pickup current() {
      for (int i = 0; i < level.pickups.length; i++) {
         if (level.pickups[i].state == 2) {
            return level.pickups[i];
         }
      }
      return null;
   }

   /** The hero steps onto the pickup. */
   private void take(Pickup pickup) throws Exception {
      hero.setPosition(pickup.position[0], pickup.position[1]);
      // The one step after the move is what collects the pickup; callers read state and score
      // after it.
      Game.step();
   }

   @Test
   public void orderedPickupsGiveTwentyForTheCurrentAndTenForAnyOther() throws Exception {
      play();
      Level.diamondTaken = true;
      Pickup first = current();
      // At the start the current pickup is the one with order 0.
      assertEquals(0, first.order);
      Pickup other = null;
      for (int i = 0; i < level.pickups.length; i++) {
         // The pickup with order 2, taken out of turn; if several had it, the last wins.
         if (level.pickups[i].order == 2) {
            other = level.pickups[i];
         }
      }
      // Out of turn: 10 points, the pickup is gone (state 0) and the current one is unchanged.
      take(other);
      assertEquals(10, GameScreen.score);
      assertEquals(0, other.state);
      assertSame(first, current());
      // In turn: 20 more, 10 + 20 = 30, sound 5, and the pickup with order 1 becomes current.
      take(first);
      assertEquals(30, GameScreen.score);
      assertEquals(5, HugoBDF.getSoundPlayer().current);
      assertEquals(1, current().order);
      // Taking the rest in order ends with sound 8 and no pickups left.
      while (current() != null) {
         take(current());
      }
      assertEquals(8, HugoBDF.getSoundPlayer().current);
      assertFalse(level.hasPickupsLeft());
   }

   @Test
   public void whipStunsThenKnocksAwayAndATouchRemovesTheEnemyWhichDropsAndComesBack() throws Exception {
      play();
      Level.freezeActive = true;
      final Actor enemy = level.enemies[0];
      // the hero stands 14 px from the enemy, facing it: inside the whip's reach, not touching
      int side = level.platformYAt(enemy.getPosition()[0] - (14 << 8), enemy.getPosition()[1]) >= 0 ? -1 : 1;
      Game.place(hero, Game.x(enemy) + 14 * side, Game.y(enemy));
      hero.facing = side < 0 ? 2 : 1;
      // The first whip stuns with sound 6; the second knocks the enemy away without harming the
      // hero.
      Game.press(Game.FIRE);
      Game.steps(Actor.whipFrames);
      assertEquals(Actor.STATE_STUNNED, enemy.getState());
      assertEquals(6, HugoBDF.getSoundPlayer().current);
      Game.press(Game.FIRE);
      Game.steps(Actor.whipFrames);
      assertEquals(Actor.STATE_KNOCKED, enemy.getState());
      assertFalse(hero.getState() == Actor.STATE_DEAD);

      // Touching the knocked enemy removes it, plays sound 7 and lays dropItems[0] down in state
      // 1.
      hero.setPosition(enemy.getPosition()[0], enemy.getPosition()[1]);
      Game.step();
      assertFalse(enemy.active);
      assertEquals(7, HugoBDF.getSoundPlayer().current);
      Pickup drop = level.dropItems[0];
      assertEquals(1, drop.state);
      // The hero is moved away before waiting up to 200 steps for the enemy to come back walking.
      Game.place(hero, 6, 204);
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return enemy.active; } }, 200));
      assertEquals(Actor.STATE_WALK, enemy.getState());

      // A drop left lying for Pickup.lyingTime steps goes back to state 0.
      Game.steps(Pickup.lyingTime);
      assertEquals(0, drop.state);
   }

   @Test
   public void takenDropsTakeEffect() throws Exception {
      play();
      int[] at = hero.getPosition();
      int score = GameScreen.score;
      int lives = GameScreen.lives;
      // Each type is spawned on the hero and must be taken within 30 steps; together they must
      // give exactly 1000 points, one life, freeze, the diamond and stunned enemies.
      int[] types = {7, 6, 1, 8, 9};
      for (int i = 0; i < types.length; i++) {
         Pickup drop = level.dropItems[0];
         // The same drop object is reset, placed, typed and spawned again for each type.
         drop.reset();
         drop.setPosition(at);
         drop.type = types[i];
         drop.spawn();
         Game.steps(30);
         assertEquals(0, drop.state);
      }
      assertEquals(score + 1000, GameScreen.score);
      assertEquals(lives + 1, GameScreen.lives);
      assertTrue(Level.freezeActive);
      assertTrue(Level.diamondTaken);
      for (int i = 0; i < level.enemies.length; i++) {
         assertEquals(Actor.STATE_STUNNED, level.enemies[i].getState());
      }
   }

   @Test
   public void theClockCountsDownAndAtZeroWithdrawsThePickupsAndHurriesTheEnemies() throws Exception {
      play();
      // The clock runs on real time, not steps: the two readings are taken on steps 400 ms apart.
      Game.step();
      long before = level.timeLeft;
      Thread.sleep(400);
      Game.step();
      // one unit, 1000, lasts 2 s
      long spent = before - level.timeLeft;
      // With 1000 lasting 2 s, 400 ms takes about 200; the range leaves slack for timing.
      assertTrue(spent >= 190 && spent < 320);
      // With 1 left and 10 ms gone the clock stops at 0 rather than below; that step plays sound
      // 9, withdraws the pickups and marks every enemy timeUp.
      level.timeLeft = 1;
      Thread.sleep(10);
      Game.step();
      assertEquals(0, level.timeLeft);
      assertEquals(9, HugoBDF.getSoundPlayer().current);
      assertFalse(level.hasPickupsLeft());
      for (int i = 0; i < level.enemies.length; i++) {
         assertTrue(level.enemies[i].timeUp);
      }
   }

   @Test
   public void anEnemyKillsTheHeroALifeGoesAndTheLevelRestartsUntilNoLifeIsLeft() throws Exception {
      play();
      Level.freezeActive = true;
      Actor enemy = level.enemies[0];
      int[] start = enemy.getPosition().clone();
      // An enemy on the hero kills it in one step, with sound 0.
      Game.place(enemy, Game.x(hero), Game.y(hero));
      Game.step();
      assertEquals(Actor.STATE_DEAD, hero.getState());
      assertEquals(0, HugoBDF.getSoundPlayer().current);
      // The death lasts 50 steps: after 49 the life is still counted, the 50th takes it and
      // restarts the level, the hero at playerStart plus 3 and the enemy back where it began.
      Game.steps(49);
      assertEquals(3, GameScreen.lives);
      Game.step();
      assertEquals(2, GameScreen.lives);
      assertEquals(Actor.STATE_STAND, hero.getState());
      assertEquals(level.playerStart[0] + 3, Game.x(hero));
      assertArrayEquals(start, enemy.getPosition());

      // With no life left the next death ends the game within 60 steps, opening the menu on the
      // game over message.
      GameScreen.lives = 0;
      Level.freezeActive = true;
      Game.place(enemy, Game.x(hero), Game.y(hero));
      Game.steps(60);
      assertEquals(GameScreen.screenStateMenu, screen.getState());
      assertEquals(MenuScreen.STATE_MESSAGE, screen.menuScreen.nextState);
      assertEquals(Strings.get("MessageGameOver"), screen.menuScreen.messageTitle);
   }

   /** Takes every pickup, then knocks out and removes every enemy. */
   private void clearLevel() throws Exception {
      Level.diamondTaken = true;
      while (current() != null) {
         take(current());
      }
      for (int i = 0; i < level.enemies.length; i++) {
         // Each enemy is knocked and stopped so it stays under the hero for the one step that
         // removes it.
         level.enemies[i].setState(Actor.STATE_KNOCKED);
         level.enemies[i].setSpeedX(0);
         hero.setPosition(level.enemies[i].getPosition()[0], level.enemies[i].getPosition()[1]);
         Game.step();
      }
   }

   @Test
   public void aClearedLevelFreesKikuPaysTheTimeAndLoadsTheNextUntilTheGameIsComplete() throws Exception {
      play();
      clearLevel();
      int score = GameScreen.score;
      // After clearing, the exit is reached, kikuState goes 1 then 2, and level index 1 loads with
      // the time paid into the score.
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return level.exitReached; } }, Pickup.lyingTime + 10));
      assertEquals(1, level.kikuState);
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return level.kikuState == 2; } }, 300));
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return level.levelIndex == 1; } }, 300));
      assertTrue(GameScreen.score > score);
      assertFalse(level.exitReached);
      assertEquals(0, level.kikuState);

      // Index 19 is the last of the twenty levels, so clearing it ends the game with the
      // GameComplete1 message.
      level.levelIndex = 19;
      // hero is read again from level.player after the load, so take and clearLevel move the
      // player the level now holds.
      hero = level.player;
      Game.steps(1);
      clearLevel();
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu; } }, 1000));
      assertEquals(Strings.get("MessageGameComplete1"), screen.menuScreen.messageTitle);
   }
}
