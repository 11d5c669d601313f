/*
 * Simulates one moving body in fixed point, with coordinates stored times 256 and read back in
 * whole units by getPosition. launch sets the velocity from a magnitude, an arc angle and a
 * heading, rotates two spin inputs into the tangent spin vector, and loads per-shot-type
 * coefficients from four shared byte tables. Each update call advances one of three modes: free
 * flight with gravity, spin lift and drag; rolling contact against the normal given to setContact;
 * or a spring-damped slide. Each step saves the prior state first so restoreState can undo it.
 * stepFree does this when the body drops below the height that contactAndResolve recorded.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

class PhysicsBody {

	/**
	 * The four tables share one layout of seven unsigned bytes per shot type, read at shotType * 7
	 * + i by launch and then chosen per surface type by setContact.
	 */
	static byte[] restitutionTable;

	static byte[] springTable;

	static byte[] frictionTable;

	static byte[] rollingTable;

	private boolean enabled = false;

	// positions are kept in fixed point with 8 fractional bits
	private Vector3D position = new Vector3D();

	private Vector3D prevPosition = new Vector3D();

	private Vector3D velocity = new Vector3D();

	private Vector3D prevVelocity = new Vector3D();

	/**
	 * Acceleration for the current step, in velocity units per 256 of dt.
	 */
	private Vector3D pendingVelocity = new Vector3D();

	private Vector3D prevPendingVelocity = new Vector3D();

	/**
	 * Spin vector, carrying the 4096 factor of Util3D's sine and cosine from launch; it bends free
	 * flight and sets the surface speed in contact.
	 */
	private Vector3D tangent = new Vector3D();

	private Vector3D prevTangent = new Vector3D();

	private Vector3D midpoint = new Vector3D();

	private Vector3D scratch = new Vector3D();

	/**
	 * Grows by the spin each update and is wrapped by its length there; restoreState rewinds it to
	 * lastDrift.
	 */
	private Vector3D drift = new Vector3D();

	private Vector3D lastDrift = new Vector3D();

	/**
	 * Smallest slip speed seen in contact mode; launch sets Integer.MAX_VALUE so the first nonzero
	 * slip takes the rolling branch.
	 */
	private int minDist;

	int prevMinDist;

	private int restitution;

	private int friction;

	private int rollingResistance;

	private int springScale;

	private Vector3D normalAxis = new Vector3D();

	private int[] typeRestitution = new int[7];

	private int[] typeSpring = new int[7];

	private int[] typeFriction = new int[7];

	private int[] typeRolling = new int[7];

	private Vector3D wind = new Vector3D();

	private int pendingCount;

	private boolean active;

	/**
	 * Height of the last contact in fixed point; -2147483647 marks none recorded.
	 */
	int hitZ;

	int surfaceIndex;

	int bounceCount;

	int heading;

	/**
	 * Impact cosine times 4096, set by resolveContact; 4096 when the body was at rest.
	 */
	int scale;

	private Vector3D renderPos = new Vector3D();

	private Vector3D renderPrevPos = new Vector3D();

	private Vector3D targetPos = new Vector3D();

	Vector3D accelVec = new Vector3D();

	int speed;

	boolean stopped = false;

	// 0: free flight, 1: colliding, 2: sliding along the contact surface
	private int state = 0;

	final Vector3D getPosition() {
		// The arithmetic shift rounds negative coordinates down, so a raw -1 reads as -1, not 0.
		renderPos.x = position.x >> 8;
		renderPos.y = position.y >> 8;
		renderPos.z = position.z >> 8;
		return renderPos;
	}

	final void setPosition(int x, int y, int z) {
		position.x = x << 8;
		position.y = y << 8;
		position.z = z << 8;
	}

	final Vector3D getPrevPosition() {
		renderPrevPos.x = prevPosition.x >> 8;
		renderPrevPos.y = prevPosition.y >> 8;
		renderPrevPos.z = prevPosition.z >> 8;
		return renderPrevPos;
	}

	final boolean isEnabled() {
		return enabled;
	}

	final void setEnabled(boolean val) {
		enabled = val;
	}

	final void deactivate() {
		active = false;
	}

	final void activate() {
		active = true;
	}

	final boolean isActive() {
		return active;
	}

	final void setSurfaceIndex(int m) {
		surfaceIndex = m;
	}

	final int getSurfaceIndex() {
		return surfaceIndex;
	}

	final int getBounceCount() {
		return bounceCount;
	}

	final boolean isInCollision() {
		return state != 0;
	}

	PhysicsBody(int x, int y, int z) {
		// resetPosition also sets prevPosition, so travelAngle and isBarelyMoving see no motion
		// before the first step.
		resetPosition(x, y, z);
		velocity.set(0, 0, 0);
		prevVelocity.set(velocity);
		pendingVelocity.set(0, 0, 0);
		prevPendingVelocity.set(pendingVelocity);
		wind.set(0, 0, 0);
		tangent.set(0, 0, 0);
		pendingCount = 0;
		hitZ = -2147483647;
		active = false;
		surfaceIndex = -1;
		scale = 4096;
		state = 0;
	}

	/**
	 * Copies kinematic state, saved step state and mode flags; contact coefficients, per-type
	 * arrays, minDist, bounceCount and speed keep this body's own values.
	 */
	final void copyFrom(PhysicsBody src) {
		position.set(src.position);
		prevPosition.set(src.prevPosition);
		velocity.set(src.velocity);
		prevVelocity.set(src.prevVelocity);
		pendingVelocity.set(src.pendingVelocity);
		prevPendingVelocity.set(src.prevPendingVelocity);
		drift.set(src.drift);
		lastDrift.set(src.lastDrift);
		wind.set(src.wind);
		tangent.set(src.tangent);
		prevTangent.set(src.prevTangent);
		prevMinDist = src.prevMinDist;
		hitZ = src.hitZ;
		active = src.active;
		surfaceIndex = src.surfaceIndex;
		state = src.state;
		scale = src.scale;
	}

	final void resetPosition(int x, int y, int z) {
		position.set(x << 8, y << 8, z << 8);
		prevPosition.set(position);
	}

	final void launch(Vector3D axis, int magnitude, int arc, int heading_angle, int spinX, int spinY, int shotType) {
		// A launch while active is ignored; deactivate must run first.
		if (active) {
			return;
		}
		bounceCount = 0;
		stopped = false;
		heading = heading_angle;
		normalAxis.set(axis);
		// Util3D uses 4096 per full turn and returns sine and cosine scaled by 4096, so the spin
		// is rotated by the heading and carries that factor.
		int sinH = Util3D.sin(heading);
		int cosH = Util3D.cos(heading);
		tangent.x = spinX * cosH - spinY * sinH;
		tangent.y = spinX * sinH + spinY * cosH;
		tangent.z = 0;
		int sinArc = Util3D.sin(arc);
		int cosArc = Util3D.cos(arc);
		// Example: magnitude 10 and arc 512 give sine and cosine of about 2896, so velocity.z =
		// 1810 and tmp = 7; at heading 0 velocity.y = 1792 and velocity.x = 0, the early shift by
		// 12 costing horizontal precision.
		velocity.z = magnitude * sinArc >> 4;
		int tmp = magnitude * cosArc >> 12;
		velocity.x = -(tmp * sinH) >> 4;
		velocity.y = tmp * cosH >> 4;
		// Must follow the velocity set above, since it projects the spin against the new
		// horizontal direction.
		alignTangent();
		// Shot type 5 starts in contact mode instead of free flight.
		state = shotType == 5 ? 1 : 0;
		for (int i = 0; i < 7; i++) {
			typeRestitution[i] = restitutionTable[shotType * 7 + i] & 255;
			typeSpring[i] = springTable[shotType * 7 + i] & 255;
			typeFriction[i] = frictionTable[shotType * 7 + i] & 255;
			typeRolling[i] = rollingTable[shotType * 7 + i] & 255;
		}
		minDist = Integer.MAX_VALUE;
		prevMinDist = minDist;
		hitZ = -2147483647;
		active = true;
	}

	final void steerLeft(int amount) {
		// Adds amount times (-sin, cos) of the travel angle to the spin's x and y; steerRight adds
		// the opposite.
		int direction = CourseScene.angleTo(velocity.x, velocity.y);
		tangent.x -= amount * Util3D.sin(direction);
		tangent.y += amount * Util3D.cos(direction);
	}

	final void steerRight(int amount) {
		int direction = CourseScene.angleTo(velocity.x, velocity.y);
		tangent.x += amount * Util3D.sin(direction);
		tangent.y -= amount * Util3D.cos(direction);
	}

	// removes the tangent's component along the horizontal direction of travel
	final void alignTangent() {
		int speed_xy = Util3D.sqrt((velocity.x * velocity.x) + (velocity.y * velocity.y));
		if (speed_xy == 0) {
			return;
		}
		// Example: velocity (300, 400) gives speed 500 and unit (614, 819); tangent (1000, 0)
		// gives tdot 599 and ends as (641, -479), nearly perpendicular to travel.
		int ndx = (velocity.x << 10) / speed_xy;
		int ndy = (velocity.y << 10) / speed_xy;
		int tdot = (tangent.x * ndx + tangent.y * ndy) >> 10;
		tangent.x -= (tdot * ndx) >> 10;
		tangent.y -= (tdot * ndy) >> 10;
	}

	/**
	 * Rewinds to the copies each step mode saved before moving; state and hitZ are not touched.
	 */
	final void restoreState() {
		pendingVelocity.set(prevPendingVelocity);
		velocity.set(prevVelocity);
		position.set(prevPosition);
		drift.set(lastDrift);
		tangent.set(prevTangent);
		minDist = prevMinDist;
	}

	final void setWind(int magnitude, int angle) {
		// Each unit of angle becomes 1024, a quarter turn; the shift by 4 after the cosine and
		// sine leaves wind in velocity's 8-bit fraction.
		int windAngle = angle * 2048 >> 1;
		wind.x = magnitude * Util3D.cos(windAngle) >> 4;
		wind.y = magnitude * Util3D.sin(windAngle) >> 4;
		wind.z = 0;
	}

	private static int signOf(int val) {
		return val > 0 ? 1 : -1;
	}

	final void bounceOff(Vector3D normal, int elasticity) {
		// With a normal of length 128, shifting by 13 removes the normal component twice,
		// reflecting it; the result is then scaled by elasticity / 256.
		int dot = velocity.x * normal.x + velocity.y * normal.y + velocity.z * normal.z;
		velocity.x -= (dot * normal.x) >> 13;
		velocity.y -= (dot * normal.y) >> 13;
		velocity.z -= (dot * normal.z) >> 13;
		velocity.x = velocity.x * elasticity / 256;
		velocity.y = velocity.y * elasticity / 256;
		velocity.z = velocity.z * elasticity / 256;
		tangent.x = tangent.x * elasticity;
		// Shifting the magnitude and restoring the sign rounds toward zero for either sign; zero
		// stays zero.
		tangent.x = signOf(tangent.x) * (Math.abs(tangent.x) >> 8);
		tangent.y = tangent.y * elasticity;
		tangent.y = signOf(tangent.y) * (Math.abs(tangent.y) >> 8);
		tangent.z = tangent.z * elasticity;
		tangent.z = signOf(tangent.z) * (Math.abs(tangent.z) >> 8);
		bounceCount++;
	}

	final void setTarget(Vector3D target) {
		targetPos.x = target.x;
		targetPos.y = target.y;
		targetPos.z = target.z;
	}

	final void setHeight(int px) {
		position.z = px << 8;
	}

	final void teleportTo(int x, int y, int z) {
		position.x = x << 8;
		position.y = y << 8;
		position.z = z << 8;
	}

	final int travelAngle() {
		int dx = position.x - prevPosition.x;
		int dy = position.y - prevPosition.y;
		if (dx == 0 && dy == 0) {
			// -10000 is returned when nothing moved horizontally since the last step.
			return -10000;
		}
		return CourseScene.angleTo(dx, dy);
	}

	final boolean isBarelyMoving() {
		// Whole-unit displacement since the last step; under 5 units counts as barely moving.
		int dx = position.x - prevPosition.x >> 8;
		int dy = position.y - prevPosition.y >> 8;
		if (Util3D.sqrt(dx * dx + dy * dy) < 5) {
			return true;
		}
		return false;
	}

	final long distanceSquaredTo(Vector3D point) {
		// long keeps the squares from overflowing for distant points.
		long dx = point.x - (position.x >> 8);
		long dy = point.y - (position.y >> 8);
		return dx * dx + dy * dy;
	}

	final int distanceTo(int x, int y) {
		// Dividing by 100 first keeps the int squares in range; the result is in hundreds of
		// units, truncated, so an offset of (350, 0) gives 3.
		int dx = (x - (position.x >> 8)) / 100;
		int dy = (y - (position.y >> 8)) / 100;
		return Util3D.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Loads the surface coefficients and normal without resolving; the next stepCollide or
	 * stepSpring uses them.
	 */
	final void setContact(Vector3D axis, int typeIdx) {
		restitution = typeRestitution[typeIdx];
		friction = typeFriction[typeIdx];
		normalAxis.set(axis);
		rollingResistance = typeRolling[typeIdx];
		springScale = typeSpring[typeIdx];
	}

	final void contactAndResolve(Vector3D axis, int typeIdx) {
		restitution = typeRestitution[typeIdx];
		friction = typeFriction[typeIdx];
		normalAxis.set(axis);
		rollingResistance = typeRolling[typeIdx];
		springScale = typeSpring[typeIdx];
		resolveContact();
	}

	private final void resolveContact() {
		int dot = velocity.x * normalAxis.x + velocity.y * normalAxis.y + velocity.z * normalAxis.z;
		int speed = Util3D.sqrt((velocity.x >> 8) * (velocity.x >> 8) + (velocity.y >> 8) * (velocity.y >> 8) + (velocity.z >> 8) * (velocity.z >> 8));
		if (speed > 0) {
			// With a normal of length 128, |dot| >> 3 is speed times 4096 times the impact cosine;
			// a head-on speed of 10 gives dot 327680, then 40960, then scale 4096.
			scale = (Math.abs(dot) >> 3) / speed;
		} else {
			scale = 4096;
		}
		// Removes the normal component, leaving the in-plane velocity for the friction blend.
		velocity.x -= (dot * normalAxis.x >> 14);
		velocity.y -= (dot * normalAxis.y >> 14);
		velocity.z -= (dot * normalAxis.z >> 14);
		int crossX = velocity.y * normalAxis.z - velocity.z * normalAxis.y >> 3;
		int crossY = velocity.z * normalAxis.x - velocity.x * normalAxis.z >> 3;
		int crossZ = velocity.x * normalAxis.y - velocity.y * normalAxis.x >> 3;
		int newTangentX = (tangent.y * normalAxis.z - tangent.z * normalAxis.y) >> 11;
		int newTangentY = (tangent.z * normalAxis.x - tangent.x * normalAxis.z) >> 11;
		int newTangentZ = (tangent.x * normalAxis.y - tangent.y * normalAxis.x) >> 11;
		// Friction 256 keeps the in-plane velocity and drops the spin term; friction 128 gives
		// half the spin term plus velocity times -384/512.
		velocity.x = (256 - friction) * newTangentX / 256 + velocity.x * (7 * friction - 1280) / 512;
		velocity.y = (256 - friction) * newTangentY / 256 + velocity.y * (7 * friction - 1280) / 512;
		velocity.z = (256 - friction) * newTangentZ / 256 + velocity.z * (7 * friction - 1280) / 512;
		// Weighted by friction - 256, so at 256 the spin is unchanged here.
		tangent.x += 5 * (friction - 256) * crossX / 512;
		tangent.y += 5 * (friction - 256) * crossY / 512;
		tangent.z += 5 * (friction - 256) * crossZ / 512;
		// Takes restitution / 256 of the original normal component off again, so restitution 128
		// sends the body back at half its incoming normal speed.
		int restitutionTerm = dot * restitution;
		int restitutionScaled = signOf(restitutionTerm) * (Math.abs(restitutionTerm) >> 8);
		velocity.x -= (restitutionScaled * normalAxis.x) >> 14;
		velocity.y -= (restitutionScaled * normalAxis.y) >> 14;
		velocity.z -= (restitutionScaled * normalAxis.z) >> 14;
		wind.x = 0;
		wind.y = 0;
		wind.z = 0;
		bounceCount++;
		// Recorded so the next stepFree can detect a fall below this height.
		hitZ = position.z;
	}

	private final void stepFree(int dt) {
		// Saving pending, tangent, velocity and position before changing them lets restoreState
		// undo this step.
		prevPendingVelocity.x = pendingVelocity.x;
		prevPendingVelocity.y = pendingVelocity.y;
		prevPendingVelocity.z = pendingVelocity.z;
		pendingVelocity.x = 0;
		pendingVelocity.y = 0;
		pendingVelocity.z = -1024;
		prevTangent.x = tangent.x;
		prevTangent.y = tangent.y;
		prevTangent.z = tangent.z;
		int curTangentX = tangent.x >> 12;
		int curTangentY = tangent.y >> 12;
		int curTangentZ = tangent.z >> 12;
		// Spin and drag act on velocity relative to the wind.
		int airVelX = velocity.x - wind.x;
		int airVelY = velocity.y - wind.y;
		int airVelZ = velocity.z - wind.z;
		pendingVelocity.x += (curTangentY * airVelZ - curTangentZ * airVelY) >> 12;
		pendingVelocity.y += (curTangentZ * airVelX - curTangentX * airVelZ) >> 12;
		pendingVelocity.z += (curTangentX * airVelY - curTangentY * airVelX) >> 12;
		int tangentMag = Util3D.sqrt((curTangentX * curTangentX + curTangentY * curTangentY + curTangentZ * curTangentZ) >> 9);
		// Drag grows with spin; with no spin the factor is -26/4096 of air velocity.
		int damping = -26 - (tangentMag << 4);
		pendingVelocity.x += (damping * airVelX) >> 12;
		pendingVelocity.y += (damping * airVelY) >> 12;
		pendingVelocity.z += (damping * airVelZ) >> 12;
		prevVelocity.x = velocity.x;
		prevVelocity.y = velocity.y;
		prevVelocity.z = velocity.z;
		// (2v + a) / 2 is v + a/2; at dt 256 this is the exact displacement for constant
		// acceleration over one step.
		midpoint.x = ((prevVelocity.x << 1) + pendingVelocity.x) / 2;
		midpoint.y = ((prevVelocity.y << 1) + pendingVelocity.y) / 2;
		midpoint.z = ((prevVelocity.z << 1) + pendingVelocity.z) / 2;
		velocity.x += pendingVelocity.x * dt / 256;
		velocity.y += pendingVelocity.y * dt / 256;
		velocity.z += pendingVelocity.z * dt / 256;
		prevPosition.x = position.x;
		prevPosition.y = position.y;
		prevPosition.z = position.z;
		position.x += midpoint.x * dt / 256;
		position.y += midpoint.y * dt / 256;
		position.z += midpoint.z * dt / 256;
		// fell below the last contact height: undo the step and switch to collision mode
		if (hitZ > -2147483647) {
			if (position.z < hitZ) {
				restoreState();
				state = 1;
			}
			// Cleared either way, so the check runs only on the first free step after a contact.
			hitZ = -2147483647;
		}
	}

	private final void stepCollide(int dt) {
		// Projects velocity onto the contact plane, needing a normal of length 128 for the divides
		// by 128.
		int vDotN = velocity.x * normalAxis.x + velocity.y * normalAxis.y + velocity.z * normalAxis.z >> 7;
		int projX = velocity.x - (vDotN * normalAxis.x) / 128;
		int projY = velocity.y - (vDotN * normalAxis.y) / 128;
		int projZ = velocity.z - (vDotN * normalAxis.z) / 128;
		// Spin crossed with the normal is the surface speed; dist is the slip between it and the
		// in-plane velocity.
		int crossX = tangent.y * normalAxis.z - tangent.z * normalAxis.y >> 11;
		int crossY = tangent.z * normalAxis.x - tangent.x * normalAxis.z >> 11;
		int crossZ = tangent.x * normalAxis.y - tangent.y * normalAxis.x >> 11;
		int distX = projX - crossX;
		int distY = projY - crossY;
		int distZ = projZ - crossZ;
		int dist = Util3D.sqrt(distX * distX + distY * distY + distZ * distZ);
		// Rolling goes on only while slip shrinks; at zero or no smaller slip the mode becomes 2
		// and update runs stepSpring in this call, also running the drift step a second time this
		// tick.
		if (dist != 0 && dist < minDist) {
			prevMinDist = minDist;
			minDist = dist;
			prevPendingVelocity.x = pendingVelocity.x;
			prevPendingVelocity.y = pendingVelocity.y;
			prevPendingVelocity.z = pendingVelocity.z;
			int nx = (distX << 8) / dist;
			int ny = (distY << 8) / dist;
			int nz = (distZ << 8) / dist;
			pendingVelocity.x = 0;
			pendingVelocity.y = 0;
			pendingVelocity.z = -1024;
			// Friction of rollingResistance / 64 along the unit slip direction opposes slip, on
			// top of gravity.
			pendingVelocity.x -= rollingResistance * nx * 1024 >> 16;
			pendingVelocity.y -= rollingResistance * ny * 1024 >> 16;
			pendingVelocity.z -= rollingResistance * nz * 1024 >> 16;
			int axX = nz * normalAxis.y - ny * normalAxis.z >> 7;
			int axY = nx * normalAxis.z - nz * normalAxis.x >> 7;
			int axZ = ny * normalAxis.x - nx * normalAxis.y >> 7;
			// Gravity scaled by normal.z / 128; spinFactor turns rolling resistance into spin
			// about the axis across slip and normal.
			int normalMag = 1024 * normalAxis.z >> 7;
			int spinFactor = 5 * rollingResistance * normalMag / 512;
			prevTangent.x = tangent.x;
			prevTangent.y = tangent.y;
			prevTangent.z = tangent.z;
			tangent.x += (axX * spinFactor) >> 4;
			tangent.y += (axY * spinFactor) >> 4;
			tangent.z += (axZ * spinFactor) >> 4;
			prevVelocity.x = velocity.x;
			prevVelocity.y = velocity.y;
			prevVelocity.z = velocity.z;
			midpoint.x = ((prevVelocity.x << 1) + pendingVelocity.x) / 2;
			midpoint.y = ((prevVelocity.y << 1) + pendingVelocity.y) / 2;
			midpoint.z = ((prevVelocity.z << 1) + pendingVelocity.z) / 2;
			velocity.x += pendingVelocity.x * dt / 256;
			velocity.y += pendingVelocity.y * dt / 256;
			velocity.z += pendingVelocity.z * dt / 256;
			prevPosition.x = position.x;
			prevPosition.y = position.y;
			prevPosition.z = position.z;
			position.x += midpoint.x * dt / 256;
			position.y += midpoint.y * dt / 256;
			position.z += midpoint.z * dt / 256;
			hitZ = -2147483647;
		} else {
			state = 2;
			update(dt);
		}
	}

	private final void stepSpring(int dt) {
		prevPendingVelocity.x = pendingVelocity.x;
		prevPendingVelocity.y = pendingVelocity.y;
		prevPendingVelocity.z = pendingVelocity.z;
		int vDotN = velocity.x * normalAxis.x + velocity.y * normalAxis.y + velocity.z * normalAxis.z >> 7;
		int projX = velocity.x - (vDotN * normalAxis.x) / 128;
		int projY = velocity.y - (vDotN * normalAxis.y) / 128;
		int projZ = velocity.z - (vDotN * normalAxis.z) / 128;
		pendingVelocity.x = 0;
		pendingVelocity.y = 0;
		pendingVelocity.z = -1024;
		// This mode's acceleration is only the spring term, -springScale / 256 of the in-plane
		// velocity; 64 gives a quarter.
		pendingVelocity.x = -(springScale * projX) / 256;
		pendingVelocity.y = -(springScale * projY) / 256;
		pendingVelocity.z = -(springScale * projZ) / 256;
		// If the step would flip x or y, or the term is zero, the acceleration becomes -velocity,
		// zeroing that axis over a dt of 256; z is not clamped.
		if (pendingVelocity.x == 0 || velocity.x * (velocity.x + pendingVelocity.x) < 0) {
			pendingVelocity.x = -velocity.x;
		}
		if (pendingVelocity.y == 0 || velocity.y * (velocity.y + pendingVelocity.y) < 0) {
			pendingVelocity.y = -velocity.y;
		}
		prevVelocity.x = velocity.x;
		prevVelocity.y = velocity.y;
		prevVelocity.z = velocity.z;
		midpoint.x = ((prevVelocity.x << 1) + pendingVelocity.x) / 2;
		midpoint.y = ((prevVelocity.y << 1) + pendingVelocity.y) / 2;
		midpoint.z = ((prevVelocity.z << 1) + pendingVelocity.z) / 2;
		velocity.x += pendingVelocity.x * dt / 256;
		velocity.y += pendingVelocity.y * dt / 256;
		velocity.z += pendingVelocity.z * dt / 256;
		prevTangent.x = tangent.x;
		prevTangent.y = tangent.y;
		prevTangent.z = tangent.z;
		// Spin becomes velocity crossed with the normal, matching rolling without slip.
		tangent.x = velocity.z * normalAxis.y - velocity.y * normalAxis.z >> 3;
		tangent.y = velocity.x * normalAxis.z - velocity.z * normalAxis.x >> 3;
		tangent.z = velocity.y * normalAxis.x - velocity.x * normalAxis.y >> 3;
		prevPosition.x = position.x;
		prevPosition.y = position.y;
		prevPosition.z = position.z;
		position.x += midpoint.x * dt / 256;
		position.y += midpoint.y * dt / 256;
		position.z += midpoint.z * dt / 256;
		hitZ = -2147483647;
	}

	/**
	 * Assumes an axis of length 128, as the two divides by 128 require.
	 */
	final void removeNormalComponent(Vector3D axis) {
		int dot = velocity.x * axis.x + velocity.y * axis.y + velocity.z * axis.z >> 7;
		velocity.x -= dot * axis.x / 128;
		velocity.y -= dot * axis.y / 128;
		velocity.z -= dot * axis.z / 128;
	}

	final void update(int dt) {
		if (!active) {
			return;
		}
		// Saved so restoreState can rewind drift with the rest of the step.
		lastDrift.x = drift.x;
		lastDrift.y = drift.y;
		lastDrift.z = drift.z;
		switch (state) {
			case 0:
				stepFree(dt);
				break;
			case 1:
				stepCollide(dt);
				break;
			case 2:
				stepSpring(dt);
				break;
			default:
				break;
		}

		drift.x += tangent.x >> 6;
		drift.y += tangent.y >> 6;
		drift.z += tangent.z >> 6;
		speed = Util3D.sqrt(drift.x * drift.x + drift.y * drift.y + drift.z * drift.z);
		// invSpeed is about 2^28 / speed, so accelVec is drift reversed at length about 4096;
		// drift (10000, 0, 0) gives accelVec.x = -4092.
		int invSpeed = (speed == 0 ? 1 : 4194304 / speed) << 6;
		if (speed == 0) {
			speed = 1;
		}
		accelVec.x = (-drift.x * invSpeed) >> 16;
		accelVec.y = (-drift.y * invSpeed) >> 16;
		accelVec.z = (-drift.z * invSpeed) >> 16;
		// Each pass shortens drift by about 4096 along itself until the counted length is at most
		// 4096; drift.x 10000 becomes 5908, then 1816.
		while (speed > 4096) {
			speed -= 4096;
			drift.x += (accelVec.x * 4096) >> 12;
			drift.y += (accelVec.y * 4096) >> 12;
			drift.z += (accelVec.z * 4096) >> 12;
		}
	}

}
