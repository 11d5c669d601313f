import static org.junit.jupiter.api.Assertions.*;

import com.mascotcapsule.micro3d.v3.Vector3D;
import java.lang.reflect.Field;
import java.util.Random;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the hole rests on, on the game's own holes, frame by frame with the game's loop held. */
class CourseRulesTest extends Phone {
  /**
   * One golfer and the game's statics are shared by every test here, so a test that changes power,
   * computer control or game type puts them back in a finally block.
   */
  static GolfPlayer golfer;
  // the holes are loaded calm, unless a test wants the wind the game draws
  static boolean calm = true;

  @BeforeAll
  static void startTheGameAndHoldItsLoop() {
    toMainMenu();
    game.paused = true;
    golfer = GolfCanvas.tempPlayerA;
    golfer.setName("Test");
    golfer.isCpu = false;
    golfer.loadPowerLevels(new int[] { 0, 0, 0, 0 });
    golfer.initClubData();
    GolfCanvas.players[0] = golfer;
    GolfCanvas.gameType = 0;
    GolfCanvas.gameRoute = 3;
  }

  // a hole loaded as drawLoading loads it, at the golfer's first shot
  static CourseScene hole(int index, int tee) {
    GolfCanvas.holeIndex = index;
    GolfCanvas.courseIndex = tee;
    CourseScene scene = new CourseScene(1);
    setCourse(scene);
    GolfCanvas.openLibrary("/levels", true);
    byte[] level = GolfCanvas.readLibraryEntry(index, false);
    GolfCanvas.closeLibrary();
    scene.loadLevel(level);
    scene.prepare();
    // The wind is zeroed after prepare and before initialize, so the first shot plays calm unless
    // a test clears calm.
    if (calm) scene.wind = 0;
    scene.initialize(null, false);
    // Capped at 40 frames. Phase 1 is the golfer's turn, and a hole that never reaches it fails
    // the later assertions instead of hanging.
    for (int i = 0; i < 40 && scene.phase != 1; i++) frame(scene, 0);
    return scene;
  }

  // the hole the game's code reaches through GolfCanvas.getHole()
  static void setCourse(CourseScene scene) {
    try {
      // The field is private and static. Writing it makes GolfCanvas.getHole() answer this scene,
      // and if the field is renamed the test fails with an AssertionError.
      Field course = GolfCanvas.class.getDeclaredField("course");
      course.setAccessible(true);
      course.set(null, scene);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void frame(CourseScene scene, int keys) {
    // The keys hold for this one update only, and 0 is no key.
    GolfCanvas.pressedKeys = keys;
    scene.update();
  }

  // fire, the meter to this power, fire, a perfect accuracy, fire; then the flight to its end
  static void swing(CourseScene scene, int power) {
    frame(scene, 0x10);
    // Every wait is capped (60, 60 and 2000 frames) so a swing that stalls ends the test instead
    // of looping. Phase 5 or 6 ends the flight.
    for (int i = 0; i < 60 && scene.meter.getPowerYPos() < power; i++) frame(scene, 0);
    frame(scene, 0x10);
    // The third fire waits for a zero accuracy error while the meter is in phase 2 and not
    // pulsing, so every test swing is perfectly accurate.
    for (int i = 0; i < 60 && !(scene.meter.getAccuracyError() == 0 && scene.phase == 2 && !scene.meter.isPulsing()); i++) frame(scene, 0);
    frame(scene, 0x10);
    for (int i = 0; i < 2000 && scene.phase != 5 && scene.phase != 6; i++) frame(scene, 0);
  }

  static int yardsFrom(Vector3D start) {
    // Squared distance in world units, a hundred to the yard: 25000 units come out as 250 yards.
    return (int) Math.round(Math.sqrt(CourseScene.currentBall.distanceSquaredTo(start)) / 100);
  }

  @Test
  void angleToAnswersAtan2WithFourThousandNinetySixToATurn() {
    assertEquals(0, CourseScene.angleTo(100, 0));
    assertEquals(1024, CourseScene.angleTo(0, 7));
    assertEquals(2048, CourseScene.angleTo(-30000, 0));
    assertEquals(3072, CourseScene.angleTo(0, -1));
    // A turn is 4096 and a quarter 1024. The point (2000, 2000) lies at an eighth, 512, within one
    // step of rounding.
    assertEquals(512, CourseScene.angleTo(2000, 2000), 1);
    assertEquals(2048 + 512, CourseScene.angleTo(-5, -5), 1);
    // (1732, -1000) lies thirty degrees below the x axis, a twelfth of a turn: 4096 / 12 = 341.3,
    // so about 3755.
    assertEquals(4096 - 341, CourseScene.angleTo(1732, -1000), 2);
  }

  @Test
  void surfacesSlotsAndHeightsOfAHole() {
    CourseScene scene = hole(0, 0);
    int pin = scene.findSurfaceIndex(scene.target.x, scene.target.y);
    assertEquals(4, scene.surfaceSlot(pin), "the pin stands on the green");
    Vector3D tee = CourseScene.currentBall.getPosition();
    assertEquals(0, scene.surfaceSlot(scene.findSurfaceIndex(tee.x, tee.y)), "the tee box");
    assertEquals(-1, scene.findSurfaceIndex(32000, 32000), "off the course");
    // Slot 0 answers both for the tee box and for an index of -1.
    assertEquals(0, scene.surfaceSlot(-1), "a ball on the tee plays as from the fairway");
    assertEquals(100, scene.liePercent());
    // heights run smoothly between the grid's points
    int h0 = scene.heightAt(tee.x, tee.y);
    assertTrue(Math.abs(scene.heightAt(tee.x + 10, tee.y) - h0) < 10);
    Vector3D n = scene.getCellNormal(pin);
    assertEquals(128, Math.sqrt(n.x * n.x + n.y * n.y + n.z * n.z), 2, "a normal 128 long");
  }

  @Test
  void everyHoleFromEveryTeeHasItsYardageTeeBoxGreenAndFitsSixteenBits() {
    for (int h = 0; h < 18; h++) {
      for (int t = 0; t < 3; t++) {
        CourseScene scene = hole(h, t);
        Vector3D tee = CourseScene.currentBall.getPosition();
        String where = "hole " + (h + 1) + " tee " + t;
        assertEquals(0, scene.surfaceSlot(scene.findSurfaceIndex(tee.x, tee.y)), where);
        assertEquals(4, scene.surfaceSlot(scene.findSurfaceIndex(scene.target.x, scene.target.y)), where);
        assertEquals(GolfCanvas.parArray[h] + "", scene.holeLabel);
        assertTrue(scene.holeTitle.startsWith("Par " + GolfCanvas.parArray[h]), where);
        for (int i = 0; i < 5; i++) {
          int aim = scene.findSurfaceIndex(scene.aimXs[i], scene.aimYs[i]);
          // Every aim point lies on the course and on neither slot 3, the water, nor slot 5.
          assertTrue(aim >= 0 && scene.surfaceSlot(aim) != 3 && scene.surfaceSlot(aim) != 5, where + " aim point " + i);
        }
      }
    }
  }

  @Test
  void theComputerGolferHolesEveryHoleInASaneNumberOfStrokes() {
    // rounds that once left it swinging for ever by the green: seeds 7, 14 and 30 at the base power, seed 4 as the first rival,
    // and seeds 6 and 9 in the wind the game draws; then the strongest rivals in the wind: Max (seed 6: lobs read as at rest
    // in the air; seed 31: a chip from a greenside bunker), Ingrid (seed 11: a pitch read as at rest in the air) and Diego
    // (seed 8: the par 3 over water, where a lay-up counts only on the fairway)
    int[][] rounds = { { 7, -1 }, { 14, -1 }, { 30, -1 }, { 4, 0 }, { 6, -1, 1 }, { 9, -1, 1 }, { 6, 4, 1 }, { 31, 4, 1 }, { 11, 3, 1 }, { 8, 2, 1 } };
    GolfCanvas.gameType = 5;
    golfer.isCpu = true;
    try {
      for (int[] round : rounds) {
        golfer.loadPowerLevels(round[1] < 0 ? new int[4] : GolfCanvas.profileData[round[1]]);
        golfer.initClubData();
        GolfCanvas.sharedRandom = new Random(round[0] * 1000 + 17);
        calm = round.length < 3;
        for (int h = 0; h < 18; h++) {
          CourseScene scene = hole(h, (h + round[0]) % 3);
          // Up to 20000 frames, until checkResult() answers 11. A golfer stuck by the green runs
          // out the cap and fails holeDone.
          for (int i = 0; i < 20000 && scene.checkResult() != 11; i++) frame(scene, 0);
          String where = "seed " + round[0] + " hole " + (h + 1);
          assertTrue(golfer.holeDone, where);
          assertTrue(golfer.getSwingCount() <= 12, where + ": " + golfer.getSwingCount() + " strokes");
          // The score to par is strokes minus par: 5 strokes on a par 4 keep +1.
          assertEquals(golfer.getSwingCount() - GolfCanvas.parArray[h], golfer.scoresToPar[h]);
        }
      }
    } finally {
      calm = true;
      golfer.loadPowerLevels(new int[4]);
      golfer.initClubData();
      GolfCanvas.gameType = 0;
      golfer.isCpu = false;
    }
  }

  @Test
  void afterTheTeeShotsTheGolferFartherFromTheCupPlaysAndTheComputerPlansTowardsThePin() {
    GolfCanvas.sharedRandom = new Random(3);
    GolfCanvas.gameType = 5;
    golfer.isCpu = true;
    GolfPlayer other = GolfCanvas.players[1];
    other.isCpu = true;
    other.loadPowerLevels(new int[] { 0, 0, 0, 0 });
    other.initClubData();
    try {
      GolfCanvas.holeIndex = 1;
      GolfCanvas.courseIndex = 1;
      CourseScene scene = new CourseScene(2);
      setCourse(scene);
      GolfCanvas.openLibrary("/levels", true);
      byte[] level = GolfCanvas.readLibraryEntry(1, false);
      GolfCanvas.closeLibrary();
      scene.loadLevel(level);
      scene.prepare();
      scene.initialize(null, false);
      int tee = CourseScene.balls[0].distanceTo(scene.target.x, scene.target.y);
      // Phase 9 with one swing each is the moment after both tee shots.
      for (int i = 0; i < 5000 && !(golfer.getSwingCount() == 1 && other.getSwingCount() == 1 && scene.phase == 9); i++) frame(scene, 0);
      assertTrue(CourseScene.balls[0].distanceTo(scene.target.x, scene.target.y) < tee, "the first drive went towards the pin");
      assertTrue(CourseScene.balls[1].distanceTo(scene.target.x, scene.target.y) < tee, "the second too");
      // On equal distances the first golfer is the one expected to play.
      int farther = CourseScene.balls[0].distanceSquaredTo(scene.cupPos) >= CourseScene.balls[1].distanceSquaredTo(scene.cupPos) ? 0 : 1;
      assertSame(scene.players[farther], scene.currentPlayer);
    } finally {
      GolfCanvas.gameType = 0;
      golfer.isCpu = false;
    }
  }

  @Test
  void aFullDriveLandsAtTheDistanceTheClubWasGivenAndABunkerShotGoesShorter() {
    CourseScene scene = hole(9, 2);
    assertEquals(0, golfer.getCellIndex(), "the driver for 444 yards");
    Vector3D start = new Vector3D();
    start.set(CourseScene.currentBall.getPosition());
    int club = golfer.getClubDistance();
    swing(scene, 100);
    int drive = yardsFrom(start);
    // The allowed error is an eighth of the club: a 260-yard driver may land from 228 to 292 yards
    // out.
    assertEquals(club, drive, club / 8, "the driver's " + club + " yards");
    // the same club and swing from the fairway bunker, towards the pin
    scene = hole(9, 2);
    Vector3D sand = farthest(scene, 2);
    int bunker = scene.findSurfaceIndex(sand.x, sand.y);
    CourseScene.currentBall.resetPosition(sand.x, sand.y, scene.heightAt(sand.x, sand.y));
    CourseScene.currentBall.setSurfaceIndex(bunker);
    // The golfer's angle runs a quarter turn (1024) behind angleTo's, so this aims straight at the
    // pin.
    golfer.setRollAngle(CourseScene.angleTo(scene.target.x - sand.x, scene.target.y - sand.y) - 1024);
    golfer.setCellIndex(0);
    start.set(CourseScene.currentBall.getPosition());
    swing(scene, 100);
    // The shot must fall below 80% of the fairway drive: after a 250-yard drive, a sand shot must
    // stay under 200.
    assertTrue(yardsFrom(start) < drive * 8 / 10, "sand takes distance off: " + yardsFrom(start));
    // a rival's power skill is in the distances the club was given, once
    golfer.loadPowerLevels(GolfCanvas.profileData[4]);
    golfer.initClubData();
    try {
      scene = hole(9, 2);
      start.set(CourseScene.currentBall.getPosition());
      club = golfer.getClubDistance();
      swing(scene, 100);
      assertEquals(club, yardsFrom(start), club / 8, "Max's driver: " + club + " yards");
    } finally {
      golfer.loadPowerLevels(new int[4]);
      golfer.initClubData();
    }
  }

  @Test
  void waterAndOutOfBoundsEndAFlightAndCostAStroke() {
    CourseScene scene = hole(3, 0);
    PhysicsBody ball = new PhysicsBody(0, 0, 0);
    int[] vec = new int[1];
    // a ball dropping onto a water cell
    Vector3D spot = farthest(scene, 3);
    ball.resetPosition(spot.x, spot.y, scene.heightAt(spot.x, spot.y) + 10);
    ball.launch(scene.launchVector, 20, 3072, 0, 0, 0, 0);
    // traceBall leaves vec[0] at 0 while the flight goes on. It sets -10000 for water and -20000
    // for off the course.
    for (int i = 0; i < 20 && vec[0] == 0; i++) {
      ball.update(256);
      scene.traceBall(ball, 256, vec);
    }
    assertEquals(-10000, vec[0]);
    // and one off the course
    vec[0] = 0;
    ball = new PhysicsBody(0, 0, 0);
    ball.resetPosition(32000, 32000, 100);
    ball.launch(scene.launchVector, 20, 3072, 0, 0, 0, 0);
    for (int i = 0; i < 20 && vec[0] == 0; i++) {
      ball.update(256);
      scene.traceBall(ball, 256, vec);
    }
    assertEquals(-20000, vec[0]);
    // played into the pond from just short of it: one stroke, one penalty, dropped on dry ground
    Vector3D edge = new Vector3D(spot.x, spot.y, 0);
    while (scene.surfaceSlot(scene.findSurfaceIndex(edge.x, edge.y)) == 3) edge.y -= 100;
    // Stepping 100 at a time off the water and then 300 more puts the ball on dry ground clear of
    // the edge.
    edge.y -= 300;
    CourseScene.currentBall.resetPosition(edge.x, edge.y, scene.heightAt(edge.x, edge.y));
    CourseScene.currentBall.setSurfaceIndex(scene.findSurfaceIndex(edge.x, edge.y));
    golfer.setRollAngle(CourseScene.angleTo(spot.x - edge.x, spot.y - edge.y) - 1024);
    golfer.setShotType(3);
    golfer.setCellIndex(12);
    swing(scene, 80);
    assertEquals(196, scene.hud.getMessageId());
    // One stroke and one penalty make a count of 2.
    assertEquals(2, golfer.getSwingCount());
    Vector3D drop = CourseScene.currentBall.getPosition();
    assertNotEquals(3, scene.surfaceSlot(scene.findSurfaceIndex(drop.x, drop.y)));
  }

  // a point well inside a cell of this surface, the one farthest from the pin
  static Vector3D farthest(CourseScene scene, int slot) {
    Vector3D best = null;
    long far = -1;
    // A 200-unit grid over ±32000. A point counts only when the points 150 off along the diagonal
    // share its cell, so it lies well inside.
    for (int x = -32000; x < 32000; x += 200) {
      for (int y = -32000; y < 32000; y += 200) {
        int i = scene.findSurfaceIndex(x, y);
        if (i < 0 || scene.surfaceSlot(i) != slot || scene.findSurfaceIndex(x + 150, y + 150) != i || scene.findSurfaceIndex(x - 150, y - 150) != i) continue;
        // Long arithmetic is needed because a span of 64000 squares to 4.096e9, past the range of
        // int.
        long d = (long) (x - scene.target.x) * (x - scene.target.x) + (long) (y - scene.target.y) * (y - scene.target.y);
        if (d > far) {
          far = d;
          best = new Vector3D(x, y, 0);
        }
      }
    }
    // Null when the hole has no cell of that slot.
    return best;
  }

  @Test
  void aTreeStopsOrTurnsABallThatFliesIntoIt() {
    CourseScene scene = hole(0, 0);
    SphereCollider tree = scene.trees[0];
    int z = scene.heightAt(tree.centerX, tree.centerY);
    PhysicsBody ball = new PhysicsBody(0, 0, 0);
    ball.resetPosition(tree.centerX, tree.centerY - 1500, z + 300);
    ball.launch(scene.launchVector, 150, 0, 0, 0, 0, 0);
    fly(scene, ball);
    Vector3D end = ball.getPosition();
    assertTrue(end.y < tree.centerY + tree.radius + 20, "the ball did not go through the trunk: " + end.x + "," + end.y);
    // a ball at rest against the trunk is played away from it
    int x = tree.centerX;
    int y = tree.centerY - tree.radius + 4;
    ball = new PhysicsBody(x, y, scene.heightAt(x, y));
    ball.setSurfaceIndex(scene.findSurfaceIndex(x, y));
    ball.launch(scene.launchVector, 150, 400, 2048, 0, 0, 0);
    fly(scene, ball);
    assertTrue(ball.getPosition().y < y - 1000, "the ball left the trunk: " + ball.getPosition().y);
    // a ball passing 50 yards wide of a tree goes by it
    tree = new SphereCollider(0, 0, 0, 1000, 50);
    ball = new PhysicsBody(5000, 0, 100);
    ball.setPosition(5000, 100, 100);
    assertNotEquals(Integer.MIN_VALUE + 3, tree.intersect(ball));
  }

  // thirty frames of a ball against the hole's trees and ground
  static void fly(CourseScene scene, PhysicsBody ball) {
    int[] vec = new int[1];
    for (int f = 0; f < 30; f++) {
      // Each frame spends 256 time units. rollBall and traceBall answer the time they used, and
      // the frame ends early once the ball stops or vec is set.
      for (int remaining = 256; remaining > 0 && ball.isActive() && vec[0] == 0; ) {
        ball.update(remaining);
        remaining -= ball.isInCollision() ? scene.rollBall(ball, remaining, vec) : scene.traceBall(ball, remaining, vec);
      }
    }
  }

  @Test
  void aPuttDropsInTheCupAndTheScoreIsKeptAgainstPar() {
    CourseScene scene = hole(6, 0);
    int putts = 0;
    // the cheat puts the ball a yard and a half from the cup
    scene.cheatTeleportCurrent = true;
    // The cheat takes effect on this frame.
    frame(scene, 0);
    while (!golfer.holeDone && putts < 8) {
      for (int i = 0; i < 60 && scene.phase != 1; i++) frame(scene, 0);
      assertEquals(5, golfer.getShotType(), "on the green the golfer putts");
      double yards = Math.sqrt(CourseScene.currentBall.distanceSquaredTo(scene.target)) / 100;
      // Power is the square root of the putt's share of the club's distance: a quarter of it takes
      // 50. Power never drops below 8.
      swing(scene, (int) Math.max(8, Math.sqrt(yards / golfer.getClubDistance()) * 100));
      putts++;
    }
    assertTrue(golfer.holeDone, "holed in " + putts + " putts");
    // Hole 7 is a par 3, so the score to par is the putts minus 3.
    assertEquals(putts - 3, golfer.scoresToPar[6]);
    for (int i = 0; i < 60 && scene.checkResult() != 11; i++) frame(scene, 0);
    assertEquals(11, scene.checkResult());
  }
}
