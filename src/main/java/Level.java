/*
 * Loads one level of a tile-map platform game from GameScreen.levelData, then runs it frame by
 * frame and draws it. decodeLevel run-length expands a 36 by 21 character map plus trailing values
 * and counts, and loadLevel turns that map into packed placement arrays, actors, pickups and
 * sprites. update handles pause-time key codes, level clear, actor, pickup and drop updates, whip
 * hits, spawners, the countdown and the camera, and returns a GameScreen screen state. paint draws
 * the same arrays offset by the camera, then a score bar. The map helpers convert 8.8 fixed-point
 * positions to map cells, where every third map row holds platforms and ladders and each group of
 * three rows spans 30 pixels.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Level {

    /**
     * Set when a type-1 pickup is collected while a player exists, and cleared by start and
     * restartAfterDeath; while it is set, handleCollision never rolls a type-1 drop.
     */
    public static boolean freezeActive;
    /**
     * Set when a type-9 pickup is collected while a player exists, and cleared by start and
     * restartAfterDeath; while it is set, handleCollision rolls no further type-9 drop.
     */
    public static boolean diamondTaken;
    public final int startDelay = 20;
    public final int spawnGap = 10;
    public final int timeStep = 30;
    public final int bonusStep = 15;
    public final int scoreStep = 1000;
    public final int lifeStep = 5;
    public final int hitStep = 5;
    public final int startScore = 40;
    public final int maxDelay = 10;
    public final int startLives = 68;
    public final int bossDelay = 11;
    public final int timeScale = 'a';
    public final int tickRate = 14;
    public final int initialCount = 50;
    public final int enemyLimit = 100;
    public final int respawnLimit = 50;
    /**
     * Number of background star positions. Each short packs an x byte in its low 8 bits and a y
     * byte in its high 8 bits, and paint scales both to the world size.
     */
    public static final int STAR_COUNT = 32;
    /**
     * The map is 36 by 21 characters, 756 cells. tileMap holds 5 more characters after them:
     * 756..758 give the enemy types and 760 the time limit.
     */
    public static final int MAP_COLS = 36;
    public static final int MAP_ROWS = 21;
    public static final int TILE_W = 6;
    public static final int TILE_H = 6;
    /**
     * Every three map rows form one 30-pixel band. Rows with index % 3 == 2 hold platforms and
     * ladders, and their surface lies LANE_OFFSETS[2] = 24 pixels below the band top.
     */
    public static final int ROW_H = 30;
    public static final int[] LANE_OFFSETS = {0, 12, 24};
    /**
     * World size in pixels: 36 columns of 6 pixels by 7 bands of 30 pixels.
     */
    public static final int WORLD_W = 216;
    public static final int WORLD_H = 210;
    /**
     * loadLevel refuses any index from this value up, and update turns that refusal into the end
     * of the game.
     */
    public static final int MAX_LEVELS = 20;
    public static final int MAP_DATA_SIZE = 761;
    public final int jumpLimit = 3;
    public final int clampLimit = 512;
    /**
     * Camera limits in 8.8 fixed point. Acceleration per frame is capped at 512 (2 pixels) and
     * speed at 1104 (about 4.3 pixels), and camGain 32 pulls by 32/256, one eighth of the
     * remaining distance.
     */
    public static final int maxCamStep = 512;
    public static final int maxCamVelocity = 1104;
    public static final int camGain = 32;
    /**
     * Filled at the end of each update and read only by paint, so the score bar shows the values
     * of the last update.
     */
    public final byte[] scoreDigits = new byte[5];
    public final byte[] timeDigits = new byte[2];
    public final byte[] blackDiamondDigits = new byte[2];
    /**
     * Set by the skip-level key code while paused, and consumed at the top of the next update that
     * has focus.
     */
    public boolean skipLevelPending;
    public boolean hasFocus;
    public boolean introActive;
    public boolean demoMode = false;
    public boolean running;
    /**
     * In demo mode the camera follows enemies[demoTarget] and moves on to the next non-null enemy
     * each time demoDelay drops below zero, every 101 camera updates.
     */
    public int demoDelay;
    /**
     * Set to 50 on load and on restart; update counts it down only while the player is dead.
     */
    public int deathTimer;
    public int demoTarget;
    public int levelIndex;
    /**
     * decodeLevel reads these from the level data and loadLevel sizes its arrays with them. It
     * then resets ornamentCount, enemyCount, pickupCount and spawnerCount and counts them again as
     * fill indices, and it reuses segmentCount for the number of distinct bar lengths.
     */
    public int segmentCount;
    public int blockCount;
    public int ladderCount;
    public int ornamentCount;
    public int enemyCount;
    public int pickupCount;
    public int spawnerCount;
    /**
     * Decoded map characters, row-major, followed by the trailing level values.
     */
    public char[] tileMap = new char[MAP_DATA_SIZE];
    public int[] playerStart = new int[2];
    /**
     * Set whenever updateCamera gets a new target. The spring step runs only while it is true.
     */
    public boolean cameraDirty = true;
    /**
     * cameraPos, targetPos and cameraVel hold 8.8 fixed-point values. cameraScreen holds cameraPos
     * in whole pixels after each camera update.
     */
    public int[] cameraScreen = new int[2];
    public int[] cameraPos = new int[2];
    public int[] targetPos = new int[2];
    public int[] cameraVel = new int[2];
    // placements are packed as y << 12 | x | sprite index << 24
    public int[] barPlacements = null;
    /**
     * Packed like barPlacements, except that bit 24 set marks a half ladder drawn with
     * ladderHalfSprite.
     */
    public int[] ladderPlacements = null;
    public int[] ornamentPlacements = null;
    /**
     * Packed as y << 12 | x in pixels, the top-left corner of the spawner sprite.
     */
    public int[] spawnerPositions = null;
    /**
     * Phase counter per spawner, stepped by updateSpawners. paint picks the spawner frame from it.
     */
    public int[] spawnerTimers = null;
    /**
     * Enemy held by each spawner, or null when the spawner is free. A level is not clear until
     * every entry is null.
     */
    public Actor[] spawnerOccupants = null;
    public Sprite platformSprite = null;
    public Sprite ladderSprite = null;
    public Sprite ladderHalfSprite = null;
    public Sprite[] ornamentSprites = new Sprite[2];
    public Sprite backgroundSprite = null;
    public Sprite kikuTrappedSprite = null;
    public Sprite kikuFreeSprite = null;
    public Sprite kikuDanceSprite = null;
    public Sprite spawnerBlinkSprite = null;
    public Sprite spawnerOpenSprite = null;
    /**
     * One strip sprite per distinct bar length, indexed by bits 24 and up of barPlacements.
     */
    public Sprite[] platformBars = null;
    public Sprite whiplashSprite = null;
    public Sprite livesIcon = null;
    public Sprite timeIcon = null;
    public Sprite diamondIcon = null;
    public Sprite digitSprite = null;
    public Actor player = null;
    public Actor[] enemies = null;
    public Pickup[] pickups = null;
    /**
     * Pool of 8 items reused for enemy drops. A state of 0 marks a free slot.
     */
    public Pickup[] dropItems;
    /**
     * Pixel position of the 'K' tile, on its ground. Kiku is drawn standing on it, and the camera
     * aims at it once the exit is reached.
     */
    public int[] exitPos;
    public int animTick;
    public boolean exitReached;
    /**
     * Chooses the Kiku sprite in paint: 0 trapped, 1 free, 2 dance. Reaching the exit sets 1, and
     * updateKiku moves it on to 2.
     */
    public int kikuState;
    public boolean danceDone;
    public boolean showWhiplash;
    public int[] whiplashPos;
    public int whiplashTick;
    /**
     * Enemy types read from tileMap 756..758 for the map tiles '0'..'2'. Each one is added to
     * Actor.TYPE_ENEMY.
     */
    public int[] enemyTypes;
    public short[] stars;
    public byte[] codeAddLife;
    public byte[] codeAddTime;
    public byte[] codeSkipLevel;
    public byte[] codeAddScore;
    public int frameCount;
    public int tickCounter;
    /**
     * timeLeft starts at 1000 * timeLimit and drops by frameDelta. frameDelta counts 2-millisecond
     * steps because the clock is halved, so one displayed unit lasts about two seconds.
     */
    public long timeLeft;
    public long timeLimit;
    public long lastTime;
    public boolean firstFrame;
    public boolean timerRunning;
    /**
     * Time between two updates in 2-millisecond steps; zero while paused.
     */
    public long frameDelta;
    /**
     * Each flag allows at most one drop of its kind. loadLevel sets all three, while
     * restartAfterDeath sets only the diamond and bolt flags again.
     */
    public boolean canSpawnDiamond;
    public boolean canSpawnBolt;
    public boolean canSpawnShield;
    /**
     * Frames left for the black diamond display. collectPickup sets it to 30 and update counts it
     * down.
     */
    public int bonusFlash;

    public Level() {
        this.skipLevelPending = false;
        this.hasFocus = false;
        this.introActive = false;
        // Eight reusable drop slots. loadLevel fills them with new Pickup objects and unload
        // empties them.
        this.dropItems = new Pickup[8];
        this.exitPos = new int[2];
        this.whiplashPos = new int[2];
        this.enemyTypes = new int[3];
        this.stars = new short[STAR_COUNT];
        // Key slots typed while paused: 0 left, 1 right, 2 up, 3 down.
        this.codeAddLife = new byte[]{2, 3, 3, 2, 1};
        this.codeAddTime = new byte[]{2, 3, 1, 1, 0};
        this.codeSkipLevel = new byte[]{1, 0, 1, 1, 1, 0};
        this.codeAddScore = new byte[]{1, 0, 1, 0, 3};
    }

    /**
     * Resets the level index and the static power-up flags, then loads level 0, or a random level
     * in demo mode.
     */
    public void start(boolean isDemo) {
        levelIndex = 0;
        freezeActive = false;
        diamondTaken = false;
        demoMode = isDemo;
        if (isDemo) {
            Sprite.clipWidth = HugoBDF.screenWidth;
            Sprite.clipHeight = HugoBDF.screenHeight;
            demoTarget = 0;
            demoDelay = 100;
            // nextInt() % 20 lies in -19..19, so Math.abs gives a level index from 0 to 19.
            loadLevel(Math.abs(HugoBDF.random.nextInt() % MAX_LEVELS));
        } else {
            Sprite.clipWidth = HugoBDF.screenWidth;
            Sprite.clipHeight = HugoBDF.screenHeight;
            loadLevel(levelIndex);
        }
    }

    public void close() {
        unload();
    }

    private boolean loadLevel(int levelNo) {
        skipLevelPending = false;
        // Any index of 20 or more returns false at once, which update treats as the end of the
        // game.
        if (levelNo < MAX_LEVELS) {
            // Each level gets a new random star layout.
            for (int x2 = 0; x2 < stars.length; x2++) {
                stars[x2] = (short) HugoBDF.random.nextInt();
            }
            // Fills tileMap and the seven counts that size the arrays below.
            decodeLevel(levelNo);
            // Stays true while the level is built and is cleared only after all arrays and sprites
            // are ready.
            GameScreen.pauseRequested = true;
            tickCounter = 0;
            exitReached = false;
            danceDone = false;
            animTick = 0;
            kikuState = 0;
            canSpawnDiamond = true;
            canSpawnBolt = true;
            canSpawnShield = true;
            if (demoMode) {
                // In normal play the intro lets the camera reach its target before the world
                // updates; demo mode skips it.
                introActive = false;
            } else {
                introActive = true;
            }
            showWhiplash = false;
            deathTimer = 50;
            // Spins until GameScreen.rendering is false, before the camera and the arrays that
            // paint reads are replaced.
            while (GameScreen.rendering) {
            }
            cameraPos[0] = 0;
            cameraPos[1] = 0;
            cameraScreen[0] = 0;
            cameraScreen[1] = 0;
            cameraVel[0] = 0;
            cameraVel[1] = 0;
            for (int j = 0; j < 3; j++) {
                enemyTypes[j] = tileMap[756 + j];
            }
            // The last map character gives the time limit; timeLeft is kept in 2-millisecond
            // steps.
            timeLimit = tileMap[760];
            timeLeft = 1000 * timeLimit;
            firstFrame = true;
            timerRunning = true;
            ladderPlacements = new int[ladderCount];
            barPlacements = new int[segmentCount];
            ornamentPlacements = new int[ornamentCount];
            pickups = new Pickup[pickupCount];
            spawnerPositions = new int[spawnerCount];
            spawnerTimers = new int[spawnerCount];
            spawnerOccupants = new Actor[spawnerCount];
            enemies = new Actor[enemyCount];
            // These four counts restart at zero and are counted again as the scan below fills each
            // array.
            ornamentCount = 0;
            enemyCount = 0;
            pickupCount = 0;
            spawnerCount = 0;
            // Only the two object rows of each band are scanned here (row % 3 != 2); the bar pass
            // below handles the platform rows.
            for (int row = 0; row < MAP_ROWS; row++) {
                for (int col = 0; col < MAP_COLS; col++) {
                    if (row % 3 != 2) {
                        char tile = charAt(col, row);
                        if (tile == 'A' || tile == 'B') {
                            if (tile == 'A') {
                                // Example: 'A' at column 5, row 4 packs y 30, x 32 and sprite 0.
                                // 'B' at the same cell is drawn 5 pixels higher, at x 34, with
                                // sprite 1.
                                ornamentPlacements[ornamentCount] = (row / 3) * ROW_H << 12 | col * TILE_W + 2 | tile - 'A' << 24;
                            } else {
                                ornamentPlacements[ornamentCount] = ((row / 3) * ROW_H - 5 << 12) | col * TILE_W + 4 | tile - 'A' << 24;
                            }
                            ornamentCount++;
                        }
                        if (tile == 'S') {
                            // Spawners use the band top as their y.
                            spawnerPositions[spawnerCount] = (row / 3) * ROW_H << 12 | col * TILE_W;
                            spawnerCount++;
                        }
                        if (tile == '0' || tile == '1' || tile == '2') {
                            // Enemies stand on the first platform at or below their band, found by
                            // groundYAt.
                            enemies[enemyCount] = Actor.create(Actor.TYPE_ENEMY + enemyTypes[tile - '0'], col * TILE_W, groundYAt(col, row));
                            enemyCount++;
                        }
                        if (tile >= 'a' && tile <= 't') {
                            // Letters 'a'..'t' become level pickups one tile to the right of their
                            // cell, and the letter offset 0..19 is passed on.
                            pickups[pickupCount] = Pickup.create(5, 1, tile - 'a', (col + 1) * TILE_W, groundYAt(col, row));
                            pickupCount++;
                        }
                        // No hero is created in demo mode, so player stays null after unload.
                        if (tile == 'P' && !demoMode) {
                            playerStart[0] = col * TILE_W;
                            playerStart[1] = groundYAt(col, row);
                            player = Actor.create(Actor.TYPE_HERO, playerStart[0], playerStart[1]);
                        }
                        if (tile == 'K') {
                            exitPos[0] = col * TILE_W;
                            exitPos[1] = groundYAt(col, row);
                        }
                    }
                }
            }
            platformSprite = SpriteLoader.load("InkaPlatform.kspr");
            ladderSprite = SpriteLoader.load("InkaLadder.kspr");
            ladderHalfSprite = SpriteLoader.load("InkaLadderHalf.kspr");
            ornamentSprites[0] = SpriteLoader.load("InkaOrnament.kspr");
            ornamentSprites[1] = SpriteLoader.load("InkaLight.kspr");
            backgroundSprite = SpriteLoader.load("InkaBG.kspr");
            spawnerBlinkSprite = SpriteLoader.load("InkaSpawnerBlink.kspr");
            spawnerOpenSprite = SpriteLoader.load("InkaSpawnerOpen.kspr");
            kikuTrappedSprite = SpriteLoader.load("KikuTrapped.kspr");
            kikuFreeSprite = SpriteLoader.load("KikuFree.kspr");
            kikuDanceSprite = SpriteLoader.load("KikuDance.kspr");
            whiplashSprite = SpriteLoader.load("HugoWhiplash.kspr");
            livesIcon = SpriteLoader.load("scoreLives.kspr");
            timeIcon = SpriteLoader.load("scoreTime.kspr");
            diamondIcon = SpriteLoader.load("PowerUpBlackDiamond.kspr");
            digitSprite = SpriteLoader.load("numbers.kspr");

            if (player != null) {
                player.prepare();
            }
            for (int j2 = 0; j2 < enemies.length; j2++) {
                if (enemies[j2] != null) {
                    enemies[j2].prepare();
                }
            }
            // Bar lengths that already have a strip. Its size comes from the decoded segment
            // count.
            int[] barShapeIds = new int[segmentCount];
            platformBars = new Sprite[blockCount];
            int ladderIdx = 0;
            int barIdx = 0;
            // From here segmentCount counts distinct bar lengths, which are also the indices into
            // platformBars.
            segmentCount = 0;
            // Seven bands; row segLevel*3+2 is the platform row of each band.
            for (int segLevel = 0; segLevel < 7; segLevel++) {
                for (int barTileX = 0; barTileX < MAP_COLS; barTileX++) {
                    int barRowY = (segLevel * 3) + 2;
                    char tileAt = charAt(barTileX, barRowY);
                    char prevTile = ' ';
                    char nextTile = barTileX < MAP_COLS - 1 ? charAt(barTileX + 1, barRowY) : ' ';
                    if (barTileX > 0) {
                        prevTile = charAt(barTileX - 1, barRowY);
                    }
                    // A ladder is full when 'H' also appears in row segLevel*3+4, the second row
                    // of the next band. Otherwise bit 24 marks it as a half ladder.
                    if (tileAt == 'H') {
                        if (charAt(barTileX, (segLevel * 3) + 4) == 'H') {
                            ladderPlacements[ladderIdx] = (segLevel * ROW_H) + LANE_OFFSETS[2] << 12 | barTileX * TILE_W;
                        } else {
                            ladderPlacements[ladderIdx] = (((segLevel * ROW_H) + LANE_OFFSETS[2]) << 12) | (barTileX * TILE_W) | 0x1000000;
                        }
                        ladderIdx++;
                    }
                    // A run starts at '=' or 'H' after a space, or at column 0, and needs a
                    // non-space tile after it, so a lone tile gets no bar.
                    if ((tileAt == '=' || tileAt == 'H') && prevTile == ' ') {
                        if (nextTile != ' ') {
                            // Counts consecutive '=' or 'H' tiles up to the right edge.
                            int segLen = 0;
                            int m = barTileX;
                            while (true) {
                                if (m < MAP_COLS) {
                                    char runTile = charAt(m, barRowY);
                                    if (runTile != '=' && runTile != 'H') {
                                        break;
                                    } else {
                                        segLen++;
                                    }
                                    m++;
                                } else {
                                    break;
                                }
                            }
                            // one bar sprite is built per distinct segment length
                            boolean isNewLength = true;
                            for (int k2 = 0; k2 < segmentCount; k2++) {
                                if (barShapeIds[k2] == segLen) {
                                    isNewLength = false;
                                }
                            }
                            // Example: runs of lengths 5, 3 and 5 build strips for 5 (id 0) and 3
                            // (id 1), and the third placement reuses id 0.
                            if (isNewLength) {
                                barShapeIds[segmentCount] = segLen;
                                platformBars[segmentCount] = platformSprite.createStrip(segLen);
                                barPlacements[barIdx] = segLevel * ROW_H + LANE_OFFSETS[2] << 12 | (barTileX * TILE_W) | (segmentCount << 24);
                                barIdx++;
                                segmentCount++;
                            } else {
                                int k = 0;
                                while (true) {
                                    if (k < segmentCount) {
                                        if (barShapeIds[k] == segLen) {
                                            barPlacements[barIdx] = segLevel * ROW_H + LANE_OFFSETS[2] << 12 | (barTileX * TILE_W) | (k << 24);
                                            barIdx++;
                                            break;
                                        }
                                        k++;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fresh pool objects for each level.
            for (int j3 = 0; j3 < dropItems.length; j3++) {
                dropItems[j3] = new Pickup();
            }
            // Marks the level pickup with the lowest order as the active one.
            activateNextPickup();
            GameScreen.pauseRequested = false;
            running = true;
            return true;
        }
        return false;
    }

    /**
     * Restores the level after a lost life: enemies and player reset, drops emptied, the clock
     * refilled and re-based, and the power-up flags cleared. Score and canSpawnShield are kept.
     */
    private void restartAfterDeath() {
        if (enemies != null) {
            for (int x = 0; x < enemies.length; x++) {
                enemies[x].reset();
            }
        }
        if (dropItems != null) {
            for (int x2 = 0; x2 < dropItems.length; x2++) {
                dropItems[x2].state = 0;
            }
        }
        deathTimer = 50;
        timeLeft = 1000 * timeLimit;
        firstFrame = true;
        timerRunning = true;
        freezeActive = false;
        diamondTaken = false;
        canSpawnDiamond = true;
        canSpawnBolt = true;
        if (pickups != null) {
            // Every level pickup returns to state 1, so items taken before the death count as left
            // again. Then one of them is made active.
            for (int x3 = 0; x3 < pickups.length; x3++) {
                pickups[x3].state = 1;
            }
            activateNextPickup();
        }
        if (player != null) {
            player.reset();
        }
    }

    public void unload() {
        // Clearing running first makes paint skip drawing. pauseRequested stays set until the next
        // loadLevel clears it.
        running = false;
        GameScreen.pauseRequested = true;
        // The same spin as in loadLevel, so that paint is not in the middle of a frame while the
        // references are dropped.
        while (GameScreen.rendering) {
        }
        kikuTrappedSprite = null;
        kikuFreeSprite = null;
        kikuDanceSprite = null;
        spawnerBlinkSprite = null;
        spawnerOpenSprite = null;
        backgroundSprite = null;
        platformSprite = null;
        whiplashSprite = null;
        timeIcon = null;
        livesIcon = null;
        diamondIcon = null;
        if (pickups != null) {
            for (int j = 0; j < pickups.length; j++) {
                if (pickups[j] != null) {
                    pickups[j].reset();
                    pickups[j] = null;
                }
            }
        }
        pickups = null;
        // Drop slots become null here and are refilled only by loadLevel.
        for (int j2 = 0; j2 < dropItems.length; j2++) {
            if (dropItems[j2] != null) {
                dropItems[j2].reset();
                dropItems[j2] = null;
            }
        }
        // The bar strips come from createStrip, so each one is released before it is dropped.
        if (platformBars != null) {
            for (int j3 = 0; j3 < platformBars.length; j3++) {
                if (platformBars[j3] != null) {
                    platformBars[j3].release();
                    platformBars[j3] = null;
                }
            }
        }
        platformBars = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (enemies != null) {
            for (int j4 = 0; j4 < enemies.length; j4++) {
                if (enemies[j4] != null) {
                    enemies[j4].release();
                    enemies[j4] = null;
                }
            }
        }
        enemies = null;
        spawnerTimers = null;
        spawnerPositions = null;
        spawnerOccupants = null;
        pickups = null;
        ornamentPlacements = null;
        barPlacements = null;
        ladderPlacements = null;
    }

    /**
     * Returns GameScreen's menu state when the game ends (no lives left or no further level), and
     * its play state to keep running. Level code and restart requests are acted on only while the
     * argument is true.
     */
    public int update(boolean hasFocus) {
        this.hasFocus = hasFocus;
        // Counts the black diamond display down once per update, focus or not.
        if (bonusFlash > 0) {
            bonusFlash--;
        }
        if (hasFocus) {
            // The right soft key calls GameScreen.onVisibilityChanged(true).
            if (HugoBDF.isJustPressed(HugoBDF.keyIndexSoftRight)) {
                GameScreen.onVisibilityChanged(true);
            }
            if (skipLevelPending) {
                skipLevelPending = false;
                unload();
                levelIndex++;
                // skipLevelPending advances to the next level, wrapping to 0 at 60. loadLevel
                // still ends the game for any index of 20 or more.
                if (levelIndex >= 60) {
                    levelIndex = 0;
                }
                if (!loadLevel(levelIndex)) {
                    GameScreen.levelComplete = true;
                    return GameScreen.screenStateMenu;
                }
                // After a skip, the rest of the frame is not run and the new level starts on the
                // next update.
                return GameScreen.screenStatePlay;
            }
        }
        // While introActive, only the camera moves; the intro ends once isCameraNearTarget is
        // true.
        if (!introActive) {
            if (!demoMode && !GameScreen.paused) {
                // The level is clear when no level pickup has a nonzero state, no enemy is active,
                // no spawner holds an enemy and no drop is still out.
                if (!hasPickupsLeft()) {
                    boolean allClear = true;
                    for (int j = 0; j < enemies.length; j++) {
                        if (enemies[j].active) {
                            allClear = false;
                        }
                    }
                    for (int j2 = 0; j2 < spawnerOccupants.length; j2++) {
                        if (spawnerOccupants[j2] != null) {
                            allClear = false;
                        }
                    }
                    for (int j3 = 0; j3 < dropItems.length; j3++) {
                        if (dropItems[j3].state != 0) {
                            allClear = false;
                        }
                    }
                    if (allClear) {
                        // The first clear stops the clock and frees Kiku. From then on
                        // updateCamera aims at exitPos, and updateKiku runs instead of the player.
                        if (!exitReached) {
                            exitReached = true;
                            timerRunning = false;
                            kikuState = 1;
                        }
                        // updateKiku sets danceDone after the dance. The next level then loads,
                        // and index 20 ends the game with levelComplete set.
                        if (danceDone) {
                            unload();
                            levelIndex++;
                            if (!loadLevel(levelIndex)) {
                                GameScreen.levelComplete = true;
                                return GameScreen.screenStateMenu;
                            }
                            return GameScreen.screenStatePlay;
                        }
                    }
                }
                if (exitReached) {
                    updateKiku();
                } else if (player != null) {
                    player.update(this, null);
                }
            }
            // While GameScreen.paused is set, the world is frozen. Only the key sequences are
            // checked, and the clock keeps re-basing so the frozen time is not charged.
            if (!GameScreen.paused) {
                // Enemies, pickups and drops also update in demo mode, where player may be null.
                for (int j4 = 0; j4 < enemies.length; j4++) {
                    enemies[j4].update(this, player);
                }
                for (int j5 = 0; j5 < pickups.length; j5++) {
                    pickups[j5].update(this, player);
                }
                for (int j6 = 0; j6 < dropItems.length; j6++) {
                    if (dropItems[j6] != null) {
                        dropItems[j6].update(this, player);
                    }
                }
                checkWhipHits();
                updateSpawners();
                // The halved clock counts 2-millisecond steps; 40 ms between updates gives a
                // frameDelta of 20.
                long currentTime = System.currentTimeMillis() >> 1;
                // After a load, a restart or a time pickup, the first update only sets the base,
                // so the gap before it is not charged.
                if (firstFrame) {
                    lastTime = currentTime;
                    firstFrame = false;
                }
                frameDelta = currentTime - lastTime;
                lastTime = currentTime;
                if (timeLeft > 0 && timerRunning && !demoMode) {
                    timeLeft -= frameDelta;
                    // When time runs out, every level pickup is cleared, which also makes
                    // hasPickupsLeft false, and every enemy gets timeUp.
                    if (timeLeft <= 0) {
                        HugoBDF.getSoundPlayer().play(9);
                        for (int i21 = 0; i21 < pickups.length; i21++) {
                            pickups[i21].state = 0;
                        }
                        for (int i22 = 0; i22 < enemies.length; i22++) {
                            enemies[i22].timeUp = true;
                        }
                        timeLeft = 0;
                    }
                }
            } else {
                // Moving lastTime each paused frame keeps the pause out of the next frameDelta.
                lastTime = System.currentTimeMillis() >> 1;
                frameDelta = 0;
                // Each matched code clears the key buffer so that it fires once. Lives are capped
                // at 99 here.
                if (HugoBDF.matchesKeyBuffer(codeAddLife)) {
                    if (GameScreen.lives < 99) {
                        GameScreen.lives++;
                    }
                    HugoBDF.clearKeyBuffer();
                }
                if (HugoBDF.matchesKeyBuffer(codeAddTime)) {
                    // 99000 steps shows as 99 on the score bar.
                    timeLeft = 99000;
                    HugoBDF.clearKeyBuffer();
                }
                // Sets only the flag; the level changes at the top of a later update with focus.
                if (HugoBDF.matchesKeyBuffer(codeSkipLevel)) {
                    skipLevelPending = true;
                    HugoBDF.clearKeyBuffer();
                    GameScreen.onVisibilityChanged(false);
                }
                if (HugoBDF.matchesKeyBuffer(codeAddScore)) {
                    GameScreen.score += 1000;
                    HugoBDF.clearKeyBuffer();
                }
            }
        }
        if (!GameScreen.paused) {
            updateCamera();
            if (introActive && isCameraNearTarget()) {
                introActive = false;
            }
        }
        // A dead player (STATE_DEAD) waits 50 frames before a life is taken. This line needs a
        // non-null player outside demo mode.
        if (!demoMode && !GameScreen.paused && player.getState() == Actor.STATE_DEAD) {
            deathTimer--;
            if (deathTimer < 0) {
                GameScreen.lives--;
                if (GameScreen.lives < 0) {
                    // Fewer than zero lives end the game without setting levelComplete.
                    return GameScreen.screenStateMenu;
                }
                restartAfterDeath();
            }
        }
        // Example: a score of 12345 gives the digits 1, 2, 3, 4, 5. Higher scores show only their
        // last five digits.
        scoreDigits[0] = (byte) ((GameScreen.score / 10000) % 10);
        scoreDigits[1] = (byte) ((GameScreen.score / 1000) % 10);
        scoreDigits[2] = (byte) ((GameScreen.score / 100) % 10);
        scoreDigits[3] = (byte) ((GameScreen.score / 10) % 10);
        scoreDigits[4] = (byte) (GameScreen.score % 10);
        // Example: a timeLeft of 37500 shows 3 and 7.
        timeDigits[0] = (byte) ((timeLeft / 10000) % 10);
        timeDigits[1] = (byte) ((timeLeft / 1000) % 10);
        // These digits show GameScreen.blackDiamonds, the count of type-0 drops taken. They are
        // only drawn while bonusFlash is running.
        blackDiamondDigits[0] = (byte) ((GameScreen.blackDiamonds / 10) % 10);
        blackDiamondDigits[1] = (byte) (GameScreen.blackDiamonds % 10);
        return GameScreen.screenStatePlay;
    }

    public void paint(Graphics g) {
        // Counts every paint call, running or not. Animated ornaments advance one frame per two
        // paints.
        frameCount++;
        // Nothing is drawn without a Graphics object or while the level is unloaded.
        if (g != null && running) {
            g.setClip(0, 0, Sprite.clipWidth, Sprite.clipHeight);
            // Camera position in whole pixels, subtracted from every world position below.
            int gx = cameraPos[0] >> 8;
            int gy = cameraPos[1] >> 8;
            g.setColor(7822664);
            g.fillRect(0, 0, Sprite.clipWidth, Sprite.clipHeight);
            int k = 0;
            while (k < stars.length) {
                // Example: a star of 0x4080 lands at x 128*216>>8 = 108 and y 64*210>>8 = 52.
                int sx = ((stars[k] & 255) * WORLD_W) >> 8;
                int sy = (((stars[k] >> 8) & 255) * WORLD_H) >> 8;
                backgroundSprite.setPosition(sx - gx, sy - gy);
                backgroundSprite.paint(g);
                k++;
            }
            // Draw order is stars, still ornaments, bars, spawners, animated ornaments, Kiku,
            // ladders, pickups, drops, enemies, player, whiplash and score bar, each drawn over
            // the ones before it.
            for (int k2 = 0; k2 < ornamentPlacements.length; k2++) {
                int sprID = (ornamentPlacements[k2] >> 24) & 1;
                // Single-frame ornaments are drawn here, beneath the bars; animated ones follow
                // after the spawners.
                if (ornamentSprites[sprID].frameCount <= 1) {
                    ornamentSprites[sprID].setPosition((ornamentPlacements[k2] & 4095) - gx, ((ornamentPlacements[k2] >> 12) & 4095) - gy);
                    ornamentSprites[sprID].setFrame(0);
                    ornamentSprites[sprID].paint(g);
                }
            }
            for (int k3 = 0; k3 < barPlacements.length; k3++) {
                int sx2 = (barPlacements[k3] & 4095) - gx;
                int sy2 = ((barPlacements[k3] >> 12) & 4095) - gy;
                int sprID2 = (barPlacements[k3] >> 24) & 255;
                platformBars[sprID2].setPosition(sx2, sy2);
                platformBars[sprID2].paint(g);
            }
            for (int k4 = 0; k4 < spawnerPositions.length; k4++) {
                int sx3 = (spawnerPositions[k4] & 4095) - gx;
                int sy3 = ((spawnerPositions[k4] >> 12) & 4095) - gy;
                // The blink phase shows timer>>1 modulo the frame count. In the open phase the low
                // byte picks the frame, capped at the last one; when closing, the low byte counts
                // down, so the frames play backward.
                if (spawnerTimers[k4] < 256) {
                    spawnerBlinkSprite.setFrame(((spawnerTimers[k4] & 255) >> 1) % spawnerBlinkSprite.frameCount);
                    spawnerBlinkSprite.setPosition(sx3, sy3);
                    spawnerBlinkSprite.paint(g);
                } else {
                    int frame = spawnerTimers[k4] & 255;
                    if (frame >= spawnerOpenSprite.frameCount) {
                        frame = spawnerOpenSprite.frameCount - 1;
                    }
                    spawnerOpenSprite.setFrame(frame);
                    spawnerOpenSprite.setPosition(sx3, sy3);
                    spawnerOpenSprite.paint(g);
                }
            }
            for (int k5 = 0; k5 < ornamentPlacements.length; k5++) {
                int sprID3 = (ornamentPlacements[k5] >> 24) & 1;
                if (ornamentSprites[sprID3].frameCount > 1) {
                    ornamentSprites[sprID3].setPosition((ornamentPlacements[k5] & 4095) - gx, ((ornamentPlacements[k5] >> 12) & 4095) - gy);
                    ornamentSprites[sprID3].setFrame((frameCount >> 1) % ornamentSprites[sprID3].frameCount);
                    ornamentSprites[sprID3].paint(g);
                }
            }
            // Kiku's sprites are raised by their height so that the feet rest on exitPos.
            int dx = exitPos[0] - gx;
            int dy = exitPos[1] - gy;
            switch (kikuState) {
                case 0:
                    kikuTrappedSprite.setPosition(dx, dy - kikuTrappedSprite.height);
                    kikuTrappedSprite.paint(g);
                    break;
                case 1:
                    // Each frame of the free and dance animations lasts four ticks of animTick.
                    kikuFreeSprite.setFrame((animTick >> 2) % kikuFreeSprite.frameCount);
                    kikuFreeSprite.setPosition(dx, dy - kikuFreeSprite.height);
                    kikuFreeSprite.paint(g);
                    break;
                case 2:
                    kikuDanceSprite.setFrame((animTick >> 2) % kikuDanceSprite.frameCount);
                    kikuDanceSprite.setPosition(dx, dy - kikuDanceSprite.height);
                    kikuDanceSprite.paint(g);
                    break;
                default:
                    break;
            }
            for (int k6 = 0; k6 < ladderPlacements.length; k6++) {
                int sx4 = (ladderPlacements[k6] & 4095) - gx;
                int sy4 = ((ladderPlacements[k6] >> 12) & 4095) - gy;
                // Any bit above bit 23 marks a half ladder.
                if ((ladderPlacements[k6] & ~0xffffff) == 0) {
                    ladderSprite.setPosition(sx4, sy4);
                    ladderSprite.paint(g);
                } else {
                    ladderHalfSprite.setPosition(sx4, sy4);
                    ladderHalfSprite.paint(g);
                }
            }
            for (int k7 = 0; k7 < pickups.length; k7++) {
                if (pickups[k7] != null) {
                    pickups[k7].paint(g, this);
                }
            }
            for (int k8 = 0; k8 < dropItems.length; k8++) {
                if (dropItems[k8] != null) {
                    dropItems[k8].paint(g, this);
                }
            }
            for (int k9 = 0; k9 < enemies.length; k9++) {
                enemies[k9].paint(g, this);
            }
            if (player != null) {
                player.paint(g, this);
            }
            // The whiplash advances one frame per paint rather than per update and hides itself
            // after its last frame.
            if (showWhiplash) {
                whiplashSprite.setPosition(whiplashPos[0] - gx, whiplashPos[1] - gy);
                whiplashSprite.setFrame(whiplashTick++);
                if (whiplashTick >= whiplashSprite.frameCount) {
                    showWhiplash = false;
                }
                whiplashSprite.paint(g);
            }
            // Demo mode shows no score bar.
            if (!demoMode) {
                g.setFont(HugoBDF.getFont(4));
                g.setClip(0, 0, HugoBDF.screenWidth, HugoBDF.screenHeight);
                g.setColor(3158064);
                int scoreBar = 15;
                // The bar polygon reaches one pixel beyond the screen edges. Without
                // DirectGraphics no bar background is drawn, but the icons and digits still are.
                int polyX[] = {-1, HugoBDF.screenWidth, HugoBDF.screenWidth, -1};
                int polyY[] = {HugoBDF.screenHeight - scoreBar - 1, HugoBDF.screenHeight - scoreBar - 1, HugoBDF.screenHeight + 1, HugoBDF.screenHeight + 1};
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                if (dg != null) {
                    // translucent score bar background
                    dg.fillPolygon(polyX, 0, polyY, 0, 4, 0x80303030);
                }
                int ybase = Sprite.clipHeight - scoreBar;
                // For 30 frames after a type-0 pickup, the time slot shows the black diamond icon
                // and the count in GameScreen.blackDiamonds instead.
                if (bonusFlash > 0) {
                    // The time slot icon sits at x 68 and its two digits at x 79 and 85; the bonus
                    // display reuses the same positions.
                    diamondIcon.setPosition(67 + 1, ybase + ((scoreBar - livesIcon.height) >> 1));
                    diamondIcon.paint(g);
                } else {
                    timeIcon.setPosition(67 + 1, ybase + ((scoreBar - timeIcon.height) >> 1));
                    timeIcon.paint(g);
                }
                livesIcon.setPosition(40, ybase + ((scoreBar - livesIcon.height) >> 1));
                livesIcon.paint(g);
                // Five score digits at x 5, 11, 17, 23 and 29.
                int tx2 = 5;
                int ybase2 = ybase + 4;
                for (int k10 = 0; k10 < scoreDigits.length; k10++) {
                    digitSprite.setPosition(tx2, ybase2);
                    digitSprite.setFrame(scoreDigits[k10]);
                    digitSprite.paint(g);
                    tx2 += 6;
                }
                if (bonusFlash > 0) {
                    digitSprite.setPosition(78 + 1, ybase2);
                    digitSprite.setFrame(blackDiamondDigits[0]);
                    digitSprite.paint(g);
                    digitSprite.setPosition(84 + 1, ybase2);
                    digitSprite.setFrame(blackDiamondDigits[1]);
                    digitSprite.paint(g);
                } else {
                    digitSprite.setPosition(78 + 1, ybase2);
                    digitSprite.setFrame(timeDigits[0]);
                    digitSprite.paint(g);
                    digitSprite.setPosition(84 + 1, ybase2);
                    digitSprite.setFrame(timeDigits[1]);
                    digitSprite.paint(g);
                }
                // The lives digit sits at x 50, next to the lives icon at x 40.
                digitSprite.setPosition(48 + 2, ybase2);
                // One digit: more than nine lives show as 9.
                digitSprite.setFrame(Math.min(GameScreen.lives, 9));
                digitSprite.paint(g);
            }
        }
    }

    public void updateCamera() {
        if (player != null) {
            // The camera aims at the exit once it is reached, and otherwise at the player's view
            // target.
            if (exitReached) {
                targetPos[0] = exitPos[0] << 8;
                targetPos[1] = exitPos[1] << 8;
            } else {
                player.copyViewTarget(targetPos);
            }
            // gameWidth << 7 is half the width in 8.8 fixed point, so the target becomes the
            // top-left corner of a view centred on it; a width of 128 subtracts 64 pixels.
            targetPos[0] = targetPos[0] - (HugoBDF.gameWidth << 7);
            targetPos[1] = targetPos[1] - (HugoBDF.gameHeight << 7);
            cameraDirty = true;
        }
        // In demo mode the target is an enemy. The do-while skips null slots and wraps to index 0.
        if (demoMode) {
            demoDelay--;
            if (demoDelay < 0) {
                demoDelay = 100;
                do {
                    demoTarget++;
                    if (demoTarget >= enemies.length) {
                        demoTarget = 0;
                    }
                } while (enemies[demoTarget] == null);
            }
            enemies[demoTarget].copyPosition(targetPos);
            targetPos[0] = targetPos[0] - (HugoBDF.gameWidth << 7);
            targetPos[1] = targetPos[1] - (HugoBDF.gameHeight << 7);
            cameraDirty = true;
        }
        if (cameraDirty) {
            // Spring step. Example: a target 80 pixels ahead (20480) gives 20480*32>>8 = 2560,
            // capped to 512. Speed becomes 512 and is damped to 320, so the camera moves 1.25
            // pixels that frame.
            int dx = ((targetPos[0] - cameraPos[0]) * camGain) >> 8;
            int dy = ((targetPos[1] - cameraPos[1]) * camGain) >> 8;
            if (dx < -maxCamStep) {
                dx = -maxCamStep;
            }
            if (dx > maxCamStep) {
                dx = maxCamStep;
            }
            if (dy < -maxCamStep) {
                dy = -maxCamStep;
            }
            if (dy > maxCamStep) {
                dy = maxCamStep;
            }
            cameraVel[0] = cameraVel[0] + dx;
            cameraVel[1] = cameraVel[1] + dy;
            // Damping removes 96/256, that is 37.5 percent, of the speed each frame before the
            // speed cap.
            cameraVel[0] = cameraVel[0] - ((cameraVel[0] * 96) >> 8);
            cameraVel[1] = cameraVel[1] - ((cameraVel[1] * 96) >> 8);
            if (cameraVel[0] < -maxCamVelocity) {
                cameraVel[0] = -maxCamVelocity;
            }
            if (cameraVel[0] > maxCamVelocity) {
                cameraVel[0] = maxCamVelocity;
            }
            if (cameraVel[1] < -maxCamVelocity) {
                cameraVel[1] = -maxCamVelocity;
            }
            if (cameraVel[1] > maxCamVelocity) {
                cameraVel[1] = maxCamVelocity;
            }
            cameraPos[0] = cameraPos[0] + cameraVel[0];
            cameraPos[1] = cameraPos[1] + cameraVel[1];
            // Keeps the view inside the world and stops the speed on the clamped axis.
            if (cameraPos[0] < 0) {
                cameraPos[0] = 0;
                cameraVel[0] = 0;
            }
            if (cameraPos[0] >> 8 > WORLD_W - Sprite.clipWidth) {
                cameraPos[0] = (WORLD_W - Sprite.clipWidth) << 8;
                cameraVel[0] = 0;
            }
            if (cameraPos[1] < 0) {
                cameraPos[1] = 0;
                cameraVel[1] = 0;
            }
            // The view may go 15 pixels below the world, the same height as the score bar drawn by
            // paint.
            if (cameraPos[1] >> 8 > (WORLD_H - Sprite.clipHeight) + 15) {
                cameraPos[1] = ((WORLD_H - Sprite.clipHeight) + 15) << 8;
                cameraVel[1] = 0;
            }
        }
        cameraScreen[0] = cameraPos[0] >> 8;
        cameraScreen[1] = cameraPos[1] >> 8;
    }

    /**
     * At most one enemy is hit per call: the whipped one nearest the player on x. The first hit
     * stuns it (STATE_STUNNED), a second hit sets STATE_KNOCKED, and it is knocked away from the
     * player at 2 px per frame.
     */
    private void checkWhipHits() {
        // 1000 pixels is larger than any distance in the 216-pixel world, so any whipped enemy
        // beats it. player must be non-null whenever an enemy is whipped.
        int minDist = 1000;
        int closest = -1;
        for (int k = 0; k < enemies.length; k++) {
            if (enemies[k].whipped) {
                if (enemies[k].getState() != Actor.STATE_KNOCKED) {
                    int distance = Math.abs((player.getPosition()[0] - enemies[k].getPosition()[0]) >> 8);
                    if (distance < minDist) {
                        minDist = distance;
                        closest = k;
                    }
                }
            }
        }
        if (closest != -1 && enemies[closest].getState() != Actor.STATE_KNOCKED) {
            if (enemies[closest].getState() == Actor.STATE_STUNNED) {
                enemies[closest].setState(Actor.STATE_KNOCKED);
            } else {
                enemies[closest].setState(Actor.STATE_STUNNED);
            }
            // An enemy to the right of the player gets +512, 2 pixels per frame to the right;
            // otherwise it moves left.
            if (player.getPosition()[0] - enemies[closest].getPosition()[0] < 0) {
                enemies[closest].setSpeedX(512);
            } else {
                enemies[closest].setSpeedX(-512);
            }
            startWhiplash(enemies[closest].getPosition());
            // hitLanded stops handleCollision from marking more enemies as whipped during this
            // swing.
            player.hitLanded = true;
            HugoBDF.getSoundPlayer().play(6);
        }
    }

    /**
     * Inactive enemies not already in a spawner (STATE_LEAVING and STATE_WAITING) are sent to the
     * free spawner nearest the player, by squared pixel distance. This happens only while pickups
     * remain.
     */
    private void updateSpawners() {
        if (player != null) {
            for (int k = 0; k < enemies.length; k++) {
                if (!enemies[k].active && enemies[k].getState() != Actor.STATE_LEAVING && enemies[k].getState() != Actor.STATE_WAITING) {
                    if (hasPickupsLeft()) {
                        int spawner = -1;
                        // Start value above any squared distance in the world, since 216² + 210²
                        // is under 100000.
                        int minDist = 9999999;
                        int bestX = 0;
                        int bestY = 0;
                        for (int k2 = 0; k2 < spawnerPositions.length; k2++) {
                            if (spawnerOccupants[k2] == null) {
                                int spawnerX = spawnerPositions[k2] & 4095;
                                int spawnerY = (spawnerPositions[k2] >> 12) & 4095;
                                int dx = (player.getPosition()[0] >> 8) - spawnerX;
                                int dy = (player.getPosition()[1] >> 8) - spawnerY;
                                // Squared distance is enough for comparing. Example: dx 30 and dy
                                // 40 give 2500.
                                int distance = (dx * dx) + (dy * dy);
                                if (distance < minDist) {
                                    // The enemy is placed at the horizontal centre of the spawner,
                                    // at its bottom edge, in 8.8 fixed point.
                                    bestX = spawnerX + (spawnerBlinkSprite.width >> 1);
                                    bestY = spawnerY + spawnerBlinkSprite.height;
                                    minDist = distance;
                                    spawner = k2;
                                }
                            }
                        }
                        if (spawner != -1) {
                            // The timer restarts at the blink phase for the new occupant.
                            spawnerTimers[spawner] = 0;
                            spawnerOccupants[spawner] = enemies[k];
                            enemies[k].setState(Actor.STATE_WAITING);
                            enemies[k].setPosition(bestX << 8, bestY << 8);
                        }
                    }
                }
            }
        }
        // timer < 256: blinking, < 512: opening, above: closing again
        for (int k3 = 0; k3 < spawnerPositions.length; k3++) {
            if (spawnerOccupants[k3] != null) {
                if (spawnerTimers[k3] < 256) {
                    spawnerTimers[k3] = spawnerTimers[k3] + 1;
                    // Blinking lasts frameCount*2*6 updates, six cycles at two updates per frame;
                    // 4 frames give 48 updates, then the timer jumps to 256.
                    if (spawnerTimers[k3] >= spawnerBlinkSprite.frameCount * 2 * 6) {
                        spawnerTimers[k3] = 256;
                    }
                } else {
                    if (spawnerTimers[k3] < 512) {
                        spawnerTimers[k3] = spawnerTimers[k3] + 1;
                        // The occupant is switched to STATE_LEAVING when the opening animation
                        // reaches its last frame.
                        if ((spawnerTimers[k3] & 255) == spawnerOpenSprite.frameCount) {
                            spawnerOccupants[k3].setState(Actor.STATE_LEAVING);
                        }
                        // Once the occupant leaves both spawner states, the timer jumps to 512
                        // plus the last open frame so that closing starts.
                        if (spawnerOccupants[k3].getState() != Actor.STATE_LEAVING && spawnerOccupants[k3].getState() != Actor.STATE_WAITING) {
                            spawnerTimers[k3] = 512 + (spawnerOpenSprite.frameCount - 1);
                        }
                    } else {
                        // Closing counts down through the open frames; below 512 the spawner is
                        // freed. Example: 5 frames give 516 down to 512, then reset.
                        spawnerTimers[k3] = spawnerTimers[k3] - 1;
                        if (spawnerTimers[k3] < 512) {
                            spawnerTimers[k3] = 0;
                            spawnerOccupants[k3] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only once the camera is near the exit. Example: with 6 frames, the free animation ends
     * at animTick 24; the dance then plays four times and ends when animTick reaches 96.
     */
    private void updateKiku() {
        if (exitReached && isCameraNearTarget()) {
            countTimeBonus();
            if (kikuState == 1) {
                animTick++;
                if (animTick >> 2 >= kikuFreeSprite.frameCount) {
                    kikuState = 2;
                    animTick = 0;
                }
            } else if (kikuState == 2) {
                animTick++;
                if (animTick >> 2 >= kikuDanceSprite.frameCount << 2) {
                    danceDone = true;
                }
            }
        }
    }

    /**
     * After the clock stops, every second call turns 1000 steps of time, one displayed unit, into
     * 5 points. Example: 12500 left gives 12 steps and 60 points, and the last 500 are dropped
     * without points.
     */
    private void countTimeBonus() {
        tickCounter++;
        if (tickCounter > 1 && !timerRunning && timeLeft > 0) {
            tickCounter = 0;
            timeLeft -= 1000;
            if (timeLeft >= 0) {
                GameScreen.score += 5;
            } else {
                timeLeft = 0;
            }
        }
    }

    /**
     * Null slots are skipped, and state 0 means collected.
     */
    public boolean hasPickupsLeft() {
        for (int k = 0; k < pickups.length; k++) {
            if (pickups[k] != null && pickups[k].state != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the lowest order among uncollected level pickups, keeping the first index on ties; an
     * order of 1000 or more is never picked. Example: orders 3, 1 and 1 pick index 1. The chosen
     * pickup gets state 2, which collectPickup pays double.
     */
    public boolean activateNextPickup() {
        int minPriority = 1000;
        int bestIndex = -1;
        for (int k = 0; k < pickups.length; k++) {
            if (!(pickups[k] == null || pickups[k].order >= minPriority || pickups[k].state == 0)) {
                minPriority = pickups[k].order;
                bestIndex = k;
            }
        }
        if (bestIndex == -1) {
            return false;
        }
        pickups[bestIndex].state = 2;
        return true;
    }

    /**
     * Centred on the source's x and 9 pixels above its y. A new whiplash is ignored while one is
     * still showing.
     */
    private void startWhiplash(int[] source) {
        if (!showWhiplash) {
            showWhiplash = true;
            whiplashPos[0] = (source[0] >> 8) - (whiplashSprite.width >> 1);
            whiplashPos[1] = ((source[1] >> 8) - 9) - (whiplashSprite.height >> 1);
            whiplashTick = 0;
        }
    }

    /**
     * True when the camera is within half a screen of its target on both axes.
     */
    private boolean isCameraNearTarget() {
        int diffX = Math.abs(targetPos[0] - cameraPos[0]) >> 8;
        int diffY = Math.abs(targetPos[1] - cameraPos[1]) >> 8;
        return diffX < Sprite.clipWidth >> 1 && diffY < Sprite.clipHeight >> 1;
    }

    /**
     * x is a column and z a map row. The search starts at the platform row of z's band and moves
     * down a band at a time. Example: z 4 checks row 5 for y 54, then row 8 for y 84; with no
     * platform it returns -1.
     */
    public int groundYAt(int x, int z) {
        int ty = z - (z % 3);
        for (int ty2 = ty + 2; ty2 < MAP_ROWS; ty2 += 3) {
            char tile = charAt(x, ty2);
            if (tile == '=' || tile == 'H') {
                return ((ty2 / 3) * ROW_H) + LANE_OFFSETS[2];
            }
        }
        return -1;
    }

    /**
     * Takes 8.8 positions and checks only the platform row of the band containing yPos. Columns
     * past the map read as a space and return -1.
     */
    public int platformYAt(int xPos, int yPos) {
        int ty = yPos >> 8;
        int row = ty / ROW_H;
        int ty2 = row * 3;
        char tile = ' ';
        int tx = (xPos >> 8) / TILE_W;
        if (tx < MAP_COLS) {
            tile = charAt(tx, ty2 + 2);
        }
        if (tile == '=' || tile == 'H') {
            return (row * ROW_H) + LANE_OFFSETS[2];
        }
        return -1;
    }

    /**
     * Shifting (y/30) right by 8 gives the band of an 8.8 y. Example: y pixel 55 gives band 1 at
     * 25 pixels in, which is lane 2 (over 24), so index[1] = 5. Lane 0 covers 0..12 pixels and
     * lane 1 covers 13..24.
     */
    public int toTileCoords(int[] fpos, int[] index) {
        int row = fpos[1] / ROW_H >> 8;
        int ty = fpos[1] - ((row * ROW_H) << 8);
        int roundedY = ty >> 8;

        int lane = 0;
        if (roundedY > LANE_OFFSETS[1]) {
            lane = 1;
        }
        if (roundedY > LANE_OFFSETS[2]) {
            lane++;
        }
        index[0] = (fpos[0] >> 8) / TILE_W;
        index[1] = (row * 3) + lane;
        return row;
    }

    /**
     * Band index of an 8.8 y position.
     */
    public int rowOf(int[] fpos) {
        return (fpos[1] >> 8) / ROW_H;
    }

    /**
     * Bounds-checked version of charAt that returns char 0 outside the map.
     */
    public char tileAt(int x, int y) {
        if (x < 0 || x >= MAP_COLS) {
            return 0;
        }
        if (y < 0 || y >= MAP_ROWS) {
            return 0;
        }
        return charAt(x, y);
    }

    public int tileToX(int x) {
        return x * TILE_W;
    }

    /**
     * First clamps x inside the world, keeping half the width, and y to WORLD_H. It lands only
     * when the rounded velocity[1] value is at or above the surface of the band containing
     * position[1] and position[1] is below it. Tiles under the width are scanned; '=' lands, and
     * 'H' lands only when the next tile is '='. Landing snaps y onto the surface.
     */
    public boolean landOnPlatform(int[] position, int[] velocity, int appearance, int width) {
        int left = (position[0] >> 8) - (width >> 1);
        int tx2 = left + width;
        int ty = velocity[1] + 128 >> 8;
        int ty2 = position[1] + 128 >> 8;
        if (left < 0) {
            position[0] = width << 7;
        }
        if (tx2 > WORLD_W) {
            position[0] = (WORLD_W << 8) - (width << 7);
        }
        if (ty2 > WORLD_H) {
            position[1] = WORLD_H << 8;
        }
        int row = ty2 / ROW_H;
        int ty3 = row * ROW_H + LANE_OFFSETS[2];
        if (ty <= ty3) {
            // The bottom band has no platform row inside the map, so nothing can land there.
            int ty4 = row * 3 + 2;
            if (ty4 >= MAP_ROWS) {
                return false;
            }
            int tx = left / TILE_W;
            int tx3 = tx2 / TILE_W;
            for (int k = tx; k <= tx3 && k < MAP_COLS; k++) {
                char tile = charAt(k, ty4);
                if (tile == '=') {
                    if (ty2 > ty3) {
                        position[1] = ty3 << 8;
                        return true;
                    }
                } else if (tile == 'H' && ty2 > ty3 && k + 1 < MAP_COLS && charAt(k + 1, ty4) == '=') {
                    position[1] = ty3 << 8;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Sizes are half extents around the centres, and the comparison is strict, so touching edges
     * do not overlap.
     */
    public boolean overlaps(int[] pos1, int[] size1, int[] pos2, int[] size2) {
        int w = size1[0] + size2[0];
        int h = size1[1] + size2[1];
        return Math.abs(pos1[0] - pos2[0]) < w && Math.abs(pos1[1] - pos2[1]) < h;
    }

    /**
     * center and halfSize are in pixels, while position and target are 8.8. Vertically the box is
     * pushed back inside 0..204; horizontally it is pushed inside 0..216, with target x rounded to
     * a whole pixel, and the result is 1 for the left edge, 2 for the right edge and 0 otherwise.
     * Example: centre x 2 with half width 5 shifts right by 3 pixels and returns 1.
     */
    public int hitMapEdge(int[] center, int[] halfSize, int[] position, int[] target) {
        int x1 = center[0] - halfSize[0];
        int x2 = center[0] + halfSize[0];
        int y1 = center[1] - halfSize[1];
        int y2 = center[1] + halfSize[1];
        int maxX = WORLD_W;
        int maxY = 204;
        if (y1 <= 0) {
            position[1] = position[1] - (y1 << 8);
            target[1] = target[1] - (y1 << 8);
        } else if (y2 >= maxY) {
            position[1] = position[1] - ((y2 - maxY) << 8);
            target[1] = target[1] - ((y2 - maxY) << 8);
        }
        if (x1 <= 0) {
            position[0] = position[0] - (x1 << 8);
            target[0] = (target[0] >> 8) - x1 << 8;
            return 1;
        } else if (x2 >= maxX) {
            position[0] = position[0] - ((x2 - maxX) << 8);
            target[0] = (target[0] >> 8) - (x2 - maxX) << 8;
            return 2;
        } else {
            return 0;
        }
    }

    public void collectPickup(Pickup pickup) {
        // The value is also the sound played at the end, 1 unless a case changes it.
        int explosionType = 1;
        switch (pickup.type) {
            case 0:
                explosionType = 2;
                GameScreen.blackDiamonds++;
                if (GameScreen.blackDiamonds > 99) {
                    GameScreen.blackDiamonds = 99;
                }
                bonusFlash = 30;
                break;
            case 1:
                explosionType = 4;
                if (player != null) {
                    freezeActive = true;
                    break;
                }
                break;
            case 2:
                // A time pickup refills the clock only while level pickups remain, and re-bases
                // it.
                explosionType = 4;
                if (hasPickupsLeft()) {
                    timeLeft = 1000 * timeLimit;
                    firstFrame = true;
                    break;
                }
                break;
            case 3:
                GameScreen.score += 30;
                break;
            case 4:
                GameScreen.score += 15;
                break;
            case 5:
                // The active level pickup pays 20 points and the others 10. The next one is then
                // activated, and sound 8 plays when none are left.
                if (pickup.state == 2) {
                    GameScreen.score += 20;
                    explosionType = 5;
                } else {
                    GameScreen.score += 10;
                }
                pickup.state = 0;
                if (!activateNextPickup()) {
                    explosionType = 8;
                    break;
                }
                break;
            case 6:
                explosionType = 3;
                // Lives have no cap here, unlike the key code.
                GameScreen.lives++;
                break;
            case 7:
                explosionType = 4;
                GameScreen.score += 1000;
                break;
            case 8:
                explosionType = 4;
                if (enemies != null) {
                    for (int k = 0; k < enemies.length; k++) {
                        // Stuns every enemy not already knocked.
                        if (enemies[k].getState() != Actor.STATE_KNOCKED) {
                            enemies[k].setState(Actor.STATE_STUNNED);
                        }
                    }
                    break;
                }
                break;
            case 9:
                explosionType = 4;
                if (player != null) {
                    diamondTaken = true;
                    break;
                }
                break;
            default:
                break;
        }
        HugoBDF.getSoundPlayer().play(explosionType);
        // Every type ends collected, including ones whose case did nothing.
        pickup.state = 0;
    }

    /**
     * A hit enemy in STATE_KNOCKED is removed and drops items. Otherwise contact kills the hero
     * unless the enemy is stunned or the whip is swinging toward it.
     */
    public void handleCollision(Actor enemy, Actor hero) {
        if (enemy.getState() == Actor.STATE_KNOCKED && hero.getState() != Actor.STATE_WHIP) {
            HugoBDF.getSoundPlayer().play(7);
            enemy.active = false;
            if (dropItems != null) {
                int itemsDropped = 0;
                // maxDrops is 0 or 1, so one or two items drop, limited further by enemy.dropsLeft
                // and by free pool slots.
                int maxDrops = HugoBDF.random.nextInt() & 1;
                for (int k = 0; k < dropItems.length; k++) {
                    if (enemy.dropsLeft > 0 && dropItems[k] != null && dropItems[k].state == 0) {
                        dropItems[k].reset();
                        dropItems[k].setPosition(enemy.getPosition());
                        if (hasPickupsLeft()) {
                            boolean drop = false;
                            // A roll above 128 tries a special drop from roll & 63: 1..3 type 1,
                            // 4..7 type 2, 8..15 type 7, 16..19 type 8, 20..23 type 9, 24..25 type
                            // 6. A blocked or unlisted special falls back to type 4 when roll & 63
                            // is under 32, otherwise type 3. Example: roll 150 gives 22, type 9 if
                            // allowed, else type 4.
                            int roll = (HugoBDF.random.nextInt() >> 4) & 255;
                            if (roll > 128) {
                                drop = true;
                                int roll2 = roll & 63;
                                if (roll2 <= 0 || roll2 >= 4 || freezeActive || !canSpawnBolt) {
                                    if (roll2 >= 4 && roll2 < 8) {
                                        dropItems[k].type = 2;
                                    } else if (roll2 >= 8 && roll2 < 16) {
                                        dropItems[k].type = 7;
                                    } else if (roll2 < 16 || roll2 >= 20) {
                                        if (roll2 < 20 || roll2 >= 24 || diamondTaken || !canSpawnDiamond) {
                                            if (roll2 < 24 || roll2 >= 26 || !canSpawnShield) {
                                                drop = false;
                                            } else {
                                                canSpawnShield = false;
                                                dropItems[k].type = 6;
                                            }
                                        } else {
                                            canSpawnDiamond = false;
                                            dropItems[k].type = 9;
                                        }
                                    } else {
                                        dropItems[k].type = 8;
                                    }
                                } else {
                                    canSpawnBolt = false;
                                    dropItems[k].type = 1;
                                }
                            }
                            if (!drop) {
                                if ((roll & 63) < 32) {
                                    dropItems[k].type = 4;
                                } else {
                                    dropItems[k].type = 3;
                                }
                            }
                        } else {
                            // Once no level pickups remain, every drop is a type-0 black diamond.
                            dropItems[k].type = 0;
                        }
                        dropItems[k].spawn();
                        itemsDropped++;
                        enemy.dropsLeft--;
                        if (itemsDropped > maxDrops) {
                            return;
                        }
                    }
                }
                return;
            }
            return;
        }
        boolean whipFacesEnemy = false;
        // The whip counts after frame 2 of STATE_WHIP, with the hero on the side its facing points
        // to. An enemy is marked only once per swing until hitLanded clears.
        if (hero.getState() == Actor.STATE_WHIP && hero.getAnimFrame() > 2) {
            int dx = hero.getPosition()[0] - enemy.getPosition()[0];
            // Facing 2 counts an enemy to the hero's right and facing 1 one to the left.
            if ((hero.facing == 2 && dx < 0) || (hero.facing == 1 && dx > 0)) {
                if (!hero.hitLanded) {
                    enemy.whipped = true;
                }
                whipFacesEnemy = true;
            }
        }
        // This kills the hero once, and the STATE_DEAD check stops the sound repeating.
        if (enemy.getState() != Actor.STATE_STUNNED && enemy.getState() != Actor.STATE_KNOCKED && !whipFacesEnemy && hero.getState() != Actor.STATE_DEAD) {
            hero.setState(Actor.STATE_DEAD);
            HugoBDF.getSoundPlayer().play(0);
        }
    }

    /**
     * The map is stored row-major, 36 characters per row, and there is no bounds check here.
     * Callers must keep x in 0..35 and the index inside tileMap, or use tileAt, which returns 0
     * outside the map.
     */
    private char charAt(int x, int y) {
        return tileMap[y * MAP_COLS + x];
    }

    /**
     * Bytes 0..1 hold the little-endian level count, and entry 1+levelNo of the same two-byte
     * table gives the start of that level's data. Example of the encoding: 0x83 followed by t
     * writes t three times. After the 761 map characters come seven count bytes, in the order read
     * below.
     */
    private boolean decodeLevel(int levelNo) {
        int levelCount = (short) ((GameScreen.levelData[1] << 8) + GameScreen.levelData[0]);
        if (levelNo < levelCount) {
            int mapPtr = (1 + levelNo) << 1;
            int pos = (GameScreen.levelData[mapPtr + 1] << 8) + (GameScreen.levelData[mapPtr] & 255);
            int k = 0;
            // run-length encoded: a byte with the high bit set repeats the next byte (low 7 bits) times
            while (k < MAP_DATA_SIZE) {
                byte b = GameScreen.levelData[pos];
                pos++;
                if ((b & 128) == 128) {
                    byte v = (byte) (b & Byte.MAX_VALUE);
                    byte t = GameScreen.levelData[pos];
                    pos++;
                    for (int k2 = 0; k2 < v; k2++) {
                        tileMap[k] = (char) t;
                        k++;
                    }
                } else {
                    tileMap[k] = (char) b;
                    k++;
                }
            }
            segmentCount = GameScreen.levelData[pos++];
            ladderCount = GameScreen.levelData[pos++];
            ornamentCount = GameScreen.levelData[pos++];
            enemyCount = GameScreen.levelData[pos++];
            pickupCount = GameScreen.levelData[pos++];
            spawnerCount = GameScreen.levelData[pos++];
            blockCount = GameScreen.levelData[pos];
            return true;
        }
        return false;
    }
}
