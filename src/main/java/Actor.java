/*
 * Runs one body per step: update saves the previous position, then the hero reads the keys (whip,
 * climb, walk) or an enemy walks, turns at platform ends and tests its box against the hero and
 * the whip. Both kinds go through move, which applies speed and gravity and asks Level to land
 * them and to stop them at the world's edges. prepare must run before update or paint, because it
 * loads the sprites and sets halfSize, which the centre, the collision boxes and drawing all use.
 * reset returns the actor to its start; paint only reads what update left in center, state and
 * animFrame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The hero (type 1) and the enemies (type 128 + kind). Positions are 8.8 fixed point: x is the
 * centre of the body, y its feet. The states below 16 are the actor's own; Level sets the others.
 */
public class Actor {
   public static final int STATE_STAND = 1;
   public static final int STATE_WALK = 2;
   public static final int STATE_CLIMB = 4;
   public static final int STATE_WHIP = 16;
   public static final int STATE_STUNNED = 32;
   public static final int STATE_KNOCKED = 64;
   public static final int STATE_DEAD = 1024;
   public static final int STATE_LEAVING = 2048;
   public static final int STATE_WAITING = 4096;
   public static final int TYPE_HERO = 1;
   public static final int TYPE_ENEMY = 128;
   public static final int heroSpeed = 320;
   public static final int climbSpeed = 256;
   public static final int gravity = 48;
   public static final int maxFallSpeed = 1024;
   // the whip lasts whipFrames steps and hits from frame 3 on
   public static final int whipFrames = 12;
   public static final int whipLength = 12;
   public static final int stunTime = 200;
   public static final int enemyDrops = 2;
   public static final int[] kindSpeeds = new int[]{128, 192, 256};
   public boolean active;
   public boolean whipped;
   public boolean hitLanded;
   public boolean timeUp;
   public int dropsLeft;
   // 1 left, 2 right
   public int facing;
   public int type;
   public int startX;
   public int startY;
   public int[] position = new int[2];
   public int[] previous = new int[2];
   public int[] target = new int[2];
   // the body in pixels: its centre and half its size
   public int[] center = new int[2];
   public int[] halfSize = new int[2];
   public int[] reachCenter = new int[2];
   public int[] reachSize = new int[2];
   public int speedX;
   public int speedY;
   public int state;
   public int stateTimer;
   public int animFrame;
   public boolean onFloor;
   public int climbTop;
   public Sprite walkSprite;
   public Sprite climbSprite;
   public Sprite whipSprite;
   public Sprite deadSprite;

   /**
    * x and y are pixels: the left edge of the tile and the floor it stands on.
    */
   public static Actor create(int type, int x, int y) {
      Actor actor = new Actor();
      actor.type = type;
      // Addition binds tighter than the shift, so this is (x + 3) << 8: a tile whose left edge is
      // at pixel 24 puts the body's centre at 27.0, stored as 6912.
      actor.startX = x + 3 << 8;
      actor.startY = y << 8;
      actor.reset();
      return actor;
   }

   public void prepare() {
      if (this.type == TYPE_HERO) {
         this.walkSprite = SpriteLoader.load("HugoWalk.kspr");
         this.climbSprite = SpriteLoader.load("HugoClimb.kspr");
         this.whipSprite = SpriteLoader.load("HugoWhip.kspr");
         this.deadSprite = SpriteLoader.load("HugoDead.kspr");
      } else {
         this.walkSprite = SpriteLoader.load("Enemy" + (this.type - TYPE_ENEMY) + ".kspr");
         // An enemy uses its walk sprite for every state, so paint never picks a null sprite for
         // it.
         this.climbSprite = this.whipSprite = this.deadSprite = this.walkSprite;
      }

      // The body's size always comes from the walk sprite; the wider whip frames do not change the
      // collision box.
      this.halfSize[0] = this.walkSprite.width >> 1;
      this.halfSize[1] = this.walkSprite.height >> 1;
      // create and reset ran updateCenter while halfSize was still 0, so the centre is computed
      // again now that the size is known.
      this.updateCenter();
   }

   public void release() {
      this.walkSprite = this.climbSprite = this.whipSprite = this.deadSprite = null;
   }

   public void reset() {
      this.setPosition(this.startX, this.startY);
      this.speedX = 0;
      this.speedY = 0;
      this.onFloor = true;
      this.active = true;
      this.whipped = false;
      this.hitLanded = false;
      this.timeUp = false;
      this.dropsLeft = enemyDrops;
      this.facing = 2;
      // Enemies start walking so that they move on their first update; the hero waits for a key.
      this.setState(this.type == TYPE_HERO ? STATE_STAND : STATE_WALK);
   }

   public int[] getPosition() {
      return this.position;
   }

   public void setPosition(int x, int y) {
      // previous and target move along with the position, so the next step starts from here with
      // no motion carried over and the camera target jumps with the body.
      this.position[0] = this.previous[0] = this.target[0] = x;
      this.position[1] = this.previous[1] = this.target[1] = y;
      this.updateCenter();
   }

   public void setSpeedX(int speed) {
      this.speedX = speed;
   }

   public void copyPosition(int[] out) {
      out[0] = this.position[0];
      out[1] = this.position[1];
   }

   public void copyViewTarget(int[] out) {
      out[0] = this.target[0];
      out[1] = this.target[1];
   }

   public int getState() {
      return this.state;
   }

   public void setState(int state) {
      // stateTimer and animFrame restart with every state change; callers that want the animation
      // to keep running assign state directly.
      this.state = state;
      this.stateTimer = 0;
      this.animFrame = 0;
   }

   public int getAnimFrame() {
      return this.animFrame;
   }

   /**
    * hero is null for the hero itself, and for the enemies of the demo.
    */
   public void update(Level level, Actor hero) {
      this.whipped = false;
      // The feet are saved before any movement so that move can hand landOnPlatform both the old
      // and the new position.
      this.previous[0] = this.position[0];
      this.previous[1] = this.position[1];
      if (this.type == TYPE_HERO) {
         this.updateHero(level);
      } else {
         this.updateEnemy(level, hero);
      }

   }

   private void updateHero(Level level) {
      // A dead hero is frozen: no animation, no movement.
      if (this.state == STATE_DEAD) {
         return;
      }

      ++this.animFrame;
      // Climbing skips move, so there is no gravity and no sideways motion on a ladder.
      if (this.state == STATE_CLIMB) {
         this.climb();
         return;
      }

      if (this.state == STATE_WHIP) {
         this.speedX = 0;
         // animFrame is raised before this test and setState set it to 0, so the whip runs through
         // frames 1 to 12 and ends on the twelfth step.
         if (this.animFrame >= whipFrames) {
            this.setState(STATE_STAND);
         }
      } else if (this.onFloor) {
         // Fire and the arrows are read only on the floor; in the air the hero keeps the speedX it
         // had.
         if (HugoBDF.isJustPressed(HugoBDF.keyIndexFire)) {
            this.setState(STATE_WHIP);
            this.hitLanded = false;
            this.speedX = 0;
         } else if (HugoBDF.isHeld(HugoBDF.keyIndexUp) && this.startClimb(level, -1) || HugoBDF.isHeld(HugoBDF.keyIndexDown) && this.startClimb(level, 0)) {
            return;
         } else {
            this.speedX = 0;
            if (HugoBDF.isHeld(HugoBDF.keyIndexLeft)) {
               this.speedX = -heroSpeed;
               this.facing = 1;
            } else if (HugoBDF.isHeld(HugoBDF.keyIndexRight)) {
               this.speedX = heroSpeed;
               this.facing = 2;
            }

            if (this.speedX == 0 && this.state != STATE_STAND) {
               this.setState(STATE_STAND);
            } else if (this.speedX != 0 && this.state != STATE_WALK) {
               // Assigned directly rather than through setState, so animFrame is not restarted
               // when walking begins.
               this.state = STATE_WALK;
            }
         }
      }

      // move also runs while whipping or in the air, so the hero falls with the last sideways
      // speed.
      this.move(level);
   }

   /**
    * Starts climbing when the body's column holds a ladder whose top is on the platform of group
    * group + step (an 'H' on the platform row with an 'H' two rows below it).
    */
   private boolean startClimb(Level level, int step) {
      int[] tile = new int[2];
      // top is the value toTileCoords returns, taken as the group index, plus step; the ladder's
      // tiles are then at rows top * 3 + 2 and top * 3 + 4. For example, Up from group 1 gives top
      // 0 and checks rows 2 and 4, while Down from group 1 checks rows 5 and 7.
      int top = level.toTileCoords(this.position, tile) + step;
      // top >= 0 stops Up in the topmost group from reading a row above the map.
      if (top >= 0 && level.tileAt(tile[0], top * 3 + 2) == 'H' && level.tileAt(tile[0], top * 3 + 4) == 'H') {
         // Again (top * ROW_H + LANE_OFFSETS[2]) << 8, because the addition binds before the
         // shift: the y where the ladder ends at its upper platform.
         this.climbTop = top * Level.ROW_H + Level.LANE_OFFSETS[2] << 8;
         // The body snaps to the middle of the ladder's tile column so that it climbs straight.
         this.position[0] = level.tileToX(tile[0]) + (Level.TILE_W >> 1) << 8;
         this.speedX = 0;
         this.setState(STATE_CLIMB);
         return true;
      }

      return false;
   }

   private void climb() {
      if (HugoBDF.isHeld(HugoBDF.keyIndexUp)) {
         this.position[1] -= climbSpeed;
      } else if (HugoBDF.isHeld(HugoBDF.keyIndexDown)) {
         this.position[1] += climbSpeed;
      }

      // The ladder spans from climbTop to one row height below it; reaching either end clamps the
      // feet to that end and ends the climb standing.
      if (this.position[1] <= this.climbTop || this.position[1] >= this.climbTop + (Level.ROW_H << 8)) {
         this.position[1] = Math.max(this.climbTop, Math.min(this.climbTop + (Level.ROW_H << 8), this.position[1]));
         this.setState(STATE_STAND);
      }

      this.updateTarget();
   }

   private void updateEnemy(Level level, Actor hero) {
      if (this.state == STATE_LEAVING) {
         // Level sets LEAVING; on the enemy's next update it comes back walking, with its drops
         // restored.
         this.active = true;
         this.dropsLeft = enemyDrops;
         this.setState(STATE_WALK);
      }

      // An inactive enemy does nothing, not even the hero collision test.
      if (!this.active) {
         return;
      }

      // A freeze stops the animation, the stun timer and all movement, but the collision test
      // below still runs.
      if (!Level.freezeActive) {
         ++this.animFrame;
         if (this.state == STATE_STUNNED) {
            this.speedX = 0;
            // stateTimer counts only while the enemy is not frozen, so a stun lasts 200 unfrozen
            // steps.
            if (++this.stateTimer > stunTime) {
               this.setState(STATE_WALK);
            }
         }

         if (this.state == STATE_WALK) {
            // The speed depends on the kind and doubles once time is up: kind 2 walks at 256,
            // which becomes 512.
            this.speedX = kindSpeeds[this.type - TYPE_ENEMY] << (this.timeUp ? 1 : 0);
            if (this.facing == 1) {
               this.speedX = -this.speedX;
            }
         }

         int edge = this.move(level);
         if (this.state == STATE_WALK && this.onFloor) {
            // turn where the front edge of the body leaves the platform
            int front = this.position[0] + (this.facing == 2 ? this.halfSize[0] << 8 : -(this.halfSize[0] << 8));
            if (level.platformYAt(front, this.position[1]) < 0) {
               // Treated as if the enemy had hit the world's edge on the side it faces, so the
               // code below turns it around.
               edge = this.facing;
            }
         }

         if (edge != 0 && (this.state == STATE_WALK || this.state == STATE_KNOCKED)) {
            // Hitting the left edge (1) turns the enemy right with a positive speed, and the right
            // edge turns it left. A knocked enemy bounces off the edges as well.
            this.facing = edge == 1 ? 2 : 1;
            this.speedX = edge == 1 ? Math.abs(this.speedX) : -Math.abs(this.speedX);
         }
      }

      // The box starts as the hero's own body, in pixels.
      if (hero != null && hero.getState() != STATE_DEAD) {
         this.reachCenter[0] = hero.center[0];
         this.reachCenter[1] = hero.center[1];
         this.reachSize[0] = hero.halfSize[0];
         this.reachSize[1] = hero.halfSize[1];
         // the whip is out from its frame 3 on
         if (hero.getState() == STATE_WHIP && hero.getAnimFrame() > 2) {
            // The half-width grows by 6 and the centre moves 6 forward, so the box reaches 12
            // pixels further ahead while its back edge stays where it was.
            this.reachSize[0] += whipLength >> 1;
            this.reachCenter[0] += hero.facing == 2 ? whipLength >> 1 : -(whipLength >> 1);
         }

         if (level.overlaps(this.center, this.halfSize, this.reachCenter, this.reachSize)) {
            // While the diamond is taken, touching a free enemy without whipping stuns it; every
            // other touch is left to level.handleCollision.
            if (Level.diamondTaken && this.state != STATE_STUNNED && this.state != STATE_KNOCKED && hero.getState() != STATE_WHIP) {
               this.setState(STATE_STUNNED);
            } else {
               level.handleCollision(this, hero);
            }
         }
      }

   }

   /**
    * Moves by the speed, falls where no floor is under the body's centre and lands where the feet
    * cross a floor from above. Returns what level.hitMapEdge returns: 1 at the left edge of the
    * world, 2 at the right one, else 0.
    */
   private int move(Level level) {
      this.position[0] += this.speedX;
      // The floor is tested under the body's centre; once there is none, the fall starts from
      // rest.
      if (this.onFloor && level.platformYAt(this.position[0], this.position[1]) < 0) {
         this.onFloor = false;
         this.speedY = 0;
      }

      if (!this.onFloor) {
         // Gravity adds 48 per step up to 1024, four pixels a step, which is reached on the 22nd
         // step of a fall (21 × 48 = 1008).
         this.speedY = Math.min(this.speedY + gravity, maxFallSpeed);
         this.position[1] += this.speedY;
         if (level.landOnPlatform(this.position, this.previous, 0, 0)) {
            this.onFloor = true;
            this.speedY = 0;
         }
      }

      // The centre and the camera target are refreshed before hitMapEdge reads them, and the
      // centre is refreshed again afterwards so that it matches the position as hitMapEdge leaves
      // it.
      this.updateTarget();
      int edge = level.hitMapEdge(this.center, this.halfSize, this.position, this.target);
      this.updateCenter();
      return edge;
   }

   /**
    * The body's centre, and the camera's target on it.
    */
   private void updateTarget() {
      this.updateCenter();
      this.target[0] = this.position[0];
      // The camera aims at the middle of the body: the feet raised by half its height, in 8.8.
      this.target[1] = this.position[1] - (this.halfSize[1] << 8);
   }

   private void updateCenter() {
      this.center[0] = this.position[0] >> 8;
      // center is in pixels; y is the feet less half the height.
      this.center[1] = (this.position[1] >> 8) - this.halfSize[1];
   }

   /**
    * Drawn at its position less the camera, mirrored when facing left. A stunned enemy blinks and
    * a knocked-out one is drawn upside down.
    */
   public void paint(Graphics g, Level level) {
      // A stunned enemy is hidden whenever bit 2 of animFrame is set, giving four steps off and
      // four steps on.
      if (!this.active || this.state == STATE_STUNNED && (this.animFrame & 4) != 0) {
         return;
      }

      Sprite sprite = this.walkSprite;
      // Walking and climbing show a new frame every 4 steps; Sprite.setFrame wraps the number.
      int frame = this.animFrame >> 2;
      if (this.state == STATE_CLIMB) {
         sprite = this.climbSprite;
      } else if (this.state == STATE_WHIP) {
         sprite = this.whipSprite;
         // The whip's frames are spread over its 12 steps: with 4 frames, step 6 shows 6 × 4 / 12
         // = 2.
         frame = this.animFrame * sprite.frameCount / whipFrames;
      } else if (this.state == STATE_DEAD) {
         sprite = this.deadSprite;
      } else if (this.state == STATE_STAND) {
         frame = 0;
      }

      int x = this.center[0] - this.halfSize[0];
      if (this.facing == 1) {
         // Facing left, the sprite keeps its right side on the body's right edge, so a wider
         // sprite sticks out to the left: a centre of 50, a half-width of 6 and a width of 20 give
         // x = 36.
         x = this.center[0] + this.halfSize[0] - sprite.width;
      }

      sprite.setFrame(frame);
      // A knocked-out actor is drawn upside down whichever way it faces.
      sprite.setTransform(this.state == STATE_KNOCKED ? 1 : (this.facing == 1 ? 2 : 0));
      // The sprite's bottom sits on the feet.
      sprite.setPosition(x - level.cameraScreen[0], (this.position[1] >> 8) - sprite.height - level.cameraScreen[1]);
      sprite.paint(g);
   }
}
