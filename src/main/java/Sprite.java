/*
 * Holds one drawable model: its figure and action table, a transform for position and rotation,
 * the playing action and frame, and the course surface type under it. setPosition also classifies
 * the ground at the new point. render combines a caller's view transform with the model transform
 * and skips models outside the view volume. The animation methods set the figure's posture on each
 * step, so a figure and an action table must be assigned before they run.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;

class Sprite {
  // Bounding radius per model, used for view culling
  static final int[] radii = {
          200, 1000, 1000, 0, 0, 100, 1000, 0, 100, 0, 100, 4889, 4590, 4973, 4873, 7942,
          3964, 5274, 7338, 5828, 4022, 4120, 10000, 6200, 8100, 7700, 5700, 30000, 4800,
          6800, 6000, 5000, 3300, 3400, 3300, 7000, 4700, 2500, 30000, 30000, 30000, 7300,
          9900, 7000, 20000, 10900, 10800, 7800, 6600, 6600, 5400, 3600, 4200, 9500, 6300,
          30000, 30000, 8100, 7500, 7300, 7100, 30000, 7800, 9600, 12700, 15200, 11400, 15900,
          11500, 10400};
  protected Figure figure;
  private ActionTable actionTable;

   /**
   * Model ID
   */
  int variant;

  /**
   * Model transform
   */
  AffineTrans transform = new AffineTrans();

  /**
   * Action ID
   */
  int action;
  /**
   * Frame position in the units getNumFrames reports, where one frame is 65536.
   */
  int frameFixed;
  int loopCount;

  /**
   * Rotation
   */
  int angle;
  boolean forward;

  /**
   * Surface under the sprite
   */
  private int hitIndex;
  private int hitType;

  /**
   * Temporary transform
   */
  AffineTrans tmpTransform = new AffineTrans();

  /**
   * Global figure state
   */
  static FigureLayout layout = GolfCanvas.camera;
  static Effect3D effect = GolfCanvas.effects;
  static Graphics3D graphics = GolfCanvas.renderer;

  int[] randomActions = {4, 4, 4, 4, 4, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 23, 23, 23, 23, 23, 23, 23, 23, 23, 23};

  final boolean hasLooped(){
    return (loopCount >0);
  }

  final int getTransX(){
    return transform.m03;
  }

  final int getTransY(){
    return transform.m13;
  }

  final int getTransZ(){
    return transform.m23;
  }

  final int getAction(){
    return action;
  }

  final int getActionCount(){
    return actionTable.getNumActions();
  }

  final int getAngle(){
    return angle;
  }

  final boolean isOnGreen(){
    return (hitType == 4);
  }

  final void setActionTable(ActionTable at){
    actionTable = at;
  }

  final AffineTrans getTransform(){
    return transform;
  }

  Sprite() {
  }

  Sprite(int id){
    figure = null;
    variant = id;
    action = 0;
    frameFixed = 0;
    loopCount = 0;
    forward = true;
    hitIndex = -1;
    transform.setIdentity();
  }

  final void setFigureFromArray(Figure[] arr){
    figure = arr[variant];
  }

  final void setFigure(Figure f){
    figure = f;
  }

  final void setTranslation(short[] offsets){
    transform.m03 = offsets[0];
    transform.m13 = offsets[1];
    transform.m23 = offsets[2];
  }

  final void setTransZ(int z){
    transform.m23 = z;
  }

  /**
   * With no surface index, a point under 50 units from the course target gets type 4, which
   * isOnGreen reports, and any other point gets 5. For example, a point 30 and 40 away is exactly
   * 50 away, so it gets 5.
   */
  final void setPosition(int x, int y, int z){
    transform.m03 = x;
    transform.m13 = y;
    transform.m23 = z;
    CourseScene course = GolfCanvas.getHole();
    hitIndex = course.findSurfaceIndex(x, y);
    if (hitIndex < 0){
      if (Util3D.sqrt((x - course.target.x) * (x - course.target.x) + (y - course.target.y) * (y - course.target.y)) < 50){
        hitType = 4;
      }else{
        hitType = 5;
      }
    }else{
      hitType = course.surfaceSlot(hitIndex);
    }
  }

  /**
   * Builds the rotation matrix from a quaternion packed in four bytes with 128 as one, so a unit
   * quaternion's squares sum to 16384. The final shift by 2 gives the 4096-per-one scale of
   * AffineTrans.
   */
  final void setRotation(byte[] offsets){
    int sq0 = offsets[0] * offsets[0];
    int sq1 = offsets[1] * offsets[1];
    int sq2 = offsets[2] * offsets[2];
    int p01 = offsets[0] * offsets[1];
    int p23 = offsets[2] * offsets[3];
    int p12 = offsets[1] * offsets[2];
    int p03 = offsets[0] * offsets[3];
    int p02 = offsets[0] * offsets[2];
    int p13 = offsets[1] * offsets[3];
    transform.m00 = 16384 - (sq1 + sq2 << 1) >> 2;
    transform.m01 = p01 + p23 << 1 >> 2;
    transform.m02 = p02 - p13 << 1 >> 2;
    transform.m10 = p01 - p23 << 1 >> 2;
    transform.m11 = 16384 - (sq0 + sq2 << 1) >> 2;
    transform.m12 = p12 + p03 << 1 >> 2;
    transform.m20 = p02 + p13 << 1 >> 2;
    transform.m21 = p12 - p03 << 1 >> 2;
    transform.m22 = 16384 - (sq0 + sq1 << 1) >> 2;
  }

  /**
   * Rotates about z only and leaves the translation untouched.
   */
  final void setRollAngle(int angle){
    this.angle = angle;
    int cosine = Util3D.cos(this.angle);
    int sine = Util3D.sin(this.angle);
    transform.m00 = cosine;
    transform.m01 = -sine;
    transform.m02 = 0;
    transform.m10 = sine;
    transform.m11 = cosine;
    transform.m12 = 0;
    transform.m20 = 0;
    transform.m21 = 0;
    transform.m22 = 4096;
  }

  /**
   * The camera-space centre must lie between z 50 and 32767, widened by the radius. It must also
   * lie within the radius of four side planes, whose factors come from GolfCanvas in 14-bit fixed
   * point.
   */
  private boolean isInView(long x, long y, long z){
    long radius = radii[variant];
    if (z - radius > 32767L) return false;
    if (z + radius < 50L) return false;
    long scaledX1 = GolfCanvas.projA2 * x >> 14;
    long scaledY1 = GolfCanvas.projA1 * z >> 14;
    if (scaledY1 + scaledX1 > radius) return false;
    if (scaledY1 - scaledX1 > radius) return false;
    long scaledY2 = GolfCanvas.projB1 * z >> 14;
    long scaledX2 = GolfCanvas.projB2 * y >> 14;
    if (scaledY2 + scaledX2 > radius) return false;
    if (scaledY2 - scaledX2 > radius) return false;
    return true;
  }

  void render(AffineTrans trans){
    // The view transform times the model transform is built in tmpTransform, so the model
    // transform itself stays unchanged.
    tmpTransform.set(trans);
    tmpTransform.mul(transform);
    if (!isInView(tmpTransform.m03, tmpTransform.m13, tmpTransform.m23)) return;
    layout.setAffineTrans(tmpTransform);
    graphics.renderFigure(figure, 0, 0, layout, effect);
  }

  final void setAction(int id){
    // Ignores out-of-range ids, then restarts the action at its first frame, or just under its end
    // when playing backwards.
    if (id < 0 || id >= getActionCount()) return;
    action = id;
    frameFixed = 0;
    loopCount = 0;
    figure.setPosture(actionTable, action, (forward ? frameFixed : actionTable.getNumFrames(action) - frameFixed - 1));
  }

  /**
   * Past the end, the frame restarts only when repeat is set. Without repeat, frameFixed stays
   * past the end and loopCount grows on every further call.
   */
  final void advanceFrame(boolean repeat){
    int frames = actionTable.getNumFrames(action);
    frameFixed += 65536;
    if (frameFixed >= frames){
      if (repeat) frameFixed = 0;
      ++loopCount;
    }
    figure.setPosture(actionTable, action, (forward ? frameFixed : frames - frameFixed - 1));
  }

  /**
   * Picks a new action when the current one ends or action is 0. Repeats in randomActions set the
   * weights: 22 and 23 appear ten times each, 4 five times and 21 three times. This posture
   * ignores forward.
   */
  final void pickRandomAction(){
    int frames = actionTable.getNumFrames(action);
    frameFixed += 65536;
    if (frameFixed >= frames || action == 0){
      action = randomActions[GolfCanvas.randomRange(0, randomActions.length - 1)];
      frameFixed = 0;
    }
    figure.setPosture(actionTable, action, frameFixed);
  }

  final void setForward(boolean v){
    forward = v;
  }

  final int getFrameIndex(){
    int frames = actionTable.getNumFrames(action);
    return (forward ? frameFixed : frames - frameFixed - 1);
  }

  final void release(){
    if (figure != null) figure.dispose();
  }
}
