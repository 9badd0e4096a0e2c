/*
 * Drives the whole game from one canvas: init loads settings, the level buffer and intro sprites,
 * then runLoop repeatedly advances the shared key state in HugoBDF, runs updateState and repaints,
 * until the MIDlet thread is cleared or a state reports exit. updateState routes each logic step
 * to the menu, the playfield or the intro animation and turns their non-zero results into setState
 * calls, which wrap every switch in exitState and enterState. paint and the logic thread
 * coordinate through the static rendering and pauseRequested flags: state changes raise
 * pauseRequested and spin until paint clears rendering. High scores and the vibration and sound
 * flags round-trip through SettingsStore.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas running the state machine. 0 idles, 1 feeds input to menuScreen, 2 to the playfield
 * unless paused, 3 loads, 4 plays the intro.
 */
public class GameScreen extends FullCanvas {

	/**
	 * Number of painted frames, counted in drawIntro, that a splash stays open before the wipe
	 * starts closing it.
	 */
	public static final int maxIntroFrames = 70;
	/**
	 * Pixels a wipe edge moves per logic step; on a 65-pixel screen the opening takes 17 steps (4,
	 * 8, ..., 64, then 68 clamped to 65).
	 */
	public static final int introStepSize = 4;
	/**
	 * Set by init and used by the static methods onVisibilityChanged and insertHighscore.
	 */
	public static GameScreen instance;
	public int introFrame;

	public boolean firstRun;
	public boolean initialized = false;
	public boolean visible;
	
	public static final int screenStateExit = -1;
	public static final int screenStateIdle = 0;
	public static final int screenStateMenu = 1;
	public static final int screenStatePlay = 2;
	public static final int screenStateLoading = 3;
	public static final int screenStateIntro = 4;
	
	/**
	 * previousState lets setState recognise a return from the loading screen; nextState is where
	 * the loading state goes once assetsReady is set.
	 */
	public int state;
	public int previousState;
	public int nextState;
	public static int frameDelay;
	/**
	 * Set by paint for its whole duration and polled in busy-wait loops on the logic thread, hence
	 * volatile.
	 */
	public static volatile boolean rendering;
	/**
	 * While set, paint draws nothing; enterState, exitState, shutdown and the end of runLoop raise
	 * it.
	 */
	public static boolean pauseRequested;
	public static boolean showWaitMessage;
	public boolean assetsReady;
	public static boolean paused;
	public boolean introFinished;
	public static final int particleCount = 8;
	public Sprite secondSplash;
	public Sprite firstSplash;
	public Sprite particleSprite;
	/**
	 * Particle positions and velocities are 8.8 fixed point: 256 is one pixel, so 12288 is pixel
	 * 48.
	 */
	public boolean[] particleActive;
	public int[] particleVX;
	public int[] particleVY;
	public int[] particleY;
	public int[] particleFrame;
	public int[] particleX;
	/**
	 * Splash being shown: 0 the first, 1 the second; 2 means the intro is over.
	 */
	public int splashIndex;
	/**
	 * wipeTop and wipeBottom bound the rows in which drawIntro shows the splash; opening moves
	 * wipeBottom down, closing moves wipeTop down after it.
	 */
	public int wipeBottom;
	public int wipeTop;

	public MenuScreen menuScreen;
	public Level playfield;

	/**
	 * Buffer of bufferSize bytes allocated in loadAssets and filled from LevelDataInka.cin when
	 * the intro ends.
	 */
	public static byte[] levelData;
	public static int bufferSize = 4075;
	public static int score;
	public static int lives;
	public static boolean levelComplete;
	public static int blackDiamonds;
   public String[] highscoreNames = null;
   public int[] highscoreScores = null;
	public static int highscoreCount;
	/**
	 * Rank last found by findHighscoreRank; left unchanged when the score ranks nowhere.
	 */
	public static int highscoreRank;
   public static final String highscoreKeyPrefix = "high";
   public static final int[] defaultScores = new int[]{10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000};
   public static final String[] defaultNames = new String[]{"ACE", "NOVA", "ROOKIE", "CHAMP", "PIXEL", "HUGO", "BLAZE", "HUGOLINE", "AFSKYLIA", "MUMMY"};
   /**
    * settingKeys, settingDefaults and settingValues are parallel arrays: index 0 backs
    * vibraEnabled and index 1 soundEnabled, stored as 1 or 0.
    */
   public final String[] settingKeys = new String[]{"vibra", "sound"};
   public final int[] settingDefaults = new int[]{1, 1};
   public int[] settingValues = new int[]{0, 0};
   public static boolean vibraEnabled = true;
   public static boolean soundEnabled = true;

	/**
	 * Returns false if the sounds fail to load, so run skips the loop. Otherwise it enters state 3
	 * with 4 queued and loads assets before accepting keys.
	 */
	public boolean init() {
		this.menuScreen = new MenuScreen();
		this.playfield = new Level();
		this.menuScreen.loadStrings();
		instance = this;
		this.previousState = -1;

		// Everything loads synchronously here, so at the first updateState assetsReady is already
		// true and the loading state switches straight to the intro queued in nextState.
		if(HugoBDF.getSoundPlayer().load()) {
			this.nextState = screenStateIntro;
			setState(screenStateLoading);
			this.repaint();
			this.beginLoading();
			this.loadAssets();
			paused = false;
			rendering = false;
			pauseRequested = false;
			frameDelay=45;
			// Set last so the key handlers ignore presses until loading is done.
			this.initialized = true;
			return true;
		}
		return false;
	}

	public void shutdown() {
		// Waiting for rendering to drop lets a paint already in progress finish before the objects
		// it draws are dropped.
		pauseRequested = true;

		while(rendering)
		{
		}

		levelData = null;
		this.highscoreNames = null;
		this.highscoreScores = null;
		this.menuScreen = null;
		this.playfield = null;
		SpriteLoader.release();
	}
	
   public void runLoop() {
      while(HugoBDF.instance.thread != null) {
    	  
	    	 // Becoming hidden during play pauses the game once; clearing visible stops the call
	    	 // repeating each frame until the canvas is shown again.
	    	 if(!this.isShown() && this.visible && this.state == screenStatePlay) {
	            onVisibilityChanged(true);
	            this.visible = false;
	    	 } else if(this.isShown() && !this.visible) {
	            this.visible = true;
	    	 }

    	 while(rendering);

    	// advanceFrame precedes every logic step so held and just-pressed flags are recomputed per
    	// step; a false updateState ends the loop.
    	HugoBDF.advanceFrame();
        if(!this.updateState()) {
              break;
         }

        // every state but the intro runs two logic steps per frame
        if(this.state != screenStateIntro) {
            HugoBDF.advanceFrame();
            if(!this.updateState()) {
               break;
            }
         }
         
	      if(this.visible) {
	          this.repaint();
	       } else {
	          rendering = false;
	       }
	
	      System.gc();
	
	      // frameDelay is 45 ms after init; zero skips sleeping.
	      if(frameDelay != 0) {
	          try {
	              Thread.sleep(frameDelay);
	          } catch (Exception e) {
	          }
     }
      }

      // Keeps paint from drawing while shutdown releases the screens.
      pauseRequested = true;
   }

	
	/**
	 * A result of 0 leaves the state alone, -1 closes the current state and ends runLoop, and any
	 * other value goes to setState. In the menu and play states the inactive one of menuScreen and
	 * playfield still gets update(false); the boolean selects whose result counts.
	 */
	private boolean updateState() {
		int result = 0;
		switch(this.state) {
		case screenStateIdle:
			return true;
		case screenStateMenu:
			this.playfield.update(false);
			result = this.menuScreen.update(true);
			break;
		case screenStatePlay:
			if(paused) {
				result = this.menuScreen.update(true);
				this.playfield.update(false);
			} else {
				this.menuScreen.update(false);
				result = this.playfield.update(true);
			}
			break;
		case screenStateLoading:
			// A queued nextState equal to the loading state itself ends the loop instead of
			// switching.
			if(this.assetsReady) {
				if(this.nextState != screenStateLoading) {
					this.setState(this.nextState);
					break;
				}
				return false;
			}
			break;
		case screenStateIntro:
			// Phase one opens wipeBottom while introFrame, advanced in drawIntro, is below 70;
			// phase two moves wipeTop down, and reaching the screen height resets the band and
			// moves to the next splash, the second wrap setting introFinished.
			if(this.introFrame < maxIntroFrames) {
				// open the wipe downwards
				if(this.wipeBottom < HugoBDF.screenHeight) {
					this.wipeBottom += introStepSize;
					if(this.wipeBottom > HugoBDF.screenHeight) {
						this.wipeBottom = HugoBDF.screenHeight;
					}
				}
			} else if(this.wipeTop < HugoBDF.screenHeight) {
				// close the wipe, then switch to the next splash
				this.wipeTop += introStepSize;
				if(this.wipeTop >= HugoBDF.screenHeight) {
					this.wipeTop = 0;
					this.wipeBottom = 0;
					++this.splashIndex;
					if(this.splashIndex == 2) {
						this.introFinished = true;
					}
					this.introFrame = 0;
				} else if(this.splashIndex == 0) {
					// spawn one particle into a free slot
					int toSpawn = 1;
					// Only while the first splash is closing: each step fills the first free of
					// the 8 slots, and nothing spawns when all are in use.
					for(int slot = 0; slot < this.particleActive.length; ++slot) {
						if(!this.particleActive[slot]) {
							--toSpawn;
							this.particleActive[slot] = true;
							// A random 0..255 times screenWidth is an 8.8 x across the screen:
							// width 96 and random 128 give 12288, pixel 48; the same value seeds
							// particleFrame, giving each particle its own animation phase.
							this.particleX[slot] = (HugoBDF.random.nextInt() & 0xff) * HugoBDF.screenWidth;
							this.particleFrame[slot] = this.particleX[slot];
							// Starts one sprite height above the top edge.
							this.particleY[slot] = -this.particleSprite.height << 8;
							// Horizontal speed 256..2303 (1 to about 9 pixels per step), upward
							// speed 0..1023; particles spawned past screenWidth << 7, half the
							// width in 8.8, move left.
							this.particleVX[slot] = (HugoBDF.random.nextInt() & 0x7ff) + 256;
							this.particleVY[slot] = -(HugoBDF.random.nextInt() & 0x3ff);
							if(this.particleX[slot] > HugoBDF.screenWidth << 7) {
								this.particleVX[slot] = -this.particleVX[slot];
							}
							if(toSpawn <= 0) {
								break;
							}
						}
					}
				}
			}

			// particles use 8.8 fixed point positions with damping and gravity
			for(int idx = 0; idx < this.particleActive.length; ++idx) {
				if(this.particleActive[idx]) {
					++this.particleFrame[idx];
					// Each step keeps 254/256 of both velocities, then adds 128, half a pixel,
					// downward: a vx of 512 becomes 508.
					this.particleVX[idx] = this.particleVX[idx] * 254 >> 8;
					this.particleVY[idx] = this.particleVY[idx] * 254 >> 8;
					this.particleVY[idx] += 128;
					this.particleX[idx] += this.particleVX[idx];
					this.particleY[idx] += this.particleVY[idx];
					// Hitting either side clamps the particle inside the screen and reverses its
					// horizontal speed.
					if(this.particleX[idx] < 0) {
						this.particleX[idx] = 0;
						this.particleVX[idx] = -this.particleVX[idx];
					} else if(this.particleX[idx] >> 8 >= HugoBDF.screenWidth - this.particleSprite.width) {
						this.particleX[idx] = HugoBDF.screenWidth - this.particleSprite.width << 8;
						this.particleVX[idx] = -this.particleVX[idx];
					}

					// While the wipe closes, wipeTop acts as a floor: a particle whose bottom
					// crosses it is set on it and bounces up with 240/256 of its speed.
					if(this.wipeTop < HugoBDF.screenHeight && this.introFrame > maxIntroFrames && (this.particleY[idx] >> 8) + this.particleSprite.height > this.wipeTop) {
						this.particleY[idx] = this.wipeTop - this.particleSprite.height << 8;
						this.particleVY[idx] = -(this.particleVY[idx] * 240 >> 8);
					}

					// A particle below the screen frees its slot for a later spawn.
					if(this.particleY[idx] >> 8 > HugoBDF.screenHeight) {
						this.particleActive[idx] = false;
					}
				}
			}

			// Drops the intro sprites and particle arrays and unloads group 0 before loading
			// groups 2, 5, 3, 4 and the level data, then enters the menu, where firstRun leads
			// straight to the main menu.
			if(this.introFinished) {
				this.secondSplash = null;
				this.firstSplash = null;
				this.particleSprite = null;
				this.particleX = this.particleY = this.particleVX = this.particleVY = this.particleFrame = null;
				this.particleActive = null;
				SpriteLoader.unloadGroup(0);
				System.gc();

				try {
					Thread.sleep(160L);
				} catch (Exception e) {
				}

				SpriteLoader.loadGroup(2);
				SpriteLoader.loadData("LevelDataInka.cin", levelData);
				SpriteLoader.loadGroup(5);
				SpriteLoader.loadGroup(3);
				SpriteLoader.loadGroup(4);
				this.setState(screenStateMenu);
			}
			break;
		default:
			break;
		}
	
		if(result == screenStateExit) {
			this.exitState();
			return false;
		} else {
			if(result != 0) {
				this.setState(result);
			}
			return true;
		}
	}



	/**
	 * Returns false and changes nothing for 0, otherwise true, switching only when newState
	 * differs. Entering the loading state skips exitState, so the state left stays open; when
	 * loading hands back that same state, enterState is skipped too and it resumes as it was.
	 */
	public boolean setState(int newState) {
	       if(newState != 0) {
	          if(newState != this.state) {
	             if(newState != screenStateLoading) {
	                this.exitState();
	             }

	             // returning from the loading screen does not enter the state again
	             if(this.state == screenStateLoading && this.previousState == newState) {
	                this.previousState = this.state;
	                this.state = newState;
	             } else {
	                this.previousState = this.state;
	                this.state = newState;
	                this.enterState();
	             }
	          }

	          return true;
	       } else {
	          return false;
	       }
	    }
 
	/**
	 * pauseRequested stays raised until the end, so paint skips the screens while they are being
	 * started.
	 */
	private void enterState() {
		pauseRequested = true;

		while(rendering)
			;
		switch(this.state) {

		case screenStateMenu:
			this.menuScreen.enter();
			this.playfield.start(true);
			if(this.firstRun) {
				this.menuScreen.setState(MenuScreen.STATE_MAIN);
				this.firstRun = false;
			} else {
				// lives below zero marks a lost game; it is clamped to 0 and, unless levelComplete
				// is set, a game-over message leads to name entry when the score beats any table
				// entry.
				if(lives < 0) {
					lives = 0;
					if(!levelComplete) {
						if(this.isNewHighscore()) {
							// the name entry on a new high score, otherwise the main menu.
							this.menuScreen.showMessage(Strings.get("MessageGameOver"), Strings.get("MessageGameOverNewHighscore"), MenuScreen.STATE_NEW_HIGHSCORE);
						} else {
							this.menuScreen.showMessage(Strings.get("MessageGameOver"), "", MenuScreen.STATE_MAIN);
						}
					}
				} else {
					this.menuScreen.setState(MenuScreen.STATE_MAIN);
				}
	
				// A completed game shows its message after the branch above, leading to name entry
				// or the main menu the same way; a lost game with levelComplete set shows only
				// this message.
				if(levelComplete) {
					levelComplete = false;
					if(this.isNewHighscore()) {
						this.menuScreen.showMessage(Strings.get("MessageGameComplete1"), Strings.get("MessageGameComplete2"), MenuScreen.STATE_NEW_HIGHSCORE);
					} else {
						this.menuScreen.showMessage(Strings.get("MessageGameComplete1"), Strings.get("MessageGameComplete2"), MenuScreen.STATE_MAIN);
					}
				}
			}
			// Music starts on every menu entry, including returns from play.
			HugoBDF.getSoundPlayer().play(SoundPlayer.musicId);
			break;
		case screenStatePlay:
			this.menuScreen.enter();
			// New game: 3 lives, score and black diamonds reset.
			score = 0;
			lives = 3;
			blackDiamonds = 0;
			this.playfield.start(false);
		}
	
		pauseRequested = false;
	}
	
	/**
	 * Both the menu and play states start the playfield in enterState, so leaving either closes
	 * it; waits for paint first like enterState.
	 */
	private void exitState() {
		pauseRequested = true;

		while(rendering)
			;

		switch(this.state) {
		case screenStateMenu:
			this.playfield.close();
			break;
		case screenStatePlay:
			this.playfield.close();
			break;
		}
	
		pauseRequested = false;
	}
	


	public int getState() {
		return this.state;
	}


	/**
	 * rendering stays true for the whole call, so the logic thread waits in runLoop, enterState,
	 * exitState and shutdown.
	 */
	public void paint(final Graphics g) {
		rendering = true;
		if(!pauseRequested) {
			switch(this.state) {
			case screenStateMenu:
				// The playfield is skipped only while menuScreen is in the name entry and staying there.
				if(this.menuScreen.currentState != MenuScreen.STATE_NEW_HIGHSCORE || this.menuScreen.nextState != MenuScreen.STATE_NEW_HIGHSCORE) {
					this.playfield.paint(g);
				}
				this.menuScreen.paint(g);
				break;
			case screenStatePlay:
				this.playfield.paint(g);
				this.menuScreen.paint(g);
				break;

			// The loading state only raises showWaitMessage; the text is then drawn in color 0
			// over whatever is on screen, without the overlay.
			case screenStateLoading:
				showWaitMessage = true;
				break;

			case screenStateIntro:
				this.drawIntro(g);
			}

			// showWaitMessage is static and cleared once drawn, so one request shows the message
			// for one paint; outside loading the screen is first darkened when DirectGraphics is
			// available.
			if(showWaitMessage) {
				showWaitMessage = false;
				if(this.state == screenStateLoading) {
					g.setColor(0);
				} else {
					int left = 0;
					int right = HugoBDF.screenWidth;
					int top = 0;
					int bottom = HugoBDF.screenHeight;
					int[] xs = new int[]{left, right, right, left};
					int[] ys = new int[]{top, top, bottom, bottom};
					DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
					if(directGraphics != null) {
						// half transparent dark overlay
						directGraphics.fillPolygon(xs, 0, ys, 0, 4, -2144325584);
					}
	
					g.setColor(16777215);
				}
	
				Font font = HugoBDF.getFont(0);
				g.setFont(font);
				int strlen = font.stringWidth(Strings.get("PleaseWait"));
				// Centred by halving screenWidth minus the text width; anchor 20 is Graphics.TOP |
				// Graphics.LEFT, at y 30.
				g.drawString(Strings.get("PleaseWait"), HugoBDF.screenWidth - strlen >> 1, 30, 20);
			}
		}

		rendering = false;
	}

	/**
	 * Releases clear only keyState; keyTapped stays set until advanceFrame, so a press released
	 * within one step still counts as held once.
	 */
	public synchronized void keyReleased(int keyCode) {
		if(this.initialized) {
			if(this.isKeyIn(keyCode, HugoBDF.keysLeft)) {
				HugoBDF.keyState[HugoBDF.keyIndexLeft] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysRight)) {
				HugoBDF.keyState[HugoBDF.keyIndexRight] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysUp)) {
				HugoBDF.keyState[HugoBDF.keyIndexUp] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysDown)) {
				HugoBDF.keyState[HugoBDF.keyIndexDown] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysFire)) {
				HugoBDF.keyState[HugoBDF.keyIndexFire] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysSoftLeft)) {
				HugoBDF.keyState[HugoBDF.keyIndexSoftLeft] = false;
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysSoftRight)) {
				HugoBDF.keyState[HugoBDF.keyIndexSoftRight] = false;
			}
		}

	}

	/**
	 * Each press sets the live and the sticky tapped flag and appends the key index to HugoBDF's
	 * ring buffer; keyPressCount goes up even before init has finished.
	 */
	public synchronized void keyPressed(int keyCode) {
		++HugoBDF.keyPressCount;
		if(this.initialized) {
			if(this.isKeyIn(keyCode, HugoBDF.keysLeft)) {
				HugoBDF.keyState[HugoBDF.keyIndexLeft] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexLeft] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexLeft);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysRight)) {
				HugoBDF.keyState[HugoBDF.keyIndexRight] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexRight] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexRight);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysUp)) {
				HugoBDF.keyState[HugoBDF.keyIndexUp] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexUp] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexUp);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysDown)) {
				HugoBDF.keyState[HugoBDF.keyIndexDown] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexDown] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexDown);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysFire)) {
				HugoBDF.keyState[HugoBDF.keyIndexFire] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexFire] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexFire);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysSoftLeft)) {
				HugoBDF.keyState[HugoBDF.keyIndexSoftLeft] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexSoftLeft] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexSoftLeft);
			}

			if(this.isKeyIn(keyCode, HugoBDF.keysSoftRight)) {
				HugoBDF.keyState[HugoBDF.keyIndexSoftRight] = true;
				HugoBDF.keyTapped[HugoBDF.keyIndexSoftRight] = true;
				HugoBDF.recordKey(HugoBDF.keyIndexSoftRight);
			}
		}

	}

	/**
	 * Linear scan of a short code list; false for an empty array.
	 */
	private boolean isKeyIn(int keyCode, int[] keys) {
		for(int i = 0; i < keys.length; ++i) {
			if(keys[i] == keyCode) {
				return true;
			}
		}

		return false;
	}

	public static void setFrameDelay(int delay) {
		frameDelay = delay;
	}

	public static boolean isRendering() {
		return rendering;
	}

	/**
	 * Clears assetsReady so the loading state waits until loadAssets sets it again.
	 */
	public void beginLoading() {
		this.assetsReady = false;
		SpriteLoader.init();
	}

	/**
	 * Reads stored settings and high scores first, then allocates the level buffer and particle
	 * arrays and loads the splash and particle sprites; assetsReady is set last, which lets the
	 * loading state advance.
	 */
	public void loadAssets() {
		this.loadSettings();
		levelData = new byte[bufferSize];
		SpriteLoader.loadGroup(1);
		this.particleX = new int[particleCount];
		this.particleY = new int[particleCount];
		this.particleVX = new int[particleCount];
		this.particleVY = new int[particleCount];
		this.particleFrame = new int[particleCount];
		this.particleActive = new boolean[particleCount];
		SpriteLoader.loadGroup(0);
		this.secondSplash = SpriteLoader.load("splashKiloo.kspr");
		this.firstSplash = SpriteLoader.load("splashITE1.kspr");
		this.particleSprite = SpriteLoader.load("PowerUpBlackDiamond.kspr");
		this.introFrame = 0;
		this.assetsReady = true;
	}

	/**
	 * Counts painted intro frames, which set how long each splash stays open, then fills the
	 * screen and draws the current splash only inside the wipe band.
	 */
	private void drawIntro(Graphics g) {
		++this.introFrame;
		g.setColor(16777215);
		g.fillRect(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);

		if(this.splashIndex >= 2) {
			return;
		}

		// only the band between the wipe edges shows the splash
		g.setClip(0, this.wipeTop, HugoBDF.screenWidth, this.wipeBottom - this.wipeTop);
		if(this.splashIndex == 0) {
			this.firstSplash.setPosition(0, 0);
			this.firstSplash.paint(g);
		} else {
			int x = HugoBDF.screenWidth - this.secondSplash.width >> 1;
			int y = HugoBDF.screenHeight - this.secondSplash.height >> 1;
			this.secondSplash.setPosition(x, y);
			this.secondSplash.paint(g);
		}

		// Restores the full clip and refills the rows above wipeTop and below wipeBottom in the
		// same background color.
		g.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);
		g.fillRect(0, 0, HugoBDF.screenWidth, this.wipeTop);
		g.fillRect(0, this.wipeBottom, HugoBDF.screenWidth, HugoBDF.screenHeight - this.wipeBottom);

		for(int i = 0; i < this.particleActive.length; ++i) {
			if(this.particleActive[i]) {
				// The animation frame advances every second logic step and wraps at frameCount;
				// positions shift the 8.8 values to pixels.
				this.particleSprite.setFrame((this.particleFrame[i] >> 1) % this.particleSprite.frameCount);
				this.particleSprite.setPosition(this.particleX[i] >> 8, this.particleY[i] >> 8);
				this.particleSprite.paint(g);
			}
		}

	}

	/**
	 * true pauses, shows menuScreen's pause menu and clears the key buffer. false only acts if paused,
	 * asking menuScreen to resume.
	 */
	public static void onVisibilityChanged(boolean interrupted) {
		// Does nothing before init has set instance.
		if(instance != null) {
			if(interrupted) {
				paused = interrupted;
				instance.menuScreen.setState(MenuScreen.STATE_PAUSE);
				HugoBDF.clearKeyBuffer();
			} else if(paused) {
				instance.menuScreen.setState(MenuScreen.STATE_GAME);
				instance.menuScreen.continueRequested = true;
			}
		}

	}

	private void loadSettings() {
		// On a failed load the defaults are written and saved first, so both paths read the table
		// and flags back from the store.
		if(!SettingsStore.load()) {
			this.saveDefaultRecords();
			SettingsStore.save();
		}

		this.loadRecords();
	}

	private void saveDefaultRecords() {
		// Writes highscoreCount (10, from the constructor) default names under "high0" to "high9"
		// and their scores under "highi0" to "highi9", plus 1 for each setting.
		for(int i = 0; i < highscoreCount; ++i) {
			SettingsStore.putString("high" + i, defaultNames[i]);
			SettingsStore.putInt("highi" + i, defaultScores[i]);
		}

		for(int i = 0; i < this.settingKeys.length; ++i) {
			SettingsStore.putInt(this.settingKeys[i], this.settingDefaults[i]);
		}

	}

	/**
	 * Fills the arrays the constructor sized; any non-zero stored setting turns its flag on.
	 */
	private void loadRecords() {
		int i;
		for(i = 0; i < highscoreCount; ++i) {
			this.highscoreNames[i] = SettingsStore.getString("high" + i);
			this.highscoreScores[i] = SettingsStore.getInt("highi" + i);
		}

		for(i = 0; i < this.settingKeys.length; ++i) {
			this.settingValues[i] = SettingsStore.getInt(this.settingKeys[i]);
		}

		if(this.settingValues[0] == 0) {
			vibraEnabled = false;
		} else {
			vibraEnabled = true;
		}

		if(this.settingValues[1] == 0) {
			soundEnabled = false;
		} else {
			soundEnabled = true;
		}

	}

	/**
	 * Writes the whole table and both flags, as 1 or 0, back to the store and saves it.
	 */
	public void saveRecords() {
		for(int i = 0; i < highscoreCount; ++i) {
			SettingsStore.putString("high" + i, this.highscoreNames[i]);
			SettingsStore.putInt("highi" + i, this.highscoreScores[i]);
		}

		if(vibraEnabled) {
			this.settingValues[0] = 1;
		} else {
			this.settingValues[0] = 0;
		}

		if(soundEnabled) {
			this.settingValues[1] = 1;
		} else {
			this.settingValues[1] = 0;
		}

		for(int i = 0; i < this.settingKeys.length; ++i) {
			SettingsStore.putInt(this.settingKeys[i], this.settingValues[i]);
		}

		SettingsStore.save();
	}

	/**
	 * True when the score beats at least one entry, an equal score not counting; the comparison
	 * matches findHighscoreRank, so true here means a rank above 0 there.
	 */
	private boolean isNewHighscore() {
		for(int i = 0; i < highscoreCount; ++i) {
			if(score > this.highscoreScores[i]) {
				return true;
			}
		}

		return false;
	}
	
   // returns the 1-based rank the current score reaches, or 0
   public int findHighscoreRank() {
      // Stops at the first entry the score beats: with the default table 10000 down to 1000 and a
      // score of 7500, index 3 (7000) gives rank 4.
      for(int i = 0; i < this.highscoreScores.length; ++i) {
         if(score > this.highscoreScores[i]) {
            highscoreRank = i + 1;
            return highscoreRank;
         }
      }

      return 0;
   }

   public static boolean insertHighscore(String name) {
      // Shifts entries from the rank's index down by one, dropping the last, then writes the score
      // there: rank 4 moves indices 8..3 to 9..4 and fills index 3; false, with the table
      // untouched, when the score ranks nowhere.
      int rank = instance.findHighscoreRank();
      if(rank > 0) {
         --rank;

         for(int i = instance.highscoreScores.length - 2; i >= rank; --i) {
            instance.highscoreScores[i + 1] = instance.highscoreScores[i];
            instance.highscoreNames[i + 1] = instance.highscoreNames[i];
         }

         instance.highscoreScores[rank] = score;
         instance.highscoreNames[rank] = name;
         return true;
      } else {
         return false;
      }
   }

	/**
	 * Sizes the high-score arrays from the default table and starts idle; firstRun makes the first
	 * menu entry skip the game-over and completion messages.
	 */
	public GameScreen() {
		this.firstRun = true;
		this.initialized = false;
		this.state = 0;
		this.visible = true;
		score = 0;
		lives = 0;
		levelComplete = false;
		highscoreCount = defaultScores.length;
		this.highscoreNames = new String[highscoreCount];
		this.highscoreScores = new int[highscoreCount];
	}
}
