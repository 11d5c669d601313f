/*
 * Builds a grid of line segments draped over the course around a point and rotated by an angle,
 * then draws it with one sliding dot per segment. setCellSize must come before setGrid, because
 * setGrid divides by the cell size and fixes the segment count. buildMesh then samples course
 * heights into the per-segment arrays, and render moves the dots and draws the coloured lines and
 * the dots on each frame. Segment k uses vertices[6k..6k+5], heightColors[k] and three entries
 * from 3k in each dot array. Drawing goes through the renderer, effect and layout objects shared
 * from GolfCanvas.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

/**
 * Height-coloured grid over the course around a point, with dots sliding downhill
 */
class GridShadow {
  /**
   * Each segment has two endpoints of three coordinates, so 1530 entries hold the 255-segment cap
   * that setGrid enforces.
   */
  private int[] vertices = new int[1530];
  private int[] heightColors = new int[255];
  private int[] faceAttrBuf = new int[1];
  private int[] faceTexBuf = new int[1];
  private int triCount = 0;
  /**
   * Integer dot positions, one xyz triple per segment, rebuilt by advanceVerts on each call.
   */
  private int[] projVerts = new int[765];
  private int[] whiteBuf = {0x00ffffff};
  private int[] lineBuf = new int[1];
  private int[] emptyBuf = new int[1];

  /**
   * Per-frame dot step for each segment in 1/256 coordinate units. accum holds dot positions with
   * the same 8 fractional bits, lowVerts is each dot's start and highVerts its end.
   */
  private int[] normals = new int[765];
  private int[] accum = new int[765];
  private short[] lowVerts = new short[765];
  private short[] highVerts = new short[765];

  private int cellW = 0;
  private int cellH = 0;
  private int cols = 0;
  private int rows = 0;

  private boolean enabled = false;
  private boolean shown = true;

  static Graphics3D graphics = GolfCanvas.renderer;
  static Effect3D effect = GolfCanvas.effects;
  static FigureLayout layout = GolfCanvas.camera;

  final void toggleVisible(){
    shown = !shown;
  }

  final void setVisible(boolean v){
    shown = v;
  }

  final void setEnabled(boolean v){
    enabled = v;
  }

  final void setCellSize(int w, int h){
    cellW = w;
    cellH = h;
  }

  /**
   * The segment count is (rows + 1) lines of cols segments plus (cols + 1) lines of rows segments.
   * With w = h = 100 and a 5 by 10 cell, cols is 20 and rows is 10, giving 430 segments, so cols
   * drops until 21 * cols + 10 fits in 255. That ends at 11 columns and 241 segments, and rows are
   * never reduced.
   */
  final void setGrid(int w, int h){
    int c = w / cellW;
    int r = h / cellH;
    if (c < 1) c = 1;
    if (r < 1) r = 1;
    cols = c;
    rows = r;
    triCount = (rows + 1) * cols + rows * (cols + 1);
    while (triCount > 255) {
      --cols;
      triCount = (rows + 1) * cols + rows * (cols + 1);
    }
  }

  /**
   * Maps the centre height minus a point's height to a colour. Within 4 either way it is white.
   * Positive values fade towards blue, which is reached past 40 (20 gives 0x7f7fff). Negative
   * values run from yellow through orange to red, which is reached past -40 (-30 gives 0xff7f00).
   */
  private int heightColor(int height){
    int mag = Math.abs(height);
    int r = 0;
    int g = 0;
    int b = 0;
    if (mag < 5) return 0xffffff;
    if (height > 0){
      if (height > 40) return 0xff;
      return (40 - height) * 255 / 40 << 16 |
             (40 - height) * 255 / 40 << 8 | 0xff;
    }else{
      if (height < -40) return 0xff0000; // red
      if (height < -20) return 0xff0000 | (40 + height) * 255 / 20 << 8; // red to yellow
      return 0xffff00 | (20 + height) * 255 / 20; // yellow towards white
    }
  }

  /**
   * Util3D sine and cosine use 4096 for one, which is why every product is shifted right by 12.
   * x0, y0 is the grid corner: half the width back along (cos, sin) and half the height back along
   * (-sin, cos) from the centre. Each segment takes the colour of its start point.
   */
  final void buildMesh(int x, int y, int angle){
    CourseScene course = GolfCanvas.getHole();
    int cosA = Util3D.cos(angle);
    int sinA = Util3D.sin(angle);
    int centerH = course.heightAt(x, y);
    int halfW = cellW * cols >> 1;
    int halfH = cellH * rows >> 1;
    int x0 = x - (halfW * cosA - halfH * sinA >> 12);
    int y0 = y - (halfW * sinA + halfH * cosA >> 12);
    int vi = 0, ci = 0, ti = 0, row, col;

    // Horizontal grid lines
    for (row = 0; row <= rows; row++) {
      int px = x0 - (row * cellH * sinA >> 12);
      int py = y0 + (row * cellH * cosA >> 12);
      int ph = course.heightAt(px, py);
      int c0 = heightColor(centerH - ph);
      int qx = px + (cellW * cosA >> 12);
      int qy = py + (cellW * sinA >> 12);
      int qh = course.heightAt(qx, qy);
      int c1 = heightColor(centerH - qh);
      for (col = 0; col < cols; col++) {
        vertices[vi++] = px;
        vertices[vi++] = py;
        vertices[vi++] = ph;
        heightColors[ci++] = c0;
        vertices[vi++] = qx;
        vertices[vi++] = qy;
        vertices[vi++] = qh;
        // Dots start at the higher end of the segment and slide down
        if (qh > ph) {
          lowVerts[ti + 0] = (short)qx; lowVerts[ti + 1] = (short)qy; lowVerts[ti + 2] = (short)qh;
          highVerts[ti + 0] = (short)px; highVerts[ti + 1] = (short)py; highVerts[ti + 2] = (short)ph;
        } else {
          lowVerts[ti + 0] = (short)px; lowVerts[ti + 1] = (short)py; lowVerts[ti + 2] = (short)ph;
          highVerts[ti + 0] = (short)qx; highVerts[ti + 1] = (short)qy; highVerts[ti + 2] = (short)qh;
        }
        accum[ti + 0] = lowVerts[ti + 0] << 8;
        accum[ti + 1] = lowVerts[ti + 1] << 8;
        accum[ti + 2] = lowVerts[ti + 2] << 8;
        int dx = highVerts[ti + 0] - lowVerts[ti + 0];
        int dy = highVerts[ti + 1] - lowVerts[ti + 1];
        int dz = highVerts[ti + 2] - lowVerts[ti + 2];
        int len = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
        // The direction is scaled to length 256 and then multiplied by 1024 times the angleTo
        // result, shifted by 12. Each unit of that result therefore moves the dot 64/256, a
        // quarter of a coordinate unit, per frame.
        normals[ti + 0] = (dx << 8) / len;
        normals[ti + 1] = (dy << 8) / len;
        normals[ti + 2] = (dz << 8) / len;
        int slope = 1024 * CourseScene.angleTo(Util3D.sqrt(normals[ti + 0] * normals[ti + 0] +
                                                           normals[ti + 1] * normals[ti + 1]),
                                               Math.abs(qh - ph));
        normals[ti + 0] = normals[ti + 0] * slope >> 12;
        normals[ti + 1] = normals[ti + 1] * slope >> 12;
        normals[ti + 2] = normals[ti + 2] * slope >> 12;
        ti += 3;
        px = qx; py = qy; ph = qh; c0 = c1;
        qx += (cellW * cosA >> 12);
        qy += (cellW * sinA >> 12);
        qh = course.heightAt(qx, qy);
        c1 = heightColor(centerH - qh);
      }
    }
    // Vertical grid lines
    for (row = 0; row <= cols; row++) {
      int px = x0 + (row * cellW * cosA >> 12);
      int py = y0 + (row * cellW * sinA >> 12);
      int ph = course.heightAt(px, py);
      int c0 = heightColor(centerH - ph);
      int qx = px - (cellH * sinA >> 12);
      int qy = py + (cellH * cosA >> 12);
      int qh = course.heightAt(qx, qy);
      int c1 = heightColor(centerH - qh);
      for (col = 0; col < rows; col++) {
        vertices[vi++] = px;
        vertices[vi++] = py;
        vertices[vi++] = ph;
        heightColors[ci++] = c0;
        vertices[vi++] = qx;
        vertices[vi++] = qy;
        vertices[vi++] = qh;
        if (qh > ph) {
          lowVerts[ti + 0] = (short)qx; lowVerts[ti + 1] = (short)qy; lowVerts[ti + 2] = (short)qh;
          highVerts[ti + 0] = (short)px; highVerts[ti + 1] = (short)py; highVerts[ti + 2] = (short)ph;
        } else {
          lowVerts[ti + 0] = (short)px; lowVerts[ti + 1] = (short)py; lowVerts[ti + 2] = (short)ph;
          highVerts[ti + 0] = (short)qx; highVerts[ti + 1] = (short)qy; highVerts[ti + 2] = (short)qh;
        }
        accum[ti + 0] = lowVerts[ti + 0] << 8;
        accum[ti + 1] = lowVerts[ti + 1] << 8;
        accum[ti + 2] = lowVerts[ti + 2] << 8;
        int dx = highVerts[ti + 0] - lowVerts[ti + 0];
        int dy = highVerts[ti + 1] - lowVerts[ti + 1];
        int dz = highVerts[ti + 2] - lowVerts[ti + 2];
        int len = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
        normals[ti + 0] = (dx << 8) / len;
        normals[ti + 1] = (dy << 8) / len;
        normals[ti + 2] = (dz << 8) / len;
        int slope = 1024 * CourseScene.angleTo(Util3D.sqrt(normals[ti + 0] * normals[ti + 0] +
                                                           normals[ti + 1] * normals[ti + 1]),
                                               Math.abs(qh - ph));
        normals[ti + 0] = normals[ti + 0] * slope >> 12;
        normals[ti + 1] = normals[ti + 1] * slope >> 12;
        normals[ti + 2] = normals[ti + 2] * slope >> 12;
        ti += 3;
        px = qx; py = qy; ph = qh; c0 = c1;
        qx -= (cellH * sinA >> 12);
        qy += (cellH * cosA >> 12);
        qh = course.heightAt(qx, qy);
        c1 = heightColor(centerH - qh);
      }
    }
  }

  /**
   * Once a dot's height falls below its end height, the dot restarts from its start point, so the
   * dots cycle.
   */
  private final void advanceVerts(){
    for (int i = 0, v = triCount; v-- > 0; i += 3){
      int vy = i + 1;
      int vz = i + 2;
      accum[i] += normals[i];
      accum[vy] += normals[vy];
      accum[vz] += normals[vz];
      if ((accum[vz] >> 8) < highVerts[vz]) {
        accum[i] = lowVerts[i] << 8;
        accum[vy] = lowVerts[vy] << 8;
        accum[vz] = lowVerts[vz] << 8;
      }
      projVerts[i] = accum[i] >> 8;
      projVerts[vy] = accum[vy] >> 8;
      projVerts[vz] = accum[vz] >> 8;
    }
  }

  /**
   * Dots advance only while the grid is drawn, so hiding or disabling the grid freezes them.
   */
  final void render(AffineTrans trans){
    if (!enabled || !shown) return;
    advanceVerts();
    layout.setAffineTrans(trans);
    // Grid lines, coloured per segment
    graphics.renderPrimitives(null, 0, 0, layout, effect,
                              33556512, triCount,
                              vertices, faceTexBuf, faceAttrBuf, heightColors);
    // Sliding dots, one colour
    graphics.renderPrimitives(null, 0, 0, layout, effect,
                              16778304, triCount,
                              projVerts, emptyBuf, lineBuf, whiteBuf);
  }
}
