/*
 * Wraps an image that holds its frames side by side. Callers set the frame, the transform and the
 * position, then paint draws that one frame with drawRegion at the top-left corner. createStrip
 * builds a wider, one-frame image by repeating frame 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image holding frameCount frames of width x height side by side. It is drawn at its position
 * with a MIDP 2.0 transform: 0 none, 1 upside down, 2 mirrored.
 */
public class Sprite {
   public static int clipWidth;
   public static int clipHeight;
   public int width;
   public int height;
   public int frameCount;
   private Image image;
   private int x;
   private int y;
   private int frame;
   private int transform;

   public Sprite(Image image, int frameCount) {
      this.image = image;
      this.frameCount = frameCount;
      // Integer division gives the width of one frame.
      this.width = image.getWidth() / frameCount;
      this.height = image.getHeight();
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Frame numbers wrap around frameCount.
    */
   public void setFrame(int frame) {
      // The second modulo makes negative numbers wrap too: frame -1 of 4 gives (-1 + 4) % 4 = 3.
      this.frame = (frame % this.frameCount + this.frameCount) % this.frameCount;
   }

   public void setTransform(int transform) {
      this.transform = transform;
   }

   public void paint(Graphics g) {
      if (this.image != null) {
         // drawRegion anchors the region after transforming it, so x and y stay its top-left
         // corner whether it is mirrored or flipped.
         g.drawRegion(this.image, this.frame * this.width, 0, this.width, this.height, this.transform, this.x, this.y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Returns a one-frame sprite of count copies of frame 0 side by side.
    */
   public Sprite createStrip(int count) {
      int[] tile = new int[this.width * this.height];
      // Only the pixels of frame 0 are read, starting at x 0.
      this.image.getRGB(tile, 0, this.width, 0, 0, this.width, this.height);
      int[] strip = new int[tile.length * count];
      for(int row = 0; row < this.height; ++row) {
         for(int i = 0; i < count; ++i) {
            // Each source row is copied count times in a row, starting at row × count × width in
            // the strip.
            System.arraycopy(tile, row * this.width, strip, (row * count + i) * this.width, this.width);
         }
      }

      // Alpha is kept, so transparent pixels stay transparent in the strip.
      return new Sprite(Image.createRGBImage(strip, this.width * count, this.height, true), 1);
   }

   public void release() {
      this.image = null;
   }
}
