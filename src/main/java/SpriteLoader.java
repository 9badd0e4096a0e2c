/*
 * loaded caches sprites by file name. loadGroup reads every file of a group into it, unloadGroup
 * drops them, and load returns the cached sprite or else reads a new one that it does not cache.
 * init must run before load or loadGroup, because loaded starts null. readResource also serves
 * data, text and sound files.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the sprites and data files from the resources. A .kspr file is one byte with the frame
 * count, then a PNG holding the frames side by side. Sprites are loaded in groups and kept until
 * their group is unloaded.
 */
public class SpriteLoader {
   // 0 intro, 1 menu, 2 level tiles and Kiku, 3 actors, 4 pickups, 5 score bar
   private static final String[][] groups = new String[][]{
      {"splashITE1.kspr", "splashKiloo.kspr", "PowerUpBlackDiamond.kspr"},
      {"introArrow.kspr"},
      {"InkaPlatform.kspr", "InkaLadder.kspr", "InkaLadderHalf.kspr", "InkaOrnament.kspr", "InkaLight.kspr", "InkaBG.kspr", "InkaSpawnerBlink.kspr", "InkaSpawnerOpen.kspr", "KikuTrapped.kspr", "KikuFree.kspr", "KikuDance.kspr"},
      {"HugoWalk.kspr", "HugoClimb.kspr", "HugoWhip.kspr", "HugoDead.kspr", "HugoWhiplash.kspr", "Enemy0.kspr", "Enemy1.kspr", "Enemy2.kspr"},
      {"PowerUpBlackDiamond.kspr", "PowerUpFreeze.kspr", "PowerUpTime.kspr", "PowerUpGem.kspr", "PowerUpCoin.kspr", "InkaTreasure.kspr", "PowerUpLife.kspr", "PowerUpBag.kspr", "PowerUpBomb.kspr", "PowerUpDiamond.kspr"},
      {"scoreLives.kspr", "scoreTime.kspr", "numbers.kspr"}
   };
   private static Hashtable loaded = null;

   public static void init() {
      loaded = new Hashtable();
   }

   public static void release() {
      loaded = null;
   }

   /**
    * Returns the sprite its group already loaded, else reads it. Null when it is missing.
    */
   public static Sprite load(String name) {
      // On a cache miss, each call reads and decodes a separate copy.
      Sprite sprite = (Sprite)loaded.get(name);
      if (sprite == null) {
         byte[] data = readResource(name);
         if (data != null) {
            // The first byte is the frame count; the PNG that follows it is decoded from offset 1.
            sprite = new Sprite(Image.createImage(data, 1, data.length - 1), data[0]);
         }
      }

      return sprite;
   }

   public static void loadGroup(int group) {
      for(int i = 0; i < groups[group].length; ++i) {
         Sprite sprite = load(groups[group][i]);
         // A missing file is skipped and never cached.
         if (sprite != null) {
            loaded.put(groups[group][i], sprite);
         }
      }

   }

   public static void unloadGroup(int group) {
      for(int i = 0; i < groups[group].length; ++i) {
         // PowerUpBlackDiamond.kspr is in groups 0 and 4, so unloading either group removes the
         // shared entry. Sprites already held by actors or pickups keep their images.
         loaded.remove(groups[group][i]);
      }

   }

   /**
    * Reads the resource into buffer, as far as it fits.
    */
   public static void loadData(String name, byte[] buffer) {
      byte[] data = readResource(name);
      if (data != null) {
         // A shorter resource leaves the rest of the buffer untouched; a longer one is cut off at
         // the buffer's length.
         System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
      }

   }

   /**
    * Returns the whole resource "/" + name, or null when there is none.
    */
   public static byte[] readResource(String name) {
      InputStream in = SpriteLoader.class.getResourceAsStream("/" + name);
      if (in == null) {
         return null;
      }

      // The buffer starts at 1 KB and doubles each time it fills, so there is always room for the
      // next read.
      byte[] data = new byte[1024];
      int length = 0;
      try {
         int read;
         // The loop ends when read returns -1 at the end of the stream.
         while((read = in.read(data, length, data.length - length)) > 0) {
            length += read;
            if (length == data.length) {
               byte[] larger = new byte[length * 2];
               System.arraycopy(data, 0, larger, 0, length);
               data = larger;
            }
         }

         in.close();
      } catch (IOException e) {
         // An unreadable resource is treated as a missing one.
         return null;
      }

      // The result is trimmed to exactly the bytes read.
      byte[] result = new byte[length];
      System.arraycopy(data, 0, result, 0, length);
      return result;
   }
}
