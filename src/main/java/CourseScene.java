/*
 * Runs one hole of golf. loadLevel parses a packed little-endian level into a height grid, a grid
 * of surface kinds, tees, the pin, aim points, trees and props; prepare and initialize then place
 * the balls and set the wind. update runs once a frame and drives a phase machine: startTurn picks
 * a golfer, launch strikes the ball, flight steps it through traceBall and rollBall until it rests
 * or meets a hazard, and endShot, holeOut and finishHole keep the score. paint places an easing
 * camera behind the ball and draws the scenery, golfer, balls and HUD. initStatics must run before
 * loadLevel, and loadLevel before prepare, because each reads what the one before built.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Graphics;

/**
 * The hole: the course of one hole (height field, surfaces, trees, scenery), the golfers' turns,
 * the shots and the balls' flights, the camera and the HUD.
 */
class CourseScene {
  /**
   * Built once in initStatics and handed to the renderer's effects on every paint.
   */
  static Light light;
  /**
   * Maps a height step to one tilt component of a cell normal; tilt clamps its index to the last
   * entry, so the table must hold at least one entry before getCellNormal runs.
   */
  static byte[] slopeTable;
  static int spinnerFrame;
  /**
   * Two slots, one per golfer, so playerCount can't exceed two; prepare fills them with new bodies
   * on the tee for each hole.
   */
  static PhysicsBody[] balls;
  /**
   * Static so that AimGuide.reset can read the ball being played without holding the scene;
   * startTurn switches it with currentIndex.
   */
  static PhysicsBody currentBall;
  /**
   * Scenery models; a prop's first byte in the level picks one of them through setFigureFromArray.
   */
  private static Figure[] figures;

  // shot phases, as the HUD switches on them
  private static final int PHASE_INTRO = 0;
  private static final int PHASE_AIM = 1;
  private static final int PHASE_METER = 2;
  private static final int PHASE_SWING = 3;
  private static final int PHASE_FLIGHT = 4;
  private static final int PHASE_MESSAGE = 5;
  private static final int PHASE_OVER = 6;
  /**
   * The computer's turn: update waits here until its plan is ready, then swings.
   */
  private static final int PHASE_PLAN = 9;

  // HUD panels shown in each phase (bit n: GameHud panel n)
  private static final int HUD_AIM = 0x45f;
  private static final int HUD_PLAN = 0x41e;
  private static final int HUD_METER = 0x20010c;
  private static final int HUD_FLIGHT = 0x21c;
  private static final int HUD_INTRO = 0xf80c;
  private static final int HUD_RESULT = 0x1f0008;
  /**
   * update sets this with mode 2 when a message's timer runs out.
   */
  private static final int HUD_MESSAGE = 0x400000;

  // a tour's prize money by rank, for the easy tour (twice on medium, three times on hard)
  private static final int[] prizes = { 100000, 50000, 30000, 20000, 10000, 5000 };

  // the lie's percentage of a club's distance, by surface slot
  private static final int[] liePercents = { 100, 75, 60, 0, 100, 0 };
  // the longest step a ball in flight takes, in units
  private static final int MAX_STEP = 64;

  /**
   * The game's shared golfer array; only the first playerCount entries take part, matching the
   * slots of balls.
   */
  GolfPlayer[] players;
  int playerCount;
  GolfPlayer currentPlayer;
  /**
   * Index of the golfer playing, into both players and balls; after the last golfer holes out
   * nextPlayer leaves it at -1.
   */
  private int currentIndex;
  GameHud hud;
  PowerMeter meter;
  /**
   * Its angle and line are laid again at each turn and at each aim change, and its landing point
   * is marked in the aim phase.
   */
  AimGuide swing = new AimGuide();
  WindVane weather;
  /**
   * Enabled only when a turn starts on the green.
   */
  private GridShadow grid = new GridShadow();
  private Marker trail = new Marker();
  private TexturedSprite ballSprite;

  /**
   * The pin, with z taken from the height field; cupPos is a copy used for the drop test, the
   * camera pulse and the teleport.
   */
  Vector3D target = new Vector3D();
  Vector3D cupPos = new Vector3D();
  Vector3D holePos = new Vector3D();
  Vector3D aimTarget = new Vector3D();
  /**
   * Straight up and 128 long, the same length as a cell normal; it stands in for the normal when
   * the ball is on the tee (surface index -1).
   */
  Vector3D launchVector = new Vector3D(0, 0, 128);
  /**
   * The five aim points stored in the level after the pin.
   */
  int[] aimXs = new int[5];
  int[] aimYs = new int[5];

  /**
   * Drawn from 0 to 63; initialize splits it: wind 45 gives windSpeed 45 >> 2 = 11 and impulseY 45
   * & 3 = 1.
   */
  int wind;
  int windSpeed;
  int impulseX;
  int impulseY;
  /**
   * 100 times a club distance; AimGuide uses it as the length of its line.
   */
  int shotPower;
  int phase;
  String[] messages = new String[5];
  int messageCount;
  String infoLine = "";
  String holeTitle = "";
  String holeLabel = "";
  boolean spinnerActive;
  /**
   * Counts down from 60 in updateResults once the hole's results are shown.
   */
  int resultTimer;
  /**
   * Set to 1 by finishHole when a match is decided before its last hole.
   */
  int quitRequested;

  /**
   * Read and cleared by applyCheats at the start of each update.
   */
  boolean cheatCompleteHole;
  boolean cheatTeleportCurrent;
  boolean cheatTeleportOther;
  int cheatScoreOne;
  int cheatScoreTwo;

  // the level
  private int cellSize;
  private int originX;
  private int originY;
  private int cols;
  private int rows;
  private short[] heights;
  private byte[] kinds;
  /**
   * Three tees; GolfCanvas.courseIndex chooses which one a hole uses.
   */
  private int[] teeXs = new int[3];
  private int[] teeYs = new int[3];
  SphereCollider[] trees;
  private Sprite[] props;
  private int par;

  // the round on this hole
  private int phaseTimer;
  /**
   * Frames left for the current message; when waitForKey is set it does not count until a key
   * comes.
   */
  private int messageTimer;
  /**
   * True from the frame the club meets the ball until endShot; while true update calls flight
   * every frame and paint hides the golfer.
   */
  private boolean launched;
  /**
   * Set by rollBall when the current ball drops; endShot then calls holeOut.
   */
  private boolean holed;
  /**
   * 0, or the hazard code a step wrote into vec: -10000 for water, -20000 for out of bounds.
   */
  private int hazard;
  /**
   * Consecutive frames the ball has spent barely moving on the ground; more than five end the
   * shot.
   */
  private int settleCount;
  /**
   * Where the shot was hit from; out of bounds puts the ball back here with its surface index.
   */
  private int shotStartX;
  private int shotStartY;
  private int shotStartZ;
  private int shotStartSurface;
  /**
   * The last point of the flight above a cell that is neither water nor out of bounds; a ball in
   * water is dropped here.
   */
  private int lastSafeX;
  private int lastSafeY;
  /**
   * While set, update does nothing but wait for a key to close the message.
   */
  private boolean waitForKey;
  private boolean leaveDemo;
  /**
   * A one-slot out-parameter: traceBall and rollBall write a hazard code into it and flight reads
   * it after each step.
   */
  private int[] vec = new int[1];
  // the normal getCellNormal answers, kept so a ball's every step makes no garbage
  private Vector3D normal = new Vector3D();

  // the camera
  int viewHeading;
  /**
   * Rebuilt by placeCamera on every paint; tilt and turn are scratch matrices that it multiplies
   * into it.
   */
  private AffineTrans view = new AffineTrans();
  private AffineTrans tilt = new AffineTrans();
  private AffineTrans turn = new AffineTrans();
  /**
   * Eased towards the point behind the ball each paint, so they carry over from frame to frame.
   */
  private int cameraX;
  private int cameraY;
  private int cameraZ;

  /**
   * Entry 0 of the model library is the golfer; initStatics reads entries 1 to libraryCount - 2
   * for the scenery.
   */
  static final Figure loadPlayerMesh() {
    GolfCanvas.openLibrary("/models", true);
    Figure figure = new Figure(GolfCanvas.readLibraryEntry(0, false));
    GolfCanvas.closeLibrary();
    return figure;
  }

  // the light and the scenery models that every hole shares
  static final void initStatics() {
    light = new Light(new Vector3D(-1774, 1774, 2896), 3000, 1200);
    GolfCanvas.openLibrary("/models", true);
    figures = new Figure[GolfCanvas.libraryCount - 2];
    for (int i = 0; i < figures.length; i++) {
      figures[i] = new Figure(GolfCanvas.readLibraryEntry(i + 1, false));
    }
    GolfCanvas.closeLibrary();
    // Only the array is made here; prepare fills it per hole.
    balls = new PhysicsBody[2];
  }

  // atan2(dy, dx) with 4096 to a turn, from 0 to 4095
  static final int angleTo(int dx, int dy) {
    // Both zero has no direction; 0 keeps callers going.
    if (dx == 0 && dy == 0) return 0;
    // Longs keep the products below from overflowing and Math.abs from failing on
    // Integer.MIN_VALUE.
    long ax = Math.abs((long) dx);
    long ay = Math.abs((long) dy);
    // Folding into the first eighth of a turn keeps num / den at most 1, so the angle lies between
    // 0 and 512.
    boolean steep = ay > ax;
    long num = steep ? ax : ay;
    long den = steep ? ay : ax;
    int lo = 0;
    int hi = 512;
    // Binary search for the largest angle whose tangent is at most num / den, comparing sin * den
    // with cos * num so no division is needed. With dx = dy = 100 it ends at 512, since sine and
    // cosine are equal there.
    while (lo < hi) {
      // Rounding mid up makes lo = mid always move, so the loop can't stick when hi = lo + 1.
      int mid = lo + hi + 1 >> 1;
      if ((long) Util3D.sin(mid) * den <= (long) Util3D.cos(mid) * num) {
        lo = mid;
      } else {
        hi = mid - 1;
      }
    }
    // Unfolding: a steep angle was measured from the y axis, then dx < 0 mirrors about the y axis
    // and dy < 0 about the x axis. dx = -100, dy = -100 gives 512, 1536, then 2560.
    int a = steep ? 1024 - lo : lo;
    if (dx < 0) a = 2048 - a;
    if (dy < 0) a = 4096 - a;
    // A shallow vector with dy < 0 can come out as 4096 - 0; the mask turns that into 0.
    return a & 4095;
  }

  /**
   * count is how many of the shared players play this hole: one or two, the size of balls.
   */
  CourseScene(int count) {
    players = GolfCanvas.getPlayers();
    playerCount = count;
    hud = new GameHud(this);
    meter = new PowerMeter(this);
    meter.buildGeometry();
    weather = new WindVane(this);
    grid.setCellSize(300, 300);
    grid.setGrid(3000, 3000);
    ballSprite = new TexturedSprite(8, 8, 0, IndexedTexture.getTexture(0, 0, false), 0, 0, 7, 7);
    trail.initGraphic(IndexedTexture.getTexture(0, 0, false));
  }

  /**
   * Little-endian and sign-extended; callers mask with 65535 where a field is unsigned.
   */
  private static int readShort(byte[] b, int pos) {
    return (short) ((b[pos] & 255) | (b[pos + 1] & 255) << 8);
  }

  /**
   * Layout: five shorts (cell size, origin x and y, columns, rows), the corner heights, one kind
   * byte per cell, three tees and the pin of 4 bytes each, five aim points, a tree count with 8
   * bytes per tree (x, y, then two unsigned shorts) and a prop count with 11 bytes per prop
   * (figure byte, three position shorts, four rotation bytes).
   */
  final void loadLevel(byte[] data) {
    int pos = 0;
    cellSize = readShort(data, pos) & 65535;
    originX = readShort(data, pos + 2);
    originY = readShort(data, pos + 4);
    cols = readShort(data, pos + 6) & 65535;
    rows = readShort(data, pos + 8) & 65535;
    pos += 10;
    heights = new short[(cols + 1) * (rows + 1)];
    for (int i = 0; i < heights.length; i++, pos += 2) {
      heights[i] = (short) readShort(data, pos);
    }
    kinds = new byte[cols * rows];
    System.arraycopy(data, pos, kinds, 0, kinds.length);
    pos += kinds.length;
    for (int t = 0; t < 3; t++, pos += 4) {
      teeXs[t] = readShort(data, pos);
      teeYs[t] = readShort(data, pos + 2);
    }
    target.set(readShort(data, pos), readShort(data, pos + 2), 0);
    // Needs the heights read above, which is why the pin comes after them.
    target.z = heightAt(target.x, target.y);
    cupPos.set(target);
    pos += 4;
    for (int i = 0; i < 5; i++, pos += 4) {
      aimXs[i] = readShort(data, pos);
      aimYs[i] = readShort(data, pos + 2);
    }
    trees = new SphereCollider[readShort(data, pos) & 65535];
    pos += 2;
    for (int i = 0; i < trees.length; i++, pos += 8) {
      int x = readShort(data, pos);
      int y = readShort(data, pos + 2);
      int floor = heightAt(x, y);
      // Each tree stands on the ground under its centre: the short at offset 6 is added to that
      // height and the short at offset 4 is passed last.
      trees[i] = new SphereCollider(x, y, floor, floor + (readShort(data, pos + 6) & 65535), readShort(data, pos + 4) & 65535);
    }
    props = new Sprite[readShort(data, pos) & 65535];
    pos += 2;
    short[] place = new short[3];
    byte[] rotation = new byte[4];
    for (int i = 0; i < props.length; i++, pos += 11) {
      props[i] = new Sprite(data[pos] & 255);
      // Needs figures from initStatics.
      props[i].setFigureFromArray(figures);
      for (int k = 0; k < 3; k++) place[k] = (short) readShort(data, pos + 1 + 2 * k);
      System.arraycopy(data, pos + 7, rotation, 0, 4);
      props[i].setRotation(rotation);
      props[i].setTranslation(place);
    }
  }

  // the golfers, the balls on the tee, the wind and the HUD texts of this hole
  final void prepare() {
    par = GolfCanvas.parArray[GolfCanvas.holeIndex];
    int tee = GolfCanvas.courseIndex;
    for (int i = 0; i < playerCount; i++) {
      // Every golfer's ball starts on the same tee, resting on the height field there.
      balls[i] = new PhysicsBody(teeXs[tee], teeYs[tee], heightAt(teeXs[tee], teeYs[tee]));
      players[i].setFigure(GolfCanvas.golferFigure);
      players[i].setActionTable(GolfCanvas.actionTables[0]);
    }
    currentBall = balls[0];
    wind = GolfCanvas.randomRange(0, 63);
    holeLabel = String.valueOf(par);
    // The distance is in hundredths of a unit, from distanceBetween, between two label strings
    // from the game's string table.
    holeTitle = new StringBuffer().append(GolfCanvas.getString(150)).append(" ").append(par).append("  ")
        .append(distanceBetween(teeXs[tee], teeYs[tee], target.x, target.y)).append(" ").append(GolfCanvas.getString(95)).toString();
  }

  final void initialize(Graphics g, boolean resume) {
    // A resumed hole takes the saved wind and balls; only a ball that has been hit gets the
    // surface under it, so an unhit one still plays from the tee.
    if (resume) {
      wind = GolfCanvas.savedWind;
      for (int i = 0; i < playerCount; i++) {
        Vector3D p = GolfCanvas.savedPositions[i];
        balls[i].resetPosition(p.x, p.y, p.z);
        if (players[i].getSwingCount() > 0) balls[i].setSurfaceIndex(findSurfaceIndex(p.x, p.y));
      }
    } else {
      for (int i = 0; i < playerCount; i++) {
        players[i].holeDone = false;
        players[i].resetSwingCount();
      }
      // Game type 5 never saves; update leaves it on any key.
      if (GolfCanvas.gameType != 5) GolfCanvas.saveGame(true);
    }
    currentIndex = 0;
    currentPlayer = players[0];
    // windSpeed is the top four bits of wind, 0 to 15, and impulseY the low two, 0 to 3.
    windSpeed = wind >> 2;
    // the wind pushes a ball by a unit a mph: a 15 mph headwind takes about a tenth off a full wedge
    impulseX = windSpeed;
    impulseY = wind & 3;
    phase = PHASE_INTRO;
    phaseTimer = 30;
    hud.setFlags(HUD_INTRO, 0);
    GolfCanvas.playMelody(1, 1, 100);
  }

  final GolfPlayer getCurrentPlayer() {
    return currentPlayer;
  }

  final PhysicsBody getBall() {
    return currentBall;
  }

  /**
   * Each axis is cut to hundreds before squaring, which keeps the sum within an int; (0,0) to
   * (350,1240) gives dx 3, dy 12 and sqrt(153) = 12.
   */
  private static int distanceBetween(int x0, int y0, int x1, int y1) {
    int dx = (x1 - x0) / 100;
    int dy = (y1 - y0) / 100;
    return Util3D.sqrt(dx * dx + dy * dy);
  }

  // ---- the course ----

  final int heightAt(int x, int y) {
    int fx = x - originX;
    int fy = y - originY;
    int c = fx / cellSize;
    int r = fy / cellSize;
    // Integer division rounds towards zero, so a negative offset would land in cell 0 anyway; this
    // makes the clamp explicit.
    if (fx < 0) c = 0;
    if (fy < 0) r = 0;
    if (c >= cols) c = cols - 1;
    if (r >= rows) r = rows - 1;
    int tx = Math.max(0, Math.min(cellSize, fx - c * cellSize));
    int ty = Math.max(0, Math.min(cellSize, fy - r * cellSize));
    int i = r * (cols + 1) + c;
    int h0 = heights[i] * (cellSize - tx) + heights[i + 1] * tx;
    int h1 = heights[i + cols + 1] * (cellSize - tx) + heights[i + cols + 2] * tx;
    return (h0 * (cellSize - ty) + h1 * ty) / (cellSize * cellSize);
  }

  // the cell under a point, or -1 off the course
  final int findSurfaceIndex(int x, int y) {
    int fx = x - originX;
    int fy = y - originY;
    if (fx < 0 || fy < 0) return -1;
    int c = fx / cellSize;
    int r = fy / cellSize;
    if (c >= cols || r >= rows) return -1;
    return r * cols + c;
  }

  // 0 fairway, 1 rough, 2 bunker, 3 water, 4 green, 5 out of bounds; the tee (-1) plays as fairway
  final int surfaceSlot(int index) {
    if (index < 0) return 0;
    return kinds[index];
  }

  // the normal of a cell (128 long), its tilt from the slope table; the same vector every call, callers copy it
  final Vector3D getCellNormal(int index) {
    Vector3D v = normal;
    if (index < 0) {
      v.set(launchVector);
      return v;
    }
    int c = index % cols;
    int r = index / cols;
    int i = r * (cols + 1) + c;
    int dx = (heights[i + 1] + heights[i + cols + 2] - heights[i] - heights[i + cols + 1]) / 2;
    int dy = (heights[i + cols + 1] + heights[i + cols + 2] - heights[i] - heights[i + 1]) / 2;
    v.x = -tilt(dx);
    v.y = -tilt(dy);
    v.z = Util3D.sqrt(16384 - v.x * v.x - v.y * v.y);
    return v;
  }

  private static int tilt(int step) {
    // Steps past the table's end take its last entry; the sign of the step carries over.
    int i = Math.min(Math.abs(step), slopeTable.length - 1);
    return step < 0 ? -slopeTable[i] : slopeTable[i];
  }

  // the lie's percentage of a club's distance
  final int liePercent() {
    return liePercents[surfaceSlot(currentBall.getSurfaceIndex())];
  }

  // one step of a ball in flight: trees, then the ground; answers how much of the step it used
  final int traceBall(PhysicsBody ball, int remaining, int[] vec) {
    Vector3D pos = ball.getPosition();
    Vector3D prev = ball.getPrevPosition();
    int dx = pos.x - prev.x;
    int dy = pos.y - prev.y;
    int dz = pos.z - prev.z;
    int step = Util3D.sqrt(dx * dx + dy * dy + dz * dz);
    // A 200-unit step with 256 left is cut into ceil(200 / 64) = 4 pieces, so this step takes 64.
    if (step > MAX_STEP && remaining > 1) {
      // long steps are split evenly, so that the trees' sums stay within an int; an even split leaves no sliver
      // of a step at the end of a frame, which a shot's simulation would take for a ball at rest in the air
      remaining = Math.max(1, remaining / ((step + MAX_STEP - 1) / MAX_STEP));
      ball.restoreState();
      ball.update(remaining);
      pos = ball.getPosition();
      prev = ball.getPrevPosition();
    }
    // A cheap box test around the tree's centre, then a test that the step starts outside the
    // trunk, come before intersect; only a result of Integer.MIN_VALUE + 3 counts as a hit.
    for (int i = 0; i < trees.length; i++) {
      SphereCollider tree = trees[i];
      int tx = prev.x - tree.centerX;
      int ty = prev.y - tree.centerY;
      int reach = tree.radius + MAX_STEP;
      // a ball that starts its step within the trunk lies where the tree pushed it out: it can be played away
      if (tx > -reach && tx < reach && ty > -reach && ty < reach && tx * tx + ty * ty >= tree.radius * tree.radius && tree.intersect(ball) == Integer.MIN_VALUE + 3) {
        tree.applyHit(ball);
      }
    }
    pos = ball.getPosition();
    int pz = pos.z;
    int ground = heightAt(pos.x, pos.y);
    // Still above the ground after the trees: the whole step stands.
    if (pz >= ground) {
      return remaining;
    }
    prev = ball.getPrevPosition();
    // How far the step started above the ground; the step is cut in proportion to where it crossed
    // it. With 64 left, 30 above before and 10 below after, used = 64 * 30 / 40 = 48. A step that
    // started at or under the ground keeps its whole length.
    int before = prev.z - heightAt(prev.x, prev.y);
    int used = remaining;
    if (before > 0) {
      used = (int) ((long) remaining * before / (before + ground - pz));
    }
    // At least one, so flight's loop always uses up its budget.
    if (used < 1) used = 1;
    ball.restoreState();
    ball.update(used);
    pos = ball.getPosition();
    int index = findSurfaceIndex(pos.x, pos.y);
    // Water or out of bounds: the code is in vec and flight stops the ball without touching it.
    if (landedOut(index, vec)) return used;
    ball.setSurfaceIndex(index);
    ball.setHeight(heightAt(pos.x, pos.y));
    ball.contactAndResolve(getCellNormal(index), surfaceSlot(index));
    return used;
  }

  // one step of a ball on the ground: it follows the surface under it, and may drop in the cup
  final int rollBall(PhysicsBody ball, int remaining, int[] vec) {
    // A ball that has left the ground, as after a bounce, is traced as in flight.
    if (!ball.isInCollision()) return traceBall(ball, remaining, vec);
    Vector3D pos = ball.getPosition();
    int index = findSurfaceIndex(pos.x, pos.y);
    if (landedOut(index, vec)) return remaining;
    ball.setSurfaceIndex(index);
    Vector3D n = getCellNormal(index);
    ball.setHeight(heightAt(pos.x, pos.y));
    // The ball keeps to the surface: the part of its motion into or off the slope goes, then the
    // new contact is set.
    ball.removeNormalComponent(n);
    ball.setContact(n, surfaceSlot(index));
    // Only the ball being played can drop; it is moved 20 below the cup and stopped, and endShot
    // sees holed.
    if (ball == currentBall && dropsInCup(ball)) {
      holed = true;
      ball.teleportTo(cupPos.x, cupPos.y, cupPos.z - 20);
      ball.deactivate();
    }
    return remaining;
  }

  /**
   * Off the grid and kind 5 are out of bounds (-20000), kind 3 is water (-10000); flight and
   * endShot compare against these codes.
   */
  private final boolean landedOut(int index, int[] vec) {
    if (index < 0 || kinds[index] == 5) {
      vec[0] = -20000;
      return true;
    }
    if (kinds[index] == 3) {
      vec[0] = -10000;
      return true;
    }
    return false;
  }

  // the ball passes over the cup slowly enough
  private final boolean dropsInCup(PhysicsBody ball) {
    // Within 60 units of the cup (3600 = 60 * 60), and moving at most 30 a step, or it rolls over.
    if (ball.distanceSquaredTo(cupPos) > 3600) return false;
    Vector3D prev = ball.getPrevPosition();
    int ax = prev.x;
    int ay = prev.y;
    Vector3D pos = ball.getPosition();
    int dx = pos.x - ax;
    int dy = pos.y - ay;
    int step = Util3D.sqrt(dx * dx + dy * dy);
    if (step > 30) return false;
    // t is where the cup falls along this step, in 256ths, clamped to the step. From (0,0) to
    // (20,0) with the cup at (10,5): t = 10 * 20 * 256 / 400 = 128, the nearest point is (10,0),
    // 25 < 100, so it drops.
    int t = step == 0 ? 0 : ((cupPos.x - ax) * dx + (cupPos.y - ay) * dy) * 256 / (step * step);
    t = Math.max(0, Math.min(256, t));
    int cx = ax + dx * t / 256 - cupPos.x;
    int cy = ay + dy * t / 256 - cupPos.y;
    return cx * cx + cy * cy < 100;
  }

  // ---- the round ----

  private final boolean isComputer(int index) {
    // Only the second golfer can be the computer, except in game type 5, where any golfer marked
    // as one plays itself.
    return players[index].isCpu && (index == 1 || GolfCanvas.gameType == 5);
  }

  // the next golfer: those still on the tee in order, then the one farthest from the cup
  private final int nextPlayer() {
    int next = -1;
    long far = -1;
    for (int i = 0; i < playerCount; i++) {
      if (players[i].holeDone) continue;
      if (players[i].getSwingCount() == 0) return i;
      long d = balls[i].distanceSquaredTo(cupPos);
      if (d > far) {
        far = d;
        next = i;
      }
    }
    return next;
  }

  private final void startTurn() {
    int previous = currentIndex;
    currentIndex = nextPlayer();
    // No one left: the hole ends and no turn is set up.
    if (currentIndex < 0) {
      finishHole();
      return;
    }
    currentPlayer = players[currentIndex];
    currentBall = balls[currentIndex];
    currentPlayer.refreshTexture();
    currentPlayer.prepareShot();
    currentPlayer.aimAtPosition(target);
    shotPower = currentPlayer.chooseClubForTarget(target) * 100;
    // the meter marks the power that reaches the pin
    meter.setPowerMark(Math.min(100, Util3D.sqrt(shotPower * 100 / Math.max(1, currentPlayer.getClubDistance()))));
    swing.setAngle(currentPlayer.getAngle());
    Vector3D b = currentBall.getPosition();
    boolean onGreen = currentPlayer.isOnGreen();
    grid.setEnabled(onGreen);
    if (onGreen) grid.buildMesh(b.x, b.y, currentPlayer.getAngle());
    viewHeading = currentPlayer.getAngle();
    // The lie's name: string 102 plus the surface slot, so the tee reads as fairway.
    infoLine = GolfCanvas.getString(102 + surfaceSlot(currentBall.getSurfaceIndex()));
    hud.resetClubWheel();
    hud.resetSwing();
    meter.reset();
    // A computer's turn goes to the planning phase with the spinner up and the golfer not in play;
    // a user's turn starts with aiming.
    if (isComputer(currentIndex)) {
      currentPlayer.inPlay = false;
      spinnerActive = true;
      currentPlayer.resetShotState();
      phase = PHASE_PLAN;
      hud.setFlags(HUD_PLAN, 0);
    } else {
      currentPlayer.inPlay = true;
      spinnerActive = false;
      phase = PHASE_AIM;
      hud.setEnabled(true);
      hud.setFlags(HUD_AIM, 0);
      if (playerCount > 1 && previous != currentIndex && !isComputer(1 - currentIndex)) {
        // two users on one phone: hand it over
        showMessage(199, true);
      }
    }
    // Each turn is saved, except in game type 5.
    if (GolfCanvas.gameType != 5) GolfCanvas.saveGame(true);
  }

  /**
   * The message shows for 30 frames; untilKey holds the game until a key.
   */
  private final void showMessage(int id, boolean untilKey) {
    hud.setMessage(id, 70, GolfCanvas.fontBoldSmall, 4);
    messageTimer = 30;
    waitForKey = untilKey;
  }

  /**
   * One frame: any key ends game type 5, messages count down, a waiting message blocks the rest,
   * the cheats apply, the phase steps, and then a struck ball flies whatever the phase.
   */
  final void update() {
    int keys = GolfCanvas.pressedKeys;
    GolfCanvas.updatePulse();
    if (GolfCanvas.gameType == 5 && keys != 0) {
      leaveDemo = true;
      return;
    }
    if (messageTimer > 0 && (!waitForKey || keys != 0)) {
      // The key that closes a waiting message is swallowed so it does no more this frame, and the
      // timer is set to end the message now.
      if (waitForKey) {
        keys = 0;
        GolfCanvas.pressedKeys = 0;
        messageTimer = 1;
        waitForKey = false;
      }
      if (--messageTimer == 0) hud.setFlags(HUD_MESSAGE, 2);
    }
    if (waitForKey) return;
    applyCheats();
    switch (phase) {
    case PHASE_INTRO:
      // The intro ends after 30 frames, or earlier on one of these keys.
      if (--phaseTimer <= 0 || (keys & 0x201010) != 0) {
        GolfCanvas.pressedKeys = 0;
        startTurn();
      }
      break;
    case PHASE_AIM:
      aim(keys);
      meter.update();
      // The first press of the meter leaves aiming.
      if (!meter.isIdle()) {
        phase = PHASE_METER;
        hud.setFlags(HUD_METER, 0);
        GolfCanvas.playSound(7, 1, 100, 1);
      }
      break;
    case PHASE_METER:
      recordSpin(keys);
      meter.update();
      // A meter back at rest was cancelled: aiming resumes.
      if (meter.isIdle()) {
        phase = PHASE_AIM;
        hud.setFlags(HUD_AIM, 0);
      } else if (meter.isFinished()) {
        startSwing();
      }
      break;
    case PHASE_PLAN:
      // Nonzero once the computer has its shot; its aim error is set to 0 before the swing.
      if (currentPlayer.planApproachToHole() != 0) {
        spinnerActive = false;
        currentPlayer.resetAim();
        currentPlayer.setAimError(0);
        startSwing();
      }
      break;
    case PHASE_SWING:
      currentPlayer.advanceFrame(false);
      if (currentPlayer.isMidPowerReached()) GolfCanvas.playSound(1, 1, 100, 1);
      // The club meets the ball once per swing; launched stops a second launch on the later frames
      // of the swing.
      if (!launched && currentPlayer.isPowerReached()) launch();
      if (currentPlayer.isFarPowerReached()) {
        currentPlayer.setFinishAction();
        phase = PHASE_FLIGHT;
      }
      break;
    case PHASE_MESSAGE:
      // After a shot's message the next turn begins, which may be another golfer's.
      if (--phaseTimer <= 0) startTurn();
      break;
    default:
      break;
    }
    // The ball flies during the end of the swing and the flight phase alike, so the swing
    // animation and the flight run together.
    if (launched) flight();
  }

  // the golfer swings; the club meets the ball when the swing reaches it
  private final void startSwing() {
    currentPlayer.setSwingAction();
    launched = false;
    phase = PHASE_SWING;
    hud.setFlags(HUD_FLIGHT, 0);
  }

  /**
   * Held keys turn the aim by 8 units (of 4096 to a turn) every frame they are held; pressed keys
   * do one thing a frame, the first match in this order.
   */
  private final void aim(int keys) {
    GolfPlayer p = currentPlayer;
    boolean changed = false;
    if ((GolfCanvas.heldKeys & 0x804) != 0) {
      p.setRollAngle(p.getAngle() + 8 & 4095);
      changed = true;
    } else if ((GolfCanvas.heldKeys & 0x2008) != 0) {
      p.setRollAngle(p.getAngle() - 8 & 4095);
      changed = true;
    }
    if ((keys & 0x201) != 0) {
      p.setCellIndex(p.findPrevCell());
      changed = true;
    } else if ((keys & 0x8002) != 0) {
      p.setCellIndex(p.findNextCell());
      changed = true;
    } else if ((keys & 0x40000) != 0) {
      p.setShotType(p.previousShotType());
      hud.resetClubWheel();
      changed = true;
    } else if ((keys & 0x80000) != 0) {
      p.setShotType(p.nextShotType());
      hud.resetClubWheel();
      changed = true;
    } else if ((keys & 0x20000) != 0) {
      grid.toggleVisible();
    }
    // Any change relays the guide from the full club distance and turns the view to the new aim.
    if (changed) {
      shotPower = p.getClubDistance() * 100;
      viewHeading = p.getAngle();
      swing.setAngle(p.getAngle());
    }
  }

  /**
   * The first matching key picks one of eight directions, 0 to 7, for the spin the HUD records.
   */
  private final void recordSpin(int keys) {
    if ((keys & 0x2008) != 0) hud.recordSwing(0);
    else if ((keys & 0x400) != 0) hud.recordSwing(1);
    else if ((keys & 0x201) != 0) hud.recordSwing(2);
    else if ((keys & 0x100) != 0) hud.recordSwing(3);
    else if ((keys & 0x804) != 0) hud.recordSwing(4);
    else if ((keys & 0x4000) != 0) hud.recordSwing(5);
    else if ((keys & 0x8002) != 0) hud.recordSwing(6);
    else if ((keys & 0x10000) != 0) hud.recordSwing(7);
  }

  // the club meets the ball
  private final void launch() {
    GolfPlayer p = currentPlayer;
    PhysicsBody ball = currentBall;
    int power;
    int error;
    // A user's swing comes from the meter, the computer's from its plan.
    if (p.inPlay) {
      power = meter.getPowerYPos();
      error = meter.getAccuracyError();
    } else {
      power = p.getSwingPower();
      error = p.getAimError();
    }
    power = Math.max(1, Math.min(100, power));
    // spin: up and down take backspin off or add it, left and right curve the shot
    int spinAngle = hud.getSwingAngle();
    int spin = hud.getStepCount();
    // The lie scales power by the square root of its percent times 100: fairway gives sqrt(10000)
    // = 100, so power stays, and a 60 percent bunker gives sqrt(6000) = 77, so power 100 becomes
    // 77.
    int magnitude = p.computeLaunchSpeed(power * Util3D.sqrt(liePercent() * 100) / 100);
    // With 4 steps of spin at angle 1024, sin is 4096, so backspin drops by 4 * 4096 >> 10 = 16,
    // and cos is 0, so the heading keeps its aim plus a quarter of the error.
    int backspin = p.backspinForSpeed(magnitude) - (spin * Util3D.sin(spinAngle) >> 10);
    int heading = p.getAngle() + error / 4 - (spin * Util3D.cos(spinAngle) >> 9);
    Vector3D start = ball.getPosition();
    shotStartX = start.x;
    shotStartY = start.y;
    shotStartZ = start.z;
    shotStartSurface = ball.getSurfaceIndex();
    lastSafeX = start.x;
    lastSafeY = start.y;
    ball.setWind(impulseX, impulseY);
    // On the tee the ball is launched off the straight-up vector, elsewhere off its cell's normal.
    ball.launch(shotStartSurface < 0 ? launchVector : getCellNormal(shotStartSurface), magnitude, p.getLoft(), heading, backspin, 0, p.getShotType());
    p.incrementSwingCount();
    p.inPlay = false;
    launched = true;
    holed = false;
    hazard = 0;
    settleCount = 0;
    viewHeading = heading;
    trail.init(start);
    trail.prerender(48);
    GolfCanvas.playSound(p.isLongGame() ? 5 : 0, 1, 100, 2);
    GolfCanvas.vibrate(50);
  }

  /**
   * Each frame gives the ball a budget of 256 to move; each step takes what traceBall or rollBall
   * used, so a step cut at the ground leaves the rest for the next one.
   */
  private final void flight() {
    PhysicsBody ball = currentBall;
    for (int remaining = 256; remaining > 0 && ball.isActive(); ) {
      ball.update(remaining);
      vec[0] = 0;
      int used = ball.isInCollision() ? rollBall(ball, remaining, vec) : traceBall(ball, remaining, vec);
      if (vec[0] == -10000 || vec[0] == -20000) {
        hazard = vec[0];
        ball.deactivate();
        break;
      }
      Vector3D pos = ball.getPosition();
      int under = findSurfaceIndex(pos.x, pos.y);
      // Only points over dry cells are kept for a water drop.
      if (under >= 0 && kinds[under] != 3 && kinds[under] != 5) {
        lastSafeX = pos.x;
        lastSafeY = pos.y;
      }
      remaining -= used;
    }
    Vector3D pos = ball.getPosition();
    trail.push(pos, viewHeading);
    // The pulse starts once the ball is rolling on the green within 300 units of the cup (90000 =
    // 300 * 300).
    if (ball.isInCollision() && surfaceSlot(ball.getSurfaceIndex()) == 4 && ball.distanceSquaredTo(cupPos) < 90000) {
      GolfCanvas.startPulse((byte) 20);
    }
    settleCount = ball.isBarelyMoving() && ball.isInCollision() ? settleCount + 1 : 0;
    if (!ball.isActive() || settleCount > 5) {
      ball.deactivate();
      // Only a shot in the swing or flight phase ends here, so a stopped ball ends it once.
      if (phase == PHASE_FLIGHT || phase == PHASE_SWING) endShot();
    }
  }

  private final void endShot() {
    GolfPlayer p = currentPlayer;
    PhysicsBody ball = currentBall;
    launched = false;
    GolfCanvas.stopPulse();
    phase = PHASE_MESSAGE;
    phaseTimer = 20;
    hud.setFlags(HUD_FLIGHT, 0);
    if (hazard != 0) {
      // a stroke penalty; water drops the ball where it was last on dry ground, out of bounds plays again from where it was hit
      p.incrementSwingCount();
      if (hazard == -10000) {
        ball.resetPosition(lastSafeX, lastSafeY, heightAt(lastSafeX, lastSafeY));
        ball.setSurfaceIndex(findSurfaceIndex(lastSafeX, lastSafeY));
        showMessage(196, false);
      } else {
        ball.resetPosition(shotStartX, shotStartY, shotStartZ);
        ball.setSurfaceIndex(shotStartSurface);
        showMessage(197, false);
      }
      phaseTimer = 35;
      hud.startBlink();
      GolfCanvas.vibrate(200);
      return;
    }
    Vector3D pos = ball.getPosition();
    ball.resetPosition(pos.x, pos.y, pos.z);
    infoLine = GolfCanvas.getString(102 + surfaceSlot(ball.getSurfaceIndex()));
    // The longest drive counts only the career golfer's first stroke on a hole longer than par 3,
    // in the units distanceBetween gives.
    if (p.getSwingCount() == 1 && par > 3 && p == GolfCanvas.careerPlayer) {
      int drive = distanceBetween(shotStartX, shotStartY, pos.x, pos.y);
      if (drive > p.stats[5]) p.stats[5] = drive;
    }
    if (holed) {
      holeOut(p);
      phaseTimer = 35;
    }
  }

  private final void holeOut(GolfPlayer p) {
    int strokes = p.getSwingCount();
    p.holeDone = true;
    p.scoresToPar[GolfCanvas.holeIndex] = strokes - par;
    // An ace shows 188; otherwise 192 + strokes - par, kept within 189..195: 3 on a par 4 is 191,
    // 6 is 194, and 9 is held at 195.
    showMessage(strokes == 1 ? 188 : Math.max(189, Math.min(195, 192 + strokes - par)), false);
    // A sound for par or better, another for worse.
    GolfCanvas.playSound(strokes <= par ? 11 : 12, 1, 100, 3);
    if (p == GolfCanvas.careerPlayer) {
      if (strokes < p.bestScores[GolfCanvas.holeIndex]) p.bestScores[GolfCanvas.holeIndex] = strokes;
      if (strokes == 1) p.stats[6]++;
      // Eagles and birdies go both into the stats and into their own counters.
      if (strokes == par - 2) {
        p.stats[7]++;
        p.eagles++;
      }
      if (strokes == par - 1) {
        p.stats[8]++;
        p.birdies++;
      }
    }
  }

  private final void finishHole() {
    phase = PHASE_OVER;
    resultTimer = 60;
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < playerCount; i++) {
      int over = players[i].scoresToPar[GolfCanvas.holeIndex];
      result.append(players[i].getName()).append(": ").append(players[i].getSwingCount()).append(" (").append(over > 0 ? "+" : "").append(over).append(")\n");
    }
    messageCount = GolfCanvas.wrapText(result.toString(), 170, messages);
    hud.setFlags(HUD_RESULT, 0);
    // Game type 5 shows the result but records nothing.
    if (GolfCanvas.gameType == 5) return;
    GolfCanvas.advanceRivals();
    int h = GolfCanvas.holeIndex;
    int route = GolfCanvas.gameRoute;
    // The round's last hole: game type 4 plays to 17; route 3 or game type 3 is a single hole, the
    // one just played; route 0 ends at 8; anything else at 17.
    int lastHole = GolfCanvas.gameType == 4 ? 17 : route == 3 || GolfCanvas.gameType == 3 ? h : route == 0 ? 8 : 17;
    int lead = 0;
    if (playerCount == 2) {
      // holes won in match play, strokes in stroke play
      for (int i = route == 1 ? 9 : route == 3 ? h : 0; i <= h; i++) {
        int d = players[1].scoresToPar[i] - players[0].scoresToPar[i];
        // Score mode 0 counts holes won, anything else the stroke difference.
        lead += GolfCanvas.scoreMode == 0 ? (d > 0 ? 1 : d < 0 ? -1 : 0) : d;
      }
      // With 17 the last hole and 14 just played, three remain; a lead of 4 can't be caught, so
      // the round ends here.
      if (GolfCanvas.scoreMode == 0 && Math.abs(lead) > lastHole - h) {
        // a decided match ends the round
        quitRequested = 1;
        lastHole = h;
      }
    }
    if (h == lastHole) finishRound(lead);
    GolfCanvas.saveGame(false);
  }

  // the end of a round: the golfer beaten unlocks the next, a tour pays by rank, the career keeps its record
  private final void finishRound(int lead) {
    GolfPlayer career = GolfCanvas.careerPlayer;
    boolean mine = players[0] == career && career != null;
    // The first golfer beating a computer unlocks the next of the five tiers.
    if (playerCount == 2 && lead > 0 && players[1].isCpu && GolfCanvas.tierIndex < 4) {
      GolfCanvas.tierLocked[GolfCanvas.tierIndex + 1] = false;
    }
    if (mine && playerCount == 2) {
      if (lead > 0) career.wins++;
      if (lead < 0) career.losses++;
    }
    // A round counts for the career only when it isn't a single-hole game.
    if (mine && GolfCanvas.gameType != 3 && GolfCanvas.gameRoute != 3) career.stats[0]++;
    if (GolfCanvas.gameType == 4 && mine) {
      int total = 0;
      for (int i = 0; i < 18; i++) total += career.scoresToPar[i];
      // Rank is 1 plus the rivals with a strictly lower total, so ties go to the career golfer;
      // second place on difficulty 1 pays 50000 * 2 = 100000.
      int rank = 1;
      for (int r = 0; r < 5; r++) {
        int rival = 0;
        for (int i = 0; i < 18; i++) rival += GolfCanvas.scoreDeltas[r][i];
        if (rival < total) rank++;
      }
      career.rank = rank;
      career.money += prizes[rank - 1] * (GolfCanvas.tourDifficulty + 1);
      // stats 1 to 3 count first, second and third places; stats 4 counts tour rounds.
      if (rank <= 3) career.stats[rank]++;
      career.stats[4]++;
      if (rank == 1 && GolfCanvas.tourDifficulty < 2) GolfCanvas.tourLocked[GolfCanvas.tourDifficulty + 1] = false;
      if (career.currentEvent < 15) career.eventUnlocked[++career.currentEvent] = true;
    }
  }

  private final void applyCheats() {
    // A two-golfer hole waits until both cheat scores are set.
    if (cheatCompleteHole && cheatScoreOne != 0 && (playerCount == 1 || cheatScoreTwo != 0)) {
      cheatCompleteHole = false;
      launched = false;
      for (int i = 0; i < playerCount; i++) {
        players[i].setSwingCount(i == 0 ? cheatScoreOne : cheatScoreTwo);
        players[i].holeDone = true;
        players[i].scoresToPar[GolfCanvas.holeIndex] = players[i].getSwingCount() - par;
      }
      finishHole();
    }
    if ((cheatTeleportCurrent || cheatTeleportOther) && phase != PHASE_FLIGHT && phase != PHASE_SWING && phase != PHASE_OVER) {
      // The other golfer is playerCount - 1 - currentIndex; with one golfer that is the same one.
      int who = cheatTeleportCurrent ? currentIndex : playerCount - 1 - currentIndex;
      cheatTeleportCurrent = false;
      cheatTeleportOther = false;
      // a short putt from the side of the cup that faces the tee
      int tee = GolfCanvas.courseIndex;
      // The ball goes 150 units from the cup, on the side facing the tee.
      int a = angleTo(teeXs[tee] - cupPos.x, teeYs[tee] - cupPos.y);
      int x = cupPos.x + (150 * Util3D.cos(a) >> 12);
      int y = cupPos.y + (150 * Util3D.sin(a) >> 12);
      balls[who].resetPosition(x, y, heightAt(x, y));
      balls[who].setSurfaceIndex(findSurfaceIndex(x, y));
      // The turn is set up again so the aim and the view follow the moved ball.
      if (who == currentIndex && phase != PHASE_INTRO) startTurn();
    }
  }

  /**
   * 10 leaves game type 5, 11 means the hole is over, 0 keeps playing.
   */
  final int checkResult() {
    if (leaveDemo) return 10;
    if (phase == PHASE_OVER) return 11;
    return 0;
  }

  final void updateResults() {
    if (resultTimer > 0) resultTimer--;
  }

  final void updateEffects() {
    if (currentPlayer != null) currentPlayer.pickRandomAction();
  }

  // ---- drawing ----

  private final void placeCamera() {
    // The camera sits behind the ball against the view heading, where AimGuide lays its line
    // ahead; it comes closer and lower when putting, and never goes below the ground under it.
    Vector3D b = currentBall.getPosition();
    boolean putting = currentPlayer != null && currentPlayer.isOnGreen() && !launched;
    int back = putting ? 500 : 1100;
    int up = putting ? 250 : 450;
    int tx = b.x + (back * Util3D.sin(viewHeading) >> 12);
    int ty = b.y - (back * Util3D.cos(viewHeading) >> 12);
    int tz = Math.max(b.z, heightAt(tx, ty)) + up;
    // the camera eases towards where it should be
    cameraX += tx - cameraX >> 2;
    cameraY += ty - cameraY >> 2;
    cameraZ += tz - cameraZ >> 2;
    // In the intro, or when aiming with the camera more than 3000 off in x, it jumps straight to
    // place.
    if (phase == PHASE_INTRO || phase == PHASE_AIM && Math.abs(tx - cameraX) > 3000) {
      cameraX = tx;
      cameraY = ty;
      cameraZ = tz;
    }
    tilt.setIdentity();
    // A quarter turn about x, plus 120 more, tips the view to look along the ground, slightly
    // down.
    tilt.rotationX(1024 + 120);
    turn.setIdentity();
    turn.rotationZ(-viewHeading);
    tilt.mul(turn);
    view.set(tilt);
    // The translation is the rotated camera position negated, with 4096 as 1, which puts the
    // camera at the view's origin.
    view.m03 = -(tilt.m00 * cameraX + tilt.m01 * cameraY + tilt.m02 * cameraZ >> 12);
    view.m13 = -(tilt.m10 * cameraX + tilt.m11 * cameraY + tilt.m12 * cameraZ >> 12);
    view.m23 = -(tilt.m20 * cameraX + tilt.m21 * cameraY + tilt.m22 * cameraZ >> 12);
  }

  final void paint(Graphics g) {
    placeCamera();
    // Sky and grass are flat fills behind the 3D view, on a 176 by 220 screen whose centre is (88,
    // 110).
    g.setClip(0, 0, 176, 220);
    g.setColor(0x7fb2e5);
    g.fillRect(0, 0, 176, 80);
    g.setColor(0x3f8f3f);
    g.fillRect(0, 80, 176, 140);
    GolfCanvas.camera.setCenter(88, 110);
    GolfCanvas.setCameraAngle(600);
    GolfCanvas.renderer.bind(g);
    GolfCanvas.effects.setLight(light);
    GolfCanvas.effects.setTransparency(true);
    for (int i = 0; i < props.length; i++) {
      props[i].render(view);
    }
    if (currentPlayer != null && !launched) {
      currentPlayer.render(view);
    }
    for (int i = 0; i < playerCount; i++) {
      if (!players[i].holeDone) ballSprite.render(view, balls[i].getPosition(), true);
    }
    trail.render3D(view);
    grid.render(view);
    swing.render(view);
    // The meter's board is drawn only while the HUD shows panel 8.
    if (hud.hasFlag(0x100)) meter.renderBoard(view);
    GolfCanvas.renderer.flush();
    GolfCanvas.renderer.release(g);
    // The view is set on the camera again before the points below are projected.
    GolfCanvas.camera.setAffineTrans(view);
    // marks over the view: the pin, the balls and where the aim guide lands
    mark(g, target.x, target.y, target.z + 150, 0xffffff, 2);
    for (int i = 0; i < playerCount; i++) {
      Vector3D b = balls[i].getPosition();
      if (!players[i].holeDone) mark(g, b.x, b.y, b.z, i == currentIndex ? 0xffffff : 0xc0c0c0, 2);
    }
    if (phase == PHASE_AIM && swing.isEnabled()) mark(g, swing.landingX, swing.landingY, swing.landingZ, 0xffff00, 1);
    if (currentPlayer != null) {
      Vector3D b = currentBall.getPosition();
      GolfCanvas.projectPoint(b.x, b.y, b.z);
      hud.placeSprites(GolfCanvas.screenX, GolfCanvas.screenY);
    }
    hud.paintHud(g);
    weather.paint(g);
    meter.render_dialog(g);
  }

  /**
   * A screenX of -100 from projectPoint draws no mark; size 2 gives a 5 by 5 square centred on the
   * point.
   */
  private static void mark(Graphics g, int x, int y, int z, int color, int size) {
    GolfCanvas.projectPoint(x, y, z);
    if (GolfCanvas.screenX == -100) return;
    g.setColor(color);
    g.fillRect(GolfCanvas.screenX - size, GolfCanvas.screenY - size, size * 2 + 1, size * 2 + 1);
  }

  /**
   * Drops the level's grids, trees and props and stops the pulse.
   */
  final void dispose() {
    if (props != null) {
      for (int i = 0; i < props.length; i++) props[i] = null;
    }
    trees = null;
    heights = null;
    kinds = null;
    GolfCanvas.stopPulse();
  }
}
