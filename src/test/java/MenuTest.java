/*
 * Drives the main menu by key presses and reads MenuScreen's fields for the highlight, the open
 * sub-screen, scrolling and the hidden panel. startGame goes on to the menu; backToMenu also turns
 * sound on again, as GameScreen.soundEnabled is static and the options test switches it off. pick
 * is the common path: move the highlight one press at a time, press the key, wait for the panel to
 * open.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu, the high score table, the instructions, the options and sound. */
public class MenuTest {
   private GameScreen screen;
   private MenuScreen menu;

   @Before
   public void startGame() throws Exception {
      screen = Game.start();
      Game.toMenu();
      menu = screen.menuScreen;
   }

   @After
   public void backToMenu() throws Exception {
      Game.toMenu();
      GameScreen.soundEnabled = true;
   }

   /** Moves the highlight to the item and picks it with the key, then waits until the panel is open. */
   private void pick(int item, int key) throws Exception {
      // Each press moves the highlight by one and it stops at 0 and 4, so item must lie in 0..4 or
      // a loop never ends.
      while (menu.selectedItem < item) {
         Game.press(Game.DOWN);
      }
      while (menu.selectedItem > item) {
         Game.press(Game.UP);
      }
      Game.press(key);
      Game.stepUntil(Game.panelOpen, 200);
   }

   @Test
   public void upAndDownMoveThePulsingHighlightFireOrTheLeftSoftKeyPicksAndIdleHidesThePanel() throws Exception {
      while (menu.selectedItem > 0) {
         Game.press(Game.UP);
      }
      // UP on item 0 stays at 0; then five DOWNs give 1, 2, 3, 4, 4, held on the last item.
      Game.press(Game.UP);
      assertEquals(0, menu.selectedItem);
      for (int i = 1; i < 6; i++) {
         Game.press(Game.DOWN);
         assertEquals(Math.min(i, 4), menu.selectedItem);
      }
      // The highlight colour changes on every step.
      int color = HugoBDF.pulseColor;
      Game.step();
      assertTrue(color != HugoBDF.pulseColor);

      pick(2, Game.FIRE);
      assertEquals(MenuScreen.STATE_INSTRUCTIONS, menu.currentState);
      // Leaving the instructions keeps the highlight on item 2.
      Game.press(Game.FIRE);
      Game.stepUntil(Game.panelOpen, 200);
      assertEquals(MenuScreen.STATE_MAIN, menu.currentState);
      assertEquals(2, menu.selectedItem);
      pick(1, Game.SOFT_LEFT);
      assertEquals(MenuScreen.STATE_HIGHSCORE, menu.currentState);
      // SOFT_RIGHT leaves the high score table as FIRE leaves the instructions.
      Game.press(Game.SOFT_RIGHT);
      Game.stepUntil(Game.panelOpen, 200);
      assertEquals(MenuScreen.STATE_MAIN, menu.currentState);

      // the panel slides away after 200 steps without a key
      assertTrue(Game.stepUntil(new Game.Condition() { public boolean holds() { return menu.menuHidden; } }, 300));
      assertEquals(201, HugoBDF.keyPressCount);
      // After 20 more steps the slide has ended at slideOffset 0.
      Game.steps(20);
      assertEquals(0, menu.slideOffset);
      // The DOWN that brings the panel back does not move the highlight: it stays on item 1, left
      // there by the high score pick.
      Game.press(Game.DOWN);
      assertFalse(menu.menuHidden);
      assertTrue(Game.stepUntil(Game.panelOpen, 100));
      assertEquals(1, menu.selectedItem);
   }

   /**
    * Up at the top does nothing; down is held to the end, up back to the top, with the arrows
    * shown where more lies beyond. Returns the offset at the end.
    */
   private int scrollToTheEndAndBack() throws Exception {
      Game.press(Game.UP);
      assertEquals(0, menu.scrollOffset);
      assertFalse(menu.canScrollUp);
      assertTrue(menu.canScrollDown);
      // DOWN is held until canScrollDown clears; the offset then is the end returned.
      Game.hold(Game.DOWN, new Game.Condition() { public boolean holds() { return !menu.canScrollDown; } }, 300);
      int end = menu.scrollOffset;
      assertTrue(menu.canScrollUp);
      Game.hold(Game.UP, new Game.Condition() { public boolean holds() { return !menu.canScrollUp; } }, 300);
      assertEquals(0, menu.scrollOffset);
      return end;
   }

   @Test
   public void theHighscoreTableShowsTheDefaultsAndScrollsWithArrows() throws Exception {
      pick(1, Game.FIRE);
      assertEquals(MenuScreen.STATE_HIGHSCORE, menu.currentState);
      assertEquals("ACE", screen.highscoreNames[0]);
      assertEquals(10000, screen.highscoreScores[0]);
      assertEquals("MUMMY", screen.highscoreNames[9]);
      assertEquals(1000, screen.highscoreScores[9]);
      // The end offset is the table's full height, highscoreCount rows of ROW_HEIGHT, less 40.
      assertEquals(GameScreen.highscoreCount * MenuScreen.ROW_HEIGHT - 40, scrollToTheEndAndBack());

      // the rows do not depend on how many lines the instructions text has
      String[] instructions = menu.instructionLines;
      // A one-line instructions array swapped in for two steps must not disturb the table; finally
      // puts the real lines back for later tests.
      menu.instructionLines = new String[1];
      try {
         Game.steps(2);
      } finally {
         menu.instructionLines = instructions;
      }
   }

   @Test
   public void theInstructionsScrollWithArrows() throws Exception {
      pick(2, Game.FIRE);
      assertEquals(MenuScreen.STATE_INSTRUCTIONS, menu.currentState);
      // More than 10 lines, so the text scrolls and the end offset is above 0.
      assertTrue(menu.instructionLineCount > 10);
      assertTrue(scrollToTheEndAndBack() > 0);
   }

   @Test
   public void optionsSwitchTheSoundBackSavesItAndNothingPlaysWhileItIsOff() throws Exception {
      pick(3, Game.FIRE);
      assertEquals(MenuScreen.STATE_OPTIONS, menu.currentState);
      assertTrue(GameScreen.soundEnabled);
      assertEquals(10, HugoBDF.getSoundPlayer().current);
      // Each FIRE on the sound option toggles it: off stops the music (current -1), on plays sound
      // 3; the third FIRE leaves it off.
      Game.press(Game.FIRE);
      assertFalse(GameScreen.soundEnabled);
      assertEquals(-1, HugoBDF.getSoundPlayer().current);
      Game.press(Game.FIRE);
      assertTrue(GameScreen.soundEnabled);
      assertEquals(3, HugoBDF.getSoundPlayer().current);
      Game.press(Game.FIRE);
      // DOWN to Back, which saves the setting and returns to the main menu.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertTrue(Game.stepUntil(Game.panelOpen, 200));
      assertEquals(MenuScreen.STATE_MAIN, menu.currentState);
      // what load reads back is the record that Back saved
      SettingsStore.putInt("sound", 1);
      assertTrue(SettingsStore.load());
      assertEquals(0, SettingsStore.getInt("sound"));

      // killed, and back to the menu: neither the death sound nor the music plays
      Level level = Game.play();
      Game.place(level.enemies[0], Game.x(level.player), Game.y(level.player));
      Level.freezeActive = true;
      Game.step();
      assertEquals(Actor.STATE_DEAD, level.player.getState());
      Game.toMenu();
      assertEquals(-1, HugoBDF.getSoundPlayer().current);
   }
}
