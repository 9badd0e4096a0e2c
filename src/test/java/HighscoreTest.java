/*
 * Ends a game with a chosen score and checks what follows: the game over message, the name grid
 * when the score earns a place, the table after entry and the values SettingsStore saved.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A name for a new high score after the game is over. */
public class HighscoreTest {
   private GameScreen screen;
   private MenuScreen menu;

   @Before
   public void startGame() throws Exception {
      screen = Game.start();
      menu = screen.menuScreen;
   }

   @After
   public void backToMenu() throws Exception {
      Game.toMenu();
   }

   /** Plays, and with no life left the hero is killed with the score given. */
   private void gameOverWith(int score) throws Exception {
      // No life left and an enemy on the hero make the next death end the game; up to 300 steps
      // are allowed for the message panel.
      Level level = Game.play();
      GameScreen.score = score;
      GameScreen.lives = 0;
      Level.freezeActive = true;
      Game.place(level.enemies[0], Game.x(level.player), Game.y(level.player));
      assertTrue(Game.stepUntil(Game.panelOpen, 300));
      assertEquals(MenuScreen.STATE_MESSAGE, menu.currentState);
      assertEquals(Strings.get("MessageGameOver"), menu.messageTitle);
   }

   @Test
   public void aScoreThatBeatsAnEntryGetsANameFromTheGridWhichEndPutsInTheTableAndSaves() throws Exception {
      gameOverWith(5500);
      assertEquals(Strings.get("MessageGameOverNewHighscore"), menu.messageBody);
      Game.press(Game.FIRE);
      assertTrue(Game.stepUntil(Game.panelOpen, 200));
      assertEquals(MenuScreen.STATE_NEW_HIGHSCORE, menu.currentState);

      // the right soft key jumps to End, left of it is Del: Del on the empty name does nothing
      Game.type(new int[]{Game.SOFT_RIGHT, Game.LEFT, Game.FIRE});
      assertEquals(0, menu.nameLength);
      // up twice from Del reaches E, right of it F
      Game.type(new int[]{Game.UP, Game.UP, Game.UP, Game.FIRE, Game.RIGHT, Game.FIRE});
      // Only the first nameLength characters of nameBuffer make the name.
      assertEquals("EF", menu.nameBuffer.toString().substring(0, menu.nameLength));
      // End, Del removes the F, then one UP from Del reaches U.
      Game.type(new int[]{Game.SOFT_RIGHT, Game.LEFT, Game.FIRE, Game.UP, Game.FIRE});
      assertEquals("EU", menu.nameBuffer.toString().substring(0, menu.nameLength));
      // FIRE on End stores the name and opens the table.
      Game.type(new int[]{Game.SOFT_RIGHT, Game.FIRE});
      assertTrue(Game.stepUntil(Game.panelOpen, 200));
      assertEquals(MenuScreen.STATE_HIGHSCORE, menu.currentState);
      // 5500 enters at index 5, pushing HUGO to 6 and every lower entry down one, so index 9 now
      // holds 2000 and the bottom 1000 drops out.
      assertEquals("EU", screen.highscoreNames[5]);
      assertEquals(5500, screen.highscoreScores[5]);
      assertEquals("HUGO", screen.highscoreNames[6]);
      assertEquals(2000, screen.highscoreScores[9]);
      // Writing X before load shows that load reads back the saved record, replacing the value
      // changed in memory.
      SettingsStore.putString("high5", "X");
      assertTrue(SettingsStore.load());
      assertEquals("EU", SettingsStore.getString("high5"));
      assertEquals(5500, SettingsStore.getInt("highi5"));
   }

   @Test
   public void aScoreThatBeatsNothingShowsOnlyTheMessage() throws Exception {
      gameOverWith(500);
      // 500 earns no place: no body text, and FIRE goes straight back to the main menu.
      assertEquals("", menu.messageBody);
      Game.press(Game.FIRE);
      assertTrue(Game.stepUntil(Game.panelOpen, 200));
      assertEquals(MenuScreen.STATE_MAIN, menu.currentState);
   }
}
