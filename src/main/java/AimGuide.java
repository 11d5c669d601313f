import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The aim guide: a line on the course from the ball towards where the current club carries it
 */
class AimGuide {
  private boolean enabled;
  private int angle;
  private int[] line = new int[6];
  private int[] normals = new int[1];
  private int[] texCoords = new int[1];
  private int[] colors = { 0xffff00 };
  int landingX;
  int landingY;
  int landingZ;

  final void setEnabled(boolean on) {
    enabled = on;
  }

  final boolean isEnabled() {
    return enabled;
  }

  final void setAngle(int a) {
    angle = a;
    reset();
  }

  // lays the line again from the current ball for the current golfer's shot
  final void reset() {
    CourseScene scene = GolfCanvas.getHole();
    Vector3D ball = CourseScene.currentBall.getPosition();
    int length = scene.shotPower;
    landingX = ball.x - (length * Util3D.sin(angle) >> 12);
    landingY = ball.y + (length * Util3D.cos(angle) >> 12);
    landingZ = scene.heightAt(landingX, landingY);
    line[0] = ball.x;
    line[1] = ball.y;
    line[2] = ball.z;
    line[3] = landingX;
    line[4] = landingY;
    line[5] = landingZ;
  }

  final void render(AffineTrans view) {
    if (!enabled) return;
    GolfCanvas.camera.setAffineTrans(view);
    GolfCanvas.renderer.renderPrimitives(null, 0, 0, GolfCanvas.camera, GolfCanvas.effects, 33554432, 1, line, normals, texCoords, colors);
  }
}
