/*
 * Plays holes through key presses as a user would. The tests run in their Order, and each starts
 * on the screen the one before leaves: the first ends on mode 6, where the second picks its hole,
 * and the second returns to mode 6 for the third's select(2). Screens are checked by their mode
 * numbers after each step.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Holes played by the keys, as a user plays them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HoleTest extends Phone {

  @Test
  @Order(1)
  void oneHoleFromTheTeeIntoTheCupThenBackToTheHoleSelect() {
    toMainMenu();
    playOneHole(0);
    CourseScene hole = GolfCanvas.getHole();
    GolfPlayer golfer = GolfCanvas.players[0];
    assertEquals(0, golfer.getSwingCount());
    assertEquals("4", hole.holeLabel);
    int before = CourseScene.currentBall.distanceTo(hole.target.x, hole.target.y);
    assertEquals(321, before, "the forward tee's yardage");
    fullSwing();
    // fire pressed again while the ball flies changes nothing
    press(FIRE);
    waitFor("the ball to stop", () -> hole.phase == 1, 60);
    assertEquals(1, golfer.getSwingCount());
    assertTrue(CourseScene.currentBall.distanceTo(hole.target.x, hole.target.y) < before - 150, "a drive goes a long way towards the pin");
    playOut();
    waitMode(4);
    assertTrue(golfer.holeDone);
    // scoresToPar keeps strokes minus the par of 4 shown in holeLabel.
    assertEquals(golfer.getSwingCount() - 4, golfer.scoresToPar[0]);
    press(FIRE);
    waitMode(16);
    press(RIGHT_SOFT);
    waitMode(29);
    press(RIGHT_SOFT);
    waitMode(6);
  }

  @Test
  @Order(2)
  void outOfBoundsCostsAStrokeAndPlaysAgainFromTheTee() {
    playOneHole(9);
    CourseScene hole = GolfCanvas.getHole();
    Vector3D tee = new Vector3D();
    tee.set(CourseScene.currentBall.getPosition());
    hold(RIGHT, 2000);
    // Masking keeps the angle in 0..4095; holding RIGHT must turn it past half a turn, to between
    // 2049 and 3945.
    int aim = hole.currentPlayer.getAngle() & 4095;
    assertTrue(aim > 2048 && aim < 4096 - 150, "aimed well right, where the out of bounds is: " + aim);
    fullSwing();
    waitFor("the penalty", () -> hole.phase == 5, 60);
    assertEquals(197, hole.hud.getMessageId());
    // One stroke plus one penalty stroke.
    assertEquals(2, hole.currentPlayer.getSwingCount());
    // A squared distance of 0 means the ball is back exactly on the tee.
    assertEquals(0, CourseScene.currentBall.distanceSquaredTo(tee));
    press(RIGHT_SOFT);
    waitMode(14);
    select(1);
    waitMode(6);
  }

  @Test
  @Order(3)
  void frontNineHoleAfterHoleWithTheScoreboardThenTheMainMenu() {
    select(2);
    waitMode(29);
    alone();
    up(1);
    press(RIGHT);
    assertEquals(0, GolfCanvas.gameRoute);
    press(FIRE);
    noDemo();
    int total = 0;
    for (int h = 0; h < 9; h++) {
      // The loop counter is copied to a final local so the wait condition can read it.
      final int number = h;
      waitFor("hole " + (h + 1), () -> game.mode == 3 && GolfCanvas.holeIndex == number && GolfCanvas.getHole().phase == 1, 60);
      playOut();
      waitMode(4);
      press(FIRE);
      waitMode(15);
      // Adding par back to scoresToPar gives the strokes played; nine holes of at least two make
      // 18.
      total += GolfCanvas.players[0].scoresToPar[h] + GolfCanvas.parArray[h];
      assertTrue(GolfCanvas.players[0].holeDone);
      press(FIRE);
    }
    waitMode(6);
    assertTrue(total >= 9 * 2, "strokes are counted");
    assertFalse(GolfCanvas.hasSave, "a finished round leaves no save");
  }
}
