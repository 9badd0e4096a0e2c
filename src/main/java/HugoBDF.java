/*
 * Starts the game and holds the input state it shares. startApp builds the GameScreen and
 * SoundPlayer, resets the key arrays and starts a thread whose run shows the canvas, loads strings
 * and drives GameScreen's init, runLoop and shutdown before destroying the MIDlet. The static key
 * arrays are written by GameScreen's key callbacks and turned into per-step held and just-pressed
 * flags by advanceFrame, which the loop calls before every logic step. Clearing thread in
 * destroyApp ends that loop.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HugoBDF extends MIDlet implements Runnable {
   public static HugoBDF instance = null;
   // set by startApp, cleared by destroyApp to end GameScreen.runLoop
   public volatile Thread thread;
   public GameScreen gameScreen;
   public SoundPlayer soundPlayer;
   public static int screenWidth = 96;
   public static int screenHeight = 65;
   public static int gameWidth = 96;
   public static int gameHeight = 65;
   public static int lineHeight = 14;
   public static int lineSpacing = 0;
   public static int backgroundColor = 12632256;
   // grey shade that pulses with the frame counter
   public static int pulseColor = 0;
   public static byte frameCounter = 0;
   public static final int bufferLength = 128;
   public static final int keyCount = 7;
   public static final int keyIndexLeft = 0;
   public static final int keyIndexRight = 1;
   public static final int keyIndexUp = 2;
   public static final int keyIndexDown = 3;
   public static final int keyIndexFire = 4;
   public static final int keyIndexSoftLeft = 5;
   public static final int keyIndexSoftRight = 6;
   public static int keyPressCount = 0;
   public static int[] keysLeft = new int[]{52, -3};
   public static int[] keysRight = new int[]{54, -4};
   public static int[] keysUp = new int[]{50, -1};
   public static int[] keysDown = new int[]{56, -2};
   public static int[] keysFire = new int[]{53, -5};
   public static int[] keysSoftLeft = new int[]{-6};
   public static int[] keysSoftRight = new int[]{-7};
   /**
    * Slot order matches the keyIndex constants and GameScreen.keyPressed: left, right, up, down,
    * fire, soft left, soft right.
    */
   public static boolean[] keyTapped = new boolean[keyCount];
   /**
    * keyHeld is the per-step result, keyStatePrev its value one step earlier, keyState the live
    * pressed state from the key callbacks.
    */
   public static boolean[] keyHeld = new boolean[keyCount];
   public static boolean[] keyState = new boolean[keyCount];
   public static boolean[] keyStatePrev = new boolean[keyCount];
   public static final int MODE_0 = 0;
   public static final int MODE_1 = 1;
   public static final int MODE_2 = 2;
   public static final int MODE_3 = 3;
   public static final int MODE_4 = 4;
   public static int keyBufferIndex = 0;
   // ring buffer of the last pressed key indices
   public static byte[] keyBuffer = new byte[8];
   public static Random random = null;

   public void startApp() throws MIDletStateChangeException {
      // Resumed after pauseApp: the game and its loop are still running.
      if (this.thread != null) {
         return;
      }

      instance = this;
      this.gameScreen = new GameScreen();
      this.soundPlayer = new SoundPlayer();
      random=new Random();

      for(int i = 0; i < keyState.length; ++i) {
         keyState[i] = false;
         keyStatePrev[i] = false;
         keyTapped[i] = false;
         keyHeld[i] = false;
      }

      this.thread = new Thread(this);
      this.thread.start();
      this.thread.setPriority(Thread.NORM_PRIORITY);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      // Already destroyed: by the platform, before the run thread left the loop.
      if (this.soundPlayer == null) {
         return;
      }

      // Clearing thread first makes runLoop leave its loop at its next check.
      this.thread = null;
      this.gameScreen = null;
      this.soundPlayer.release();
      this.soundPlayer = null;
      System.gc();
      Display.getDisplay(this).setCurrent(null);
      this.notifyDestroyed();
   }

   public void run() {
      // gameScreen is null if destroyApp ran before this thread started; then only the destroy
      // call below runs.
      if (this.gameScreen != null) {
         Display.getDisplay(this).setCurrent(this.gameScreen);
         Strings.load();
         // A failed init skips the loop and goes straight to destroyApp.
         if (this.gameScreen.init()) {
            this.gameScreen.runLoop();
            // gameScreen is null if the platform called destroyApp meanwhile
            GameScreen.instance.shutdown();
         }
      }

      try {
         this.destroyApp(true);
      } catch (MIDletStateChangeException e) {
      }

   }

   public static GameScreen getGameScreen() {
      return instance.gameScreen;
   }

   public static SoundPlayer getSoundPlayer() {
      return instance.soundPlayer;
   }

   /**
    * Tapped keys count as held for this step even if already released, then the tapped flags
    * clear; keyPressCount resets when any key is held and otherwise counts steps.
    */
   public static void advanceFrame() {
      for(int i = 0; i < keyState.length; ++i) {
         keyStatePrev[i] = keyHeld[i];
      }

      boolean anyKey = false;

      int step;
      for(step = 0; step < keyState.length; ++step) {
         if (!keyState[step] && !keyTapped[step]) {
            keyHeld[step] = false;
         } else {
            keyHeld[step] = true;
            anyKey = true;
         }

         keyTapped[step] = false;
      }

      if (anyKey) {
         keyPressCount = 0;
      } else {
         ++keyPressCount;
      }

      ++frameCounter;
      // Triangle wave over 8 steps, 0,1,2,3,4,3,2,1, so the grey runs 191 to 255 and back: at
      // count 5 the step is 3 and the level 239, copied into red, green and blue; the byte wrap
      // keeps the low three bits continuous.
      step = frameCounter & 7;
      if (step >= 4) {
         step = 8 - step;
      }

      step = 191 + (step << 4);
      pulseColor = step << 16 | step << 8 | step;
   }

   public static boolean isHeld(int key) {
      // Indices past the 7 slots read as not held.
      return key < keyHeld.length ? keyHeld[key] : false;
   }

   public static boolean isJustPressed(int key) {
      // True only on the first step a key is held.
      return key < keyHeld.length && keyHeld[key] && !keyStatePrev[key];
   }

   public static void recordKey(int key) {
      // Keeps the last 8 key indices; the write position wraps with & 7.
      keyBuffer[keyBufferIndex++] = (byte)key;
      keyBufferIndex &= 7;
   }

   // checks whether the most recently pressed keys match the sequence
   public static boolean matchesKeyBuffer(byte[] sequence) {
      // Starts at the oldest of the last sequence.length entries and reads forward: with
      // keyBufferIndex 2 and a 3-key sequence, pos is 7 and slots 7, 0, 1 are compared.
      int pos = keyBufferIndex - sequence.length & 7;
      if (sequence != null) {
         for(int i = 0; i < sequence.length; ++i) {
            if (sequence[i] != keyBuffer[pos++]) {
               return false;
            }

            pos &= 7;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * recordKey never stores -1, so presses made before clearing cannot complete a sequence.
    */
   public static void clearKeyBuffer() {
      for(int i = 0; i < keyBuffer.length; ++i) {
         keyBuffer[i] = -1;
      }

   }

   public static Font getFont(int style) {
      return Font.getFont(0, 0, Font.SIZE_SMALL);
   }
}
