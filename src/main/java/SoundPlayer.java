/*
 * load reads all eleven MIDI files into byte arrays up front. play builds a new Player from the
 * stored bytes each time, after stop has closed the previous one, so at most one sound plays at a
 * time. release stops the sound and drops the data.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's eleven sounds, the MIDI resources /sound0.mid to /sound10.mid. Sound 10, the menu
 * music, loops and the others play once; a new sound stops the one before. Nothing plays while
 * GameScreen.soundEnabled is off, and a sound that cannot play fails silently.
 */
public class SoundPlayer {
   public static final int soundCount = 11;
   public static final int musicId = 10;
   private byte[][] sounds = new byte[soundCount][];
   private Player player = null;
   // the id of the sound last started, -1 after stop
   public int current = -1;

   /**
    * Returns false only when a sound is missing.
    */
   public boolean load() {
      // Loading stops at the first missing file, and the sounds after it stay unloaded.
      for(int i = 0; i < soundCount; ++i) {
         this.sounds[i] = SpriteLoader.readResource("sound" + i + ".mid");
         if (this.sounds[i] == null) {
            return false;
         }
      }

      return true;
   }

   public void play(int id) {
      // With sound off, play does not even stop the sound already playing.
      if (GameScreen.soundEnabled) {
         this.stop();
         // current is set before the player is made, so it keeps this id even when playing fails.
         this.current = id;
         try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[id]), "audio/midi");
            // A loop count of -1 makes the MMAPI player repeat indefinitely.
            this.player.setLoopCount(id == musicId ? -1 : 1);
            this.player.start();
         } catch (Exception e) {
         }
      }

   }

   public void stop() {
      if (this.player != null) {
         try {
            this.player.close();
         } catch (Exception e) {
         }

         this.player = null;
      }

      this.current = -1;
   }

   public void release() {
      this.stop();
      this.sounds = null;
   }
}
