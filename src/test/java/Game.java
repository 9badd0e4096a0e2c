/*
 * Tests share one GameScreen through these static helpers. start launches the emulator once and
 * parks the loop; press, hold, type and stepUntil interleave key events with step(). play, pause
 * and toMenu build on these to reach given screens. Reflection reaches the private updateState.
 * waitFor waits in real time, while stepUntil counts logic steps.
 */
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts HugoBDF in MicroEmulator's headless host, as the tests' player. Once started, park()
 * stops the game's own loop in its sleep, and step() then runs one logic step the way runLoop
 * does: advanceFrame, GameScreen.updateState and a paint.
 */
public class Game {
   public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   public static GameScreen screen;
   private static Method updateState;
   private static javax.microedition.lcdui.Image canvas;

   /**
    * Starts the MIDlet, waits until the intro has reached the main menu, then parks the game's
    * loop in its sleep, so that only step() moves the game.
    */
   public static GameScreen start() throws Exception {
      // The game starts only once per JVM; later calls return the same screen, so state carries
      // over between tests.
      if (screen == null) {
         // An in-memory record store keeps settings from persisting between runs, and the system
         // class loader lets the tests see the same classes the game runs.
         Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HugoBDF"});
         waitFor(new Condition() { public boolean holds() { return HugoBDF.instance != null && HugoBDF.instance.gameScreen != null && HugoBDF.instance.gameScreen.initialized; } });
         // A 1 ms frame delay runs the intro quickly.
         GameScreen.setFrameDelay(1);
         screen = HugoBDF.getGameScreen();
         waitFor(new Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu; } });
         // An hour-long delay makes the loop stop in its next sleep.
         GameScreen.setFrameDelay(3600000);
         long parked = System.currentTimeMillis();
         // The loop counts as parked once its thread has been in TIMED_WAITING for 200 ms without
         // a break; any other state seen restarts the clock.
         while (System.currentTimeMillis() - parked < 200) {
            if (HugoBDF.instance.thread.getState() != Thread.State.TIMED_WAITING) {
               parked = System.currentTimeMillis();
            }
            Thread.sleep(1);
         }
         updateState = GameScreen.class.getDeclaredMethod("updateState");
         updateState.setAccessible(true);
      }
      return screen;
   }

   /** Lets the game's own loop run again. */
   public static void run() {
      GameScreen.setFrameDelay(1);
      // The interrupt cuts short the hour-long sleep the thread is in.
      HugoBDF.instance.thread.interrupt();
   }

   /** One logic step; false when the game loop would end. */
   public static boolean step() throws Exception {
      HugoBDF.advanceFrame();
      boolean going = ((Boolean)updateState.invoke(screen)).booleanValue();
      if (canvas == null) {
         // A 96 × 65 off-screen image, made once, gives paint somewhere to draw.
         canvas = javax.microedition.lcdui.Image.createImage(96, 65);
      }
      screen.paint(canvas.getGraphics());
      return going;
   }

   public static void steps(int count) throws Exception {
      for (int i = 0; i < count; i++) {
         step();
      }
   }

   /** Steps until the condition holds, at most limit steps. */
   public static boolean stepUntil(Condition condition, int limit) throws Exception {
      // Returns false when the limit ran out first.
      for (int i = 0; i < limit && !condition.holds(); i++) {
         step();
      }
      return condition.holds();
   }

   /** A key pressed for one step and released. */
   public static void press(int key) throws Exception {
      // Each press costs two steps: one with the key down and one after its release.
      screen.keyPressed(key);
      step();
      screen.keyReleased(key);
      step();
   }

   /** The key held down until the condition holds, at most limit steps, then released. */
   public static void hold(int key, Condition until, int limit) throws Exception {
      screen.keyPressed(key);
      stepUntil(until, limit);
      screen.keyReleased(key);
      // One more step lets the game see the release.
      step();
   }

   /** The menu's panel has slid fully open on the state it shows. */
   public static final Condition panelOpen = new Condition() {
      public boolean holds() {
         MenuScreen menu = screen.menuScreen;
         return screen.getState() == GameScreen.screenStateMenu && menu.currentState == menu.nextState && menu.slideOffset == 256;
      }
   };

   /** From the main menu: Play, then steps until the camera has reached the hero. */
   public static Level play() throws Exception {
      toMenu();
      // Presses Up until item 0, the first entry, is selected.
      while (screen.menuScreen.selectedItem > 0) {
         press(UP);
      }
      press(FIRE);
      // After 500 steps the playfield is returned even if the camera has not arrived.
      stepUntil(new Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStatePlay && !screen.playfield.introActive; } }, 500);
      return screen.playfield;
   }

   /** The right soft key during play, then steps until the pause menu is open. */
   public static void pause() throws Exception {
      press(SOFT_RIGHT);
      stepUntil(new Condition() { public boolean holds() { return screen.menuScreen.currentState == MenuScreen.STATE_PAUSE && screen.menuScreen.slideOffset == 256; } }, 100);
   }

   /** Presses the keys one after another. */
   public static void type(int[] keys) throws Exception {
      for (int i = 0; i < keys.length; i++) {
         press(keys[i]);
      }
   }

   /** Back to the open main menu: from play through the pause menu's Exit, else by the right soft key. */
   public static void toMenu() throws Exception {
      final MenuScreen menu = screen.menuScreen;
      if (screen.getState() == GameScreen.screenStatePlay) {
         pause();
         // Down then Fire picks the pause menu's second entry, the Exit.
         press(DOWN);
         press(FIRE);
      }
      // A hidden menu also counts as settled, since it never slides open.
      Condition open = new Condition() { public boolean holds() { return screen.getState() == GameScreen.screenStateMenu && menu.currentState == menu.nextState && (menu.slideOffset == 256 || menu.menuHidden); } };
      for (int i = 0; i < 5; i++) {
         stepUntil(open, 300);
         if (menu.currentState == MenuScreen.STATE_MAIN && !menu.menuHidden) {
            return;
         }
         // At most five rounds, each waiting up to 300 steps: it presses Left when the main menu
         // is hidden and the right soft key in any other menu, then checks again.
         press(menu.currentState == MenuScreen.STATE_MAIN ? LEFT : SOFT_RIGHT);
      }
   }

   /** Puts the actor's feet at the pixel x, y. */
   public static void place(Actor actor, int x, int y) {
      // setPosition moves previous and target too, so the actor neither appears to have moved nor
      // drags the camera across.
      actor.setPosition(x << 8, y << 8);
   }

   public static int x(Actor actor) {
      return actor.getPosition()[0] >> 8;
   }

   public static int y(Actor actor) {
      return actor.getPosition()[1] >> 8;
   }

   public static void waitFor(Condition condition) throws InterruptedException {
      // A real-time limit of 60 seconds, polled every 5 ms.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(5);
      }
   }

   public interface Condition {
      boolean holds();
   }
}
