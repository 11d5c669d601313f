/*
 * Decodes packed indexed-color images from the /textures library into per-palette BMP images, and
 * caches one Texture per set and palette pair. initTextures must run first: it parses each library
 * entry into an IndexedTexture and sizes a row of texture slots to that set's palette count.
 * getTexture then builds a Texture on first use from getBitmap, and keeps it until releaseTexture
 * disposes it. Pixel indices are stored once per set and shared by all of its palettes.
 */
import com.mascotcapsule.micro3d.v3.Texture;

class IndexedTexture {
   /**
    * One decoded image per set, indexed by set id; textures[id][palette] caches the Texture built
    * from that image with that palette.
    */
   static private IndexedTexture[] sets;
   static private Texture[][] textures;

   static final void initTextures() {
      sets = new IndexedTexture[2];
      textures = new Texture[sets.length][];

      GolfCanvas.openLibrary("/textures", true);

      // Entry i of the library becomes set i; a failing entry is logged and the remaining sets
      // still load.
      for (int i = 0; i < sets.length; i++)
         try {
            sets[i] = new IndexedTexture();
            sets[i].load(GolfCanvas.readLibraryEntry(i, false));
            textures[i] = new Texture[sets[i].getPaletteCount()];
         } catch (Exception e) {
            ErrorLog.logError(e, "initTextureLib");
         }

      GolfCanvas.closeLibrary();
   }

   /**
    * Returns the cached Texture or builds it on first request; null when the table is not
    * initialised, id or palette is out of range, or building fails.
    */
   static final Texture getTexture(int id, int palette, boolean interpolate) {
      if (textures == null)
         return null;

      if ((id < 0) || (id >= textures.length))
         return null;

      if ((palette < 0) || (palette >= textures[id].length))
         return null;

      if (textures[id][palette] != null)
         return textures[id][palette];

      try {
         textures[id][palette] = new Texture(sets[id].getBitmap(palette), interpolate);
         // The intermediate BMP array is no longer referenced here, so a collection is requested
         // right after the Texture is made.
         System.gc();
      } catch (Exception e) {

        System.out.println("Exception " + e + " in cGame.getTexture. Id=" + id + " palette=" + palette);
        System.out.println(e.getMessage());
      }

      return textures[id][palette];
   }
   
   
   /**
    * Disposes a cached Texture and clears its slot, so the next getTexture call for it rebuilds
    * it.
    */
   static final void releaseTexture(int id, int palette) {
	   if (textures == null)
		   return;
	   if (textures[id] == null)
		   return;
	   if (textures[id][palette] == null)
		   return;
	   textures[id][palette].dispose();
	   textures[id][palette] = null;
	   System.gc();
   }

   private IndexedTexture() {
   }

   /**
    * Little-endian 16-bit read, sign-extended to short; callers mask with 65535 where the value
    * must be unsigned.
    */
   private final short readShort(byte[] buf, int offs) {
      return (short) ((buf[offs] & 255) + ((buf[offs + 1] & 255) << 8));
   }

   private short[][] palettes;
   private byte[] pixels;
   private int width;
   private int height;

   /**
    * Layout: packed word count, width, height, one palette-count byte, then a format word with
    * bits per pixel in bits 8-11, palette size minus one in the low byte and an extra count in
    * bits 12-15, then the palettes of 16-bit colors, then the packed indices.
    */
   private void load(byte[] data) {
      int offs = 0;

      int packedWords = readShort(data, offs) & 65535; offs += 2;

      width = readShort(data, offs); offs += 2;
      height = readShort(data, offs); offs += 2;

      int palCount = data[offs++] & 255;
      palettes = new short[palCount][];

      int format = readShort(data, offs) & 65535; offs += 2;
      int bpp = (format >> 8) & 15;
      int palSize = (format & 255) + 1;

      // Number of packed bytes to read; for example 100 words with an extra count of 1 gives 201
      // bytes.
      int pCount = packedWords << 1 | ((format >> 12) & 15);

      for (int c = 0; c < palCount; c++) {
         palettes[c] = new short[palSize];
         for (int i = 0; i < palSize; i++) {
            palettes[c][i] = readShort(data, offs); offs += 2;
         }
      }

      pixels = new byte[width * height];

      // Распаковка индексов пикселей, упакованных по bpp бит в каждом байте.
      int x = 0;
      int carry = 0;
      int p = 0;
      // Each packed byte is split into pixels from its low bits up, and x counts the bits still
      // carried. With bpp 4, byte 0x3A gives pixel 0xA and carry 3, x becomes 4, then the inner
      // loop emits 3 and returns x to 0.
      for (int i = 0; i < pCount; i++) {
         int low = carry & ((1 << x) - 1);
         int next = data[offs++] & 255;
         pixels[p++] = (byte) ((low & 255) | ((next & ((1 << (bpp - x)) - 1)) << x));
         carry = (next >> (bpp - x)) & 255;
         x += 8 - bpp;

         for (; x >= bpp; x -= bpp) {
            int j = carry & 255;

            pixels[p++] = (byte) (j & ((1 << bpp) - 1));

            carry = (j >> bpp) & 255;
         }
      }
   }

   private byte[] getBitmap(int palette) {
      int br = 0;
      int bg = 0;
      int bb = 0;

      // 1078 is the 14-byte file header plus the 40-byte info header plus 256 four-byte palette
      // entries; one byte per pixel follows.
      int bmpSize = 1078 + pixels.length;
      byte[] bmp = new byte[bmpSize];

      int offs = 0;

      try {
         bmp[offs++] = (byte) 'B';
         bmp[offs++] = (byte) 'M';
         writeInt(bmp, offs, bmpSize); offs += 4;
         writeInt(bmp, offs, 0); offs += 4;
         writeInt(bmp, offs, 1078); offs += 4;
         writeInt(bmp, offs, 40); offs += 4;
         writeInt(bmp, offs, width); offs += 4;
         writeInt(bmp, offs, height); offs += 4;
         // One plane and 8 bits per pixel, then no compression, zero size and resolution, and 256
         // colors used.
         bmp[offs++] = 1;
         bmp[offs++] = 0;
         bmp[offs++] = 8;
         bmp[offs++] = 0;
         writeInt(bmp, offs, 0); offs += 4;
         writeInt(bmp, offs, 0); offs += 4;
         writeInt(bmp, offs, 0); offs += 4;
         writeInt(bmp, offs, 0); offs += 4;
         writeInt(bmp, offs, 256); offs += 4;
         writeInt(bmp, offs, 0); offs += 4;

         // RGB565 colors expand to 8-bit blue, green, red and a zero byte. Indices beyond the
         // palette repeat its last color, or black if the palette is empty.
         for (int i = 0; i < 256; i++) {
            if (i < palettes[palette].length) {
               // For example 0xF800 gives red 31, which is written as 248.
               br = (palettes[palette][i] >> 11) & 31;
               bg = (palettes[palette][i] >> 5) & 63;
               bb = (palettes[palette][i]) & 31;
            }

            bmp[offs++] = (byte) (bb << 3);
            bmp[offs++] = (byte) (bg << 2);
            bmp[offs++] = (byte) (br << 3);
            bmp[offs++] = 0;
         }

         // Rows are written from the bottom up, as BMP stores them.
         for (int y = height - 1; y >= 0; y--)
            for (int x = 0; x < width; x++)
               bmp[offs++] = pixels[y * width + x];

      } catch (Exception e) {

        System.out.println("Exception " + e +  " in IndexedTexture.getBitmap");
      }

      return bmp;
   }

   private int getPaletteCount() {
      return palettes.length;
   }

   /**
    * Little-endian 32-bit write at i; the caller advances its own offset by 4.
    */
   private void writeInt(byte[] buf, int i, int n) {
      buf[i++] = (byte) (n & 255);
      buf[i++] = (byte) ((n >> 8) & 255);
      buf[i++] = (byte) ((n >> 16) & 255);
      buf[i++] = (byte) ((n >> 24) & 255);
   }  
}
