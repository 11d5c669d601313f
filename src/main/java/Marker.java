/*
 * Draws a ribbon of up to 255 textured quads that trails a moving point, using the renderer,
 * effect and camera taken from GolfCanvas. prerender sets the quad count and texture coordinates.
 * init collapses the vertices onto one start point. Each push shifts the older quads back one slot
 * and builds a new front quad. render3D draws the ribbon. push does nothing until prerender has
 * set a nonzero count.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

class Marker {

   /**
    * Four vertices of three coordinates per quad; quad 0 is the newest and sits at the moving
    * point.
    */
   private int[] pos;
   private int[] texCoords;
   private int[] normals;
   private int[] colors;
   
   private int lineNum;
   private Texture texture;
   private int renderFlags = 67121232;
   
   private int vertNum;

   private boolean visible;

   /**
    * These static initializers copy the GolfCanvas references once, when the class is initialized.
    */
   static Graphics3D g3 = GolfCanvas.renderer;
   static Effect3D effect = GolfCanvas.effects;
   static FigureLayout camera = GolfCanvas.camera;   
   private int y_offset;
   
   Marker() {
      pos = new int[255 * 4 * 3];
      texCoords = new int[255 * 2 * 4];
      normals = new int[1];
      colors = new int[1];
      vertNum = 0;

      visible = true;
   }

   final void y_offset(int offst) {
      y_offset = offst;
   }
   
   final void initGraphic(Texture texture)
   {
      this.texture = texture;
   }
   
   final void setVisible(boolean f) { visible = f; }
   
   final void init(Vector3D pos_c){
      try {
         int idx = 0;
         // Fills one quad beyond the count, capped at 255 quads; with a count of 10 that is 44
         // vertices, or 132 ints.
         int len = Math.min(vertNum + 1, 255) << 2;
         for (int i = 0; i < len; i++) {
            pos[idx++] = pos_c.x;
            pos[idx++] = pos_c.y;
            pos[idx++] = pos_c.z;
         }
      }
      catch (Exception obj) {
         System.out.println("Exception " + obj + " in Trail.init");
      }
   }
   
   final void push(Vector3D center, int head) {
      if (vertNum <= 0) {
         return;
      }
      // Copies from the back toward the front, so each quad moves one slot (12 ints) before it is
      // overwritten; quad 0 keeps its old values for the step below.
      for (int k = vertNum * 12 - 1; k > 4 * 3 - 1; k--) {
         pos[k] = pos[k - 4 * 3];
      }
      
      if (center != null) {
         int sinTh = Util3D.sin(head);
         int cosTh = Util3D.cos(head);
         int dh = 6;
         int sin_x = dh * cosTh >> 12;
         int sin_z = dh * sinTh >> 12;
         
         // The old front edge is saved as the back edge (vertices 3 and 2) before vertices 0 and 1
         // are overwritten, so the new quad joins the previous one. The new edge sits 6 units
         // either side of center along (cos, sin) of head, since Util3D scales sin and cos by
         // 4096.
         pos[3*3+0] = pos[0];
         pos[3*3+1] = pos[1];
         pos[3*3+2] = pos[2];
         pos[0] = center.x - sin_x;
         pos[1] = center.y - sin_z;
         pos[2] = center.z;
         
         pos[2*3+0] = pos[1*3+0];
         pos[2*3+1] = pos[1*3+1];
         pos[2*3+2] = pos[1*3+2];

         pos[3] = center.x + sin_x;
         pos[4] = center.y + sin_z;
         pos[5] = center.z;
      }
   }
   
   final void prerender(int num) {
      lineNum = num;
      if (lineNum > 255) {
         lineNum = 255;
      }
      
      vertNum = lineNum;
      
      int offset_x = 32768;
      // u is kept with 8 fractional bits, starts at texel 128 and advances 32 texels over the
      // whole strip, so 4 quads span 8 texels each. v covers 27 texels of a band picked by
      // y_offset, with bands 32 texels apart.
      int offset_dx = 8192 / vertNum;
      int offset_y0 = 194+y_offset*32;
      int offset_y1 = offset_y0+27;
      
      int n = 0;
      for (int i = 0; i < vertNum; ++i) {
         texCoords[n++] = offset_x>>8;texCoords[n++] = offset_y0;
         texCoords[n++] = offset_x>>8;texCoords[n++] = offset_y1;
         
         offset_x+=offset_dx;

         texCoords[n++] = offset_x>>8;texCoords[n++] = offset_y1;
         texCoords[n++] = offset_x>>8;texCoords[n++] = offset_y0;
      }
   }

   final void render3D(AffineTrans at) {
      if (lineNum == 0)
         return;
      if (!visible) {
         return;
      }
      // camera is shared with other renderers, so every call replaces its transform.
      camera.setAffineTrans(at);

      g3.renderPrimitives(
            texture, 0, 0, camera, effect, renderFlags, lineNum, pos, normals, texCoords, colors);
   }
}
