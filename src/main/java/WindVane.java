import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Graphics;

/**
 * The wind indicator: an arrow that shows where the wind blows as seen from the camera
 */
class WindVane {
  private CourseScene scene;
  private int x;
  private int tipX;
  private int tipY;

  WindVane(CourseScene scene) {
    this.scene = scene;
  }

  // places the arrow at screen column x and turns it to the wind against the view
  final void update(int x) {
    this.x = x;
    int a = (scene.impulseY * 1024) - scene.viewHeading;
    int length = 4 + scene.windSpeed;
    // the view looks along +y: ahead is up on the screen, and world x is to the right
    tipX = length * Util3D.cos(a + 1024) >> 12;
    tipY = -(length * Util3D.sin(a + 1024) >> 12);
  }

  final void paint(Graphics g) {
    if (scene.windSpeed == 0) return;
    int cx = x;
    int cy = 24;
    g.setColor(0xffffff);
    g.drawLine(cx - tipX, cy - tipY, cx + tipX, cy + tipY);
    g.fillRect(cx + tipX - 1, cy + tipY - 1, 3, 3);
  }
}
