/*
 * Tests a body's move from its previous to its current position against a vertical circle standing
 * on groundZ and reaching up to maxZ, then corrects the body. intersect records the hit point, the
 * fraction hitT along the move (0 to 1024) and which response applies. applyHit then performs that
 * response and clears it. intersect returns Integer.MIN_VALUE + 1 for no hit and Integer.MIN_VALUE
 * + 3 for a hit.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

class SphereCollider {
  protected int hitT;
  protected int hitX;
  protected int hitY;
  protected int hitZ;
  protected int centerX;
  protected int centerY;
  protected int groundZ;
  protected int maxZ;
  protected int radius;
  private int state = 0; // 0 none, 1 side hit, 2 resting inside, 3 floor hit
  private int constant;

  final boolean isHitValid(){
    return (hitT >= 0) && (hitT <= 1024);
  }

  /**
   * Scales a movement by the hit fraction; for example, hitT 512 halves it.
   */
  final int scaleByHit(int movement){
    return movement * hitT >> 10;
  }

  SphereCollider(int x, int y, int floor, int maxZ, int radius){
    centerX = x;
    centerY = y;
    groundZ = floor;
    this.maxZ = maxZ;
    this.radius = radius;
    constant = centerX * centerX + centerY * centerY - this.radius * this.radius;
    hitX = 0;
    hitY = 0;
    hitZ = 0;
  }

  final int intersect(PhysicsBody body){
    Vector3D start = body.getPrevPosition();
    Vector3D end = body.getPosition();
    // state is already 1 on the miss returns, so callers check the return code before calling
    // applyHit.
    state = 1;
    if (start.z > maxZ && end.z > maxZ) return Integer.MIN_VALUE + 1;

    // a, b and c form the quadratic in t for the horizontal path meeting the circle. c is the
    // start point's squared distance from the centre minus the squared radius.
    int a = (end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y);
    int b = (end.x - start.x) * (start.x - centerX) + (end.y - start.y) * (start.y - centerY) << 1;
    int c = constant + start.x * start.x + start.y * start.y - (centerX * start.x + centerY * start.y << 1);
    long disc = (long) b * b - ((long) a * c << 2);
    if (disc < 0) return Integer.MIN_VALUE + 1;
    // With no horizontal motion, only a start point inside the circle, with a margin of 10,
    // counts, and it is treated as resting.
    if (a == 0) {
      if (c <= 10) {
        hitT = 0;
        state = 2;
        return Integer.MIN_VALUE + 3;
      }
      return Integer.MIN_VALUE + 1;
    }
    int root = (int) Math.sqrt(disc);
    int negB = -b;
    // Shifting by 9 and dividing by a gives (-b ± root) / 2a scaled to 1024, so 1024 means the
    // current position.
    int t1 = (int) (((long) negB + root << 9) / a);
    int t2 = (int) (((long) negB - root << 9) / a);
    if (t1 > t2){
      int tmp = t1;
      t1 = t2;
      t2 = tmp;
    }
    if (t1 > 1024 || t2 < 0) return Integer.MIN_VALUE + 1;

    int dz = end.z - start.z;
    // A falling move that reaches groundZ before t2, the point where the path leaves the circle,
    // becomes a floor hit instead.
    if (dz < 0){
      int tHit = (groundZ - start.z << 10) / dz;
      if (tHit >= 0 && tHit < t2){
        hitX = start.x + (end.x - start.x) * tHit / 1024;
        hitY = start.y + (end.y - start.y) * tHit / 1024;
        hitZ = start.z + (end.z - start.z) * tHit / 1024;
        state = 3;
        hitT = tHit;
        return Integer.MIN_VALUE + 3;
      }
    }
    hitX = start.x + (end.x - start.x) * t2 / 1024;
    hitY = start.y + (end.y - start.y) * t2 / 1024;
    hitZ = start.z + (end.z - start.z) * t2 / 1024;
    hitT = t2;
    return Integer.MIN_VALUE + 3;
  }

  final void applyHit(PhysicsBody body) {
    switch (state){
      case 1:
        pushOut(body);
        break;
      case 2:
        stop(body);
        break;
      case 3:
        pullUp(body);
    }
    state = 0;
  }
  
  /**
   * Reflects the body off the direction towards the centre, scaled to length 128. It then places
   * the body exactly radius from the centre along its current bearing, no lower than groundZ.
   */
  private final void pushOut(PhysicsBody body){
    Vector3D dir = new Vector3D();
    dir.x = centerX - hitX;
    dir.y = centerY - hitY;
    dir.z = 0;

    int len = Util3D.sqrt(dir.x * dir.x + dir.y * dir.y + dir.z * dir.z);
    dir.x = (dir.x << 7) / len;
    dir.y = (dir.y << 7) / len;
    dir.z = (dir.z << 7) / len;

    body.bounceOff(dir, 100);
    Vector3D pos = body.getPosition();
    int dist = Util3D.sqrt((pos.x - centerX) * (pos.x - centerX) + (pos.y - centerY) * (pos.y - centerY));
    body.teleportTo(centerX + (pos.x - centerX) * radius / dist,
                    centerY + (pos.y - centerY) * radius / dist,
                    pos.z < groundZ ? groundZ : pos.z);
  }

  private final void pullUp(PhysicsBody body){
    Vector3D dir = new Vector3D();
    dir.x = 0;
    dir.y = 0;
    dir.z = 128;

    body.bounceOff(dir, 0);
    Vector3D pos = body.getPosition();
    body.setHeight(pos.z < groundZ ? groundZ : pos.z);
    body.removeNormalComponent(dir);
  }

  private final void stop(PhysicsBody body){
    body.setHeight(groundZ);
    body.deactivate();
  }
}
