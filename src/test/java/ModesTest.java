/*
 * Exercises each game mode by simulated key presses on one shared game, in the declared order,
 * because every test starts from the main menu the previous one left and from state it set: the
 * cheat code, the unlocked golfer and the career. completeHole uses the pause-screen cheat to end
 * a hole with chosen scores, so only a round's first shot is played by the keys. Between waits on
 * game.mode, the assertions read GolfCanvas's static fields directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Opponents, game modes and the career, played by the keys (holes past the first are completed with the cheat). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModesTest extends Phone {

  // the pause screen's cheat: the hole ends with these scores
  static void completeHole(int... scores) {
    // Fetched once, so the wait watches this scene's phase leaving 0.
    CourseScene hole = GolfCanvas.getHole();
    waitFor("the hole to start", () -> game.mode == 3 && hole.phase != 0, 30);
    press(RIGHT_SOFT);
    waitMode(14);
    press(POUND);
    // Each score becomes key 48 + score, one per player; a score of 3 sends 51.
    for (int score : scores) press(48 + score);
    press(FIRE);
    waitMode(4);
    press(FIRE);
    // Returns with the score table (mode 15) showing, and callers press FIRE to go on.
    waitMode(15);
  }

  @Test
  @Order(1)
  void quickPlayAfterAnsweringYesToTheDemoFirst() {
    // Only this first test starts the game; the later ones continue from the main menu it ends on.
    toMainMenu();
    select(1);
    waitMode(35);
    // Mode 35 is the demo question, and the left soft key answers yes.
    press(LEFT_SOFT);
    waitFor("the demo", () -> game.mode == 3 && GolfCanvas.gameType == 5, 40);
    assertTrue(GolfCanvas.players[0].isCpu);
    // The 300 s limit covers the whole demo before the quick round begins.
    waitFor("the demo's end and the quick round", () -> game.mode == 3 && GolfCanvas.gameType == 1, 300);
    assertFalse(GolfCanvas.players[1].isCpu, "two users on one phone");
    press(RIGHT_SOFT);
    waitMode(14);
    select(1);
    waitMode(6);
  }

  @Test
  @Order(2)
  void aMatchAgainstTheComputerIsDecidedAndUnlocksTheNextGolfer() {
    // Without this code, completeHole's cheat would not work in this and the later tests.
    press(STAR, POUND, 49, 51);
    assertTrue(GolfCanvas.cheatsActive);
    select(2);
    waitMode(29);
    press(RIGHT);
    assertEquals(0, GolfCanvas.gameRoute, "front nine");
    press(DOWN);
    // Right cycles the kind of scoring; at most two presses reach 0 from any start, and the loop
    // stops as soon as it does.
    for (int i = 0; i < 2 && GolfCanvas.scoreMode != 0; i++) press(RIGHT);
    assertEquals(0, GolfCanvas.scoreMode, "match play");
    assertTrue(GolfCanvas.tierLocked[1]);
    press(FIRE);
    waitFor("the first hole", () -> game.mode == 3, 30);
    GolfPlayer computer = GolfCanvas.players[1];
    assertTrue(computer.isCpu);
    // the user's tee shot, then the computer thinks (the spinner) and plays its own
    waitFor("the user's turn", () -> GolfCanvas.getHole().phase == 1, 30);
    shoot();
    waitFor("the computer's thinking", () -> GolfCanvas.getHole().spinnerActive, 30);
    waitFor("the computer's shot", () -> computer.getSwingCount() == 1 && GolfCanvas.getHole().phase == 5, 60);
    assertTrue(CourseScene.balls[1].distanceTo(GolfCanvas.getHole().target.x, GolfCanvas.getHole().target.y) < 200 || computer.getSwingCount() == 2, "a drive towards the pin");
    // five holes won: 5 and 4, the match is over
    for (int h = 0; h < 5; h++) {
      // User 3, computer 5 on every hole, so each hole's scores to par differ by exactly 2.
      completeHole(3, 5);
      assertEquals(-2, GolfCanvas.players[0].scoresToPar[h] - GolfCanvas.players[1].scoresToPar[h]);
      // Leaves the score table; after the fifth hole the match is decided and play returns to the
      // main menu.
      press(FIRE);
    }
    waitMode(6);
    assertFalse(GolfCanvas.tierLocked[1], "beating the first golfer unlocks the second");
    assertFalse(GolfCanvas.hasSave);
  }

  @Test
  @Order(3)
  void twoUsersTakeTurnsOnOnePhone() {
    select(2);
    waitMode(29);
    press(DOWN, RIGHT, DOWN, DOWN, DOWN, RIGHT);
    // Item 8's text loses two characters at each end before it is compared with string 17.
    assertEquals(GolfCanvas.getString(17), game.menuItems[8].substring(2, game.menuItems[8].length() - 2));
    assertEquals(1, GolfCanvas.scoreMode, "stroke play");
    press(FIRE);
    waitFor("the first hole", () -> game.mode == 3 && GolfCanvas.getHole().phase == 1, 40);
    assertFalse(GolfCanvas.players[1].isCpu);
    shoot();
    CourseScene hole = GolfCanvas.getHole();
    // Message 199 with the second player current marks the hand-over, which FIRE dismisses.
    waitFor("the hand-over", () -> hole.hud.getMessageId() == 199 && hole.currentPlayer == GolfCanvas.players[1], 30);
    press(FIRE);
    shoot();
    assertEquals(1, GolfCanvas.players[1].getSwingCount());
    press(RIGHT_SOFT);
    waitMode(14);
    select(1);
    waitMode(6);
  }

  @Test
  @Order(4)
  void theDemoPlaysAHoleAndComesBackToTheMainMenu() {
    select(4);
    waitFor("the demo", () -> game.mode == 3 && GolfCanvas.gameType == 5, 40);
    waitFor("the computer's first shot", () -> GolfCanvas.players[0].getSwingCount() > 0, 60);
    waitFor("the main menu", () -> game.mode == 6, 300);
  }

  @Test
  @Order(5)
  void aTourPaysItsPrizeAndUnlocksTheNextEventAndDifficulty() {
    select(3);
    waitMode(26);
    // Mode 26 takes these three keys and FIRE before it moves on to mode 27.
    press(50, 51, 52);
    press(FIRE);
    waitMode(27);
    press(LEFT_SOFT);
    waitMode(18);
    GolfPlayer career = GolfCanvas.careerPlayer;
    assertTrue(career.eventUnlocked[0]);
    assertFalse(career.eventUnlocked[1]);
    select(2);
    waitMode(21);
    press(FIRE);
    waitFor("the first hole", () -> game.mode == 3, 40);
    // Each of the five rivals' 18 pre-set hole deltas must total within the inclusive bounds of
    // strokeRanges[r][0].
    for (int r = 0; r < 5; r++) {
      int total = 0;
      for (int h = 0; h < 18; h++) total += GolfCanvas.scoreDeltas[r][h];
      assertTrue(total >= GolfCanvas.strokeRanges[r][0][0] && total <= GolfCanvas.strokeRanges[r][0][1], "rival " + r + " " + total);
    }
    for (int h = 0; h < 18; h++) {
      // Every hole, the last included, ends on the score table.
      completeHole(2);
      assertEquals(15, game.mode, "the score table after hole " + (h + 1));
      press(FIRE);
    }
    waitMode(6);
    assertEquals(100000, career.money, "first place on the easy tour");
    assertEquals(1, career.stats[1]);
    assertTrue(career.eventUnlocked[1]);
    assertFalse(GolfCanvas.tourLocked[1], "the medium tour is open");
    // practice a hole: its best score shows on the hole select
    select(3);
    waitMode(18);
    select(0);
    waitMode(16);
    press(FIRE);
    waitFor("the hole", () -> game.mode == 3 && GolfCanvas.getHole().phase == 1, 40);
    playOut();
    waitMode(4);
    // The best score is recorded under the index of the hole just played.
    assertTrue(career.bestScores[GolfCanvas.holeIndex] < 8);
    assertTrue(career.stats[5] > 100, "the longest drive");
    press(FIRE);
    waitMode(16);
  }
}
