/*
 * Tests the pause screen through Phone's key helpers, with the tests run in order on one game. The
 * first test starts the game, pauses during the aim and during a flight, and leaves a round to
 * continue. The second test restarts the MIDlet in this JVM and checks that a half-played nine
 * resumes from the record store. The third test uses the teleport and unlock cheats.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The pause screen, a round continued after a new start, and the cheat codes. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseTest extends Phone {

  static void pause() {
    press(RIGHT_SOFT);
    waitMode(14);
  }

  @Test
  @Order(1)
  void pauseDuringTheAimAndTheFlightThenResumeOptionsScoreboardAndMainMenu() {
    toMainMenu();
    playOneHole(0);
    pause();
    // A single hole has no scoreboard item on the pause screen.
    assertFalse(game.itemEnabled[3], "no scoreboard for a single hole");
    press(FIRE);
    waitMode(3);
    CourseScene hole = GolfCanvas.getHole();
    assertEquals(1, hole.phase, "back to the aim");
    fullSwing();
    pause();
    Vector3D held = new Vector3D();
    held.set(CourseScene.currentBall.getPosition());
    sleep(500);
    // A squared distance of 0 means the paused ball did not move at all in the half second.
    assertEquals(0, CourseScene.currentBall.distanceSquaredTo(held), "the ball waits in the air");
    // Item 2 opens mode 10; the right soft key returns to the pause screen and FIRE resumes the
    // flight.
    select(2);
    waitMode(10);
    press(RIGHT_SOFT);
    waitMode(14);
    press(FIRE);
    waitMode(3);
    waitFor("the ball to come down", () -> hole.phase == 1, 60);
    assertEquals(1, GolfCanvas.players[0].getSwingCount());
    pause();
    select(1);
    waitMode(6);
    // The main menu's first item offers the round left by leaving through the pause screen.
    assertTrue(game.itemEnabled[0], "the round can be continued");
  }

  @Test
  @Order(2)
  void aFrontNineLeftOnTheThirdHoleContinuesAfterANewStartWhereItWas() {
    // Enables the cheat that completeHole uses.
    press(STAR, POUND, 49, 51);
    select(2);
    waitMode(29);
    alone();
    up(1);
    press(RIGHT);
    press(FIRE);
    for (int h = 0; h < 2; h++) {
      ModesTest.completeHole(4);
      press(FIRE);
    }
    waitFor("hole 3", () -> game.mode == 3 && GolfCanvas.holeIndex == 2 && GolfCanvas.getHole().phase == 1, 40);
    shoot();
    waitFor("the next shot", () -> GolfCanvas.getHole().phase == 1, 30);
    Vector3D left = new Vector3D();
    left.set(CourseScene.currentBall.getPosition());
    pause();
    // Item 4 ends the game (mode 1), and start() then runs the MIDlet again.
    select(4);
    waitMode(1);
    // a new start knows nothing but its record store
    GolfCanvas.savedPositions[0].set(0, 0, 0);
    // Clearing these in-memory values means the checks below can pass only on what was read back
    // from the record store.
    GolfCanvas.holeIndex = 0;
    start();
    waitMode(6);
    assertTrue(game.itemEnabled[0]);
    select(0);
    waitFor("hole 3 again", () -> game.mode == 3 && GolfCanvas.getHole().phase == 1, 40);
    assertEquals(2, GolfCanvas.holeIndex);
    // The one shot already taken on hole 3 is kept.
    assertEquals(1, GolfCanvas.players[0].getSwingCount());
    assertTrue(CourseScene.currentBall.distanceSquaredTo(left) < 4, "the ball where it was");
    assertEquals(0, GolfCanvas.players[0].scoresToPar[0], "the scores of the holes before");
    // Holes 3 to 9 are finished by the cheat, so the round completes.
    for (int h = 2; h < 9; h++) {
      ModesTest.completeHole(4);
      press(FIRE);
    }
    waitMode(6);
    assertFalse(game.itemEnabled[0], "a finished round leaves nothing to continue");
  }

  @Test
  @Order(3)
  void teleportPutsTheBallByTheCupAndTheUnlockCodeOpensEveryone() {
    playOneHole(0);
    pause();
    // Key 55 on the pause screen sets the teleport, and the next shot is of type 5.
    press(55);
    assertTrue(GolfCanvas.getHole().cheatTeleportCurrent);
    press(FIRE);
    waitFor("the putt", () -> GolfCanvas.getHole().phase == 1 && GolfCanvas.getHole().currentPlayer.getShotType() == 5, 20);
    pause();
    select(1);
    waitMode(6);
    // A second code unlocks all five golfers and all three tours.
    press(STAR, POUND, 55, 57);
    for (int t = 0; t < 5; t++) assertFalse(GolfCanvas.tierLocked[t]);
    for (int d = 0; d < 3; d++) assertFalse(GolfCanvas.tourLocked[d]);
  }
}
