import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite sheet: frames of palette indices, cached as images and drawn with their offsets.
 * Data: u16 frame count, u16 palette size, the palette as u32 ARGB, then per frame
 * u16 width, u16 height, s16 x offset, s16 y offset, then the frames' pixels (one byte each).
 * All numbers little-endian.
 */
class Banner {
   byte[] imageData;
   int[] paletteData;

   private int frameCount;
   private int[] widths;
   private int[] heights;
   private int[] offsetsX;
   private int[] offsetsY;
   private int[] pixelStarts;
   private Image[] frames;

   private static int readShort(byte[] buf, int offs) {
      return (short) ((buf[offs] & 255) + ((buf[offs + 1] & 255) << 8));
   }

   final void load(byte[] data, int offset) {
      imageData = data;
      frameCount = readShort(data, offset) & 65535;
      int palSize = readShort(data, offset + 2) & 65535;
      int pos = offset + 4;
      paletteData = new int[palSize];
      for (int i = 0; i < palSize; i++, pos += 4) {
         paletteData[i] = (readShort(data, pos) & 65535) | (readShort(data, pos + 2) << 16);
      }
      widths = new int[frameCount];
      heights = new int[frameCount];
      offsetsX = new int[frameCount];
      offsetsY = new int[frameCount];
      pixelStarts = new int[frameCount];
      for (int f = 0; f < frameCount; f++, pos += 8) {
         widths[f] = readShort(data, pos) & 65535;
         heights[f] = readShort(data, pos + 2) & 65535;
         offsetsX[f] = readShort(data, pos + 4);
         offsetsY[f] = readShort(data, pos + 6);
      }
      for (int f = 0; f < frameCount; f++) {
         pixelStarts[f] = pos;
         pos += widths[f] * heights[f];
      }
      frames = new Image[frameCount];
   }

   // builds the images of frames first..last (-1: up to the last frame) from the palette,
   // palette entries shifted by paletteShift; the index transparentIndex (-1: none) is see-through
   final void cacheFrames(int paletteShift, int first, int last, int transparentIndex) {
      if (last < 0) last = frameCount - 1;
      for (int f = first; f <= last; f++) {
         int size = widths[f] * heights[f];
         if (size == 0) continue;
         int[] argb = new int[size];
         for (int i = 0; i < size; i++) {
            int index = imageData[pixelStarts[f] + i] & 255;
            argb[i] = index == transparentIndex ? 0 : paletteData[(index + paletteShift) % paletteData.length];
         }
         frames[f] = Image.createRGBImage(argb, widths[f], heights[f], true);
      }
   }

   // flags: bit 0 mirrors the frame left to right, bit 1 top to bottom
   final void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      Image img = frames[frame];
      if (img == null) return;
      int w = widths[frame];
      int h = heights[frame];
      int left = (flags & 1) != 0 ? -offsetsX[frame] - w : offsetsX[frame];
      int top = (flags & 2) != 0 ? -offsetsY[frame] - h : offsetsY[frame];
      int transform = flags == 3 ? Sprite.TRANS_ROT180 : flags == 2 ? Sprite.TRANS_MIRROR_ROT180 : flags == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      g.drawRegion(img, 0, 0, w, h, transform, x + left + dx, y + top + dy, Graphics.TOP | Graphics.LEFT);
   }
}
