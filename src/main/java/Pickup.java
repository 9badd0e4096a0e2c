/*
 * Holds one item. create places it and loads its sprite, and spawn turns it into a drop that pops
 * up. Each step, update lets a drop fall until landOnPlatform catches it, counts down a drop's
 * lying time, and passes the item to level.collectPickup once it rests on the hero. reset only
 * clears the state and motion and leaves the position, which setPosition sets before a spawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The ordered pickups of a level (type 5) and the items that enemies drop (types 0 to 9, as
 * Level.collectPickup reads them). State 0 is gone or idle, 1 lying, 2 the current ordered one.
 * Positions are 8.8 fixed point: x the centre, y the bottom.
 */
public class Pickup {
   public static final String[] typeSprites = new String[]{"PowerUpBlackDiamond.kspr", "PowerUpFreeze.kspr", "PowerUpTime.kspr", "PowerUpGem.kspr", "PowerUpCoin.kspr", "InkaTreasure.kspr", "PowerUpLife.kspr", "PowerUpBag.kspr", "PowerUpBomb.kspr", "PowerUpDiamond.kspr"};
   public static final int popSpeed = 640;
   public static final int gravity = 48;
   // steps a dropped item lies before it goes
   public static final int lyingTime = 400;
   public int state;
   public int type;
   public int order;
   public int[] position = new int[2];
   public int[] previous = new int[2];
   public int[] center = new int[2];
   public int[] halfSize = new int[2];
   public int speedY;
   public boolean falling;
   // steps left to lie, 0 for an ordered pickup, which stays
   public int timeLeft;
   // its type's sprite, taken when it is created or spawned
   private Sprite sprite;

   /**
    * x and y are pixels on the floor.
    */
   public static Pickup create(int type, int state, int order, int x, int y) {
      Pickup pickup = new Pickup();
      pickup.type = type;
      pickup.state = state;
      pickup.order = order;
      // No offset is added: x is already the centre pixel.
      pickup.position[0] = x << 8;
      pickup.position[1] = y << 8;
      pickup.takeSprite();
      return pickup;
   }

   public void setPosition(int[] position) {
      this.position[0] = position[0];
      this.position[1] = position[1];
   }

   /**
    * A dropped item pops up, falls to a floor and lies there for a while.
    */
   public void spawn() {
      this.state = 1;
      // Thrown up at 640 per step, slowed by 48 each step, the item rises for 13 steps and then
      // falls.
      this.speedY = -popSpeed;
      this.falling = true;
      // The lying time runs from the spawn on, including the fall.
      this.timeLeft = lyingTime;
      // The sprite is taken again so that it matches the type the item has now.
      this.takeSprite();
   }

   private void takeSprite() {
      // type indexes typeSprites directly and must be 0 to 9.
      this.sprite = SpriteLoader.load(typeSprites[this.type]);
      this.halfSize[0] = this.sprite.width >> 1;
      this.halfSize[1] = this.sprite.height >> 1;
   }

   public void reset() {
      this.state = 0;
      this.speedY = 0;
      this.falling = false;
      this.timeLeft = 0;
   }

   public void update(Level level, Actor hero) {
      if (this.state == 0) {
         return;
      }

      if (this.falling) {
         this.previous[0] = this.position[0];
         this.previous[1] = this.position[1];
         // Unlike an actor, a pickup's fall speed has no cap.
         this.speedY += gravity;
         this.position[1] += this.speedY;
         if (level.landOnPlatform(this.position, this.previous, 0, 0)) {
            this.falling = false;
         }
      }

      // A timeLeft of 0 is never counted down, so ordered pickups stay; a drop goes after 400
      // steps.
      if (this.timeLeft > 0 && --this.timeLeft == 0) {
         this.state = 0;
         return;
      }

      // a drop is taken once it lies
      if (!this.falling && hero != null && hero.getState() != Actor.STATE_DEAD) {
         // The centre is computed only here, just for the hero overlap test.
         this.center[0] = this.position[0] >> 8;
         this.center[1] = (this.position[1] >> 8) - this.halfSize[1];
         if (level.overlaps(this.center, this.halfSize, hero.center, hero.halfSize)) {
            level.collectPickup(this);
         }
      }

   }

   /**
    * The current ordered pickup blinks.
    */
   public void paint(Graphics g, Level level) {
      // The current ordered pickup is hidden whenever bit 2 of frameCount is set, so it blinks
      // every 4 frames.
      if (this.state == 0 || this.state == 2 && (level.frameCount & 4) != 0) {
         return;
      }

      // The animation steps every 4 level frames; setFrame wraps the number.
      this.sprite.setFrame(level.frameCount >> 2);
      this.sprite.setPosition((this.position[0] >> 8) - (this.sprite.width >> 1) - level.cameraScreen[0], (this.position[1] >> 8) - this.sprite.height - level.cameraScreen[1]);
      this.sprite.paint(g);
   }
}
