/*
 * Walks a new user's path through the menus in one game, so the tests only pass in their Order.
 * The first start answers the language and sound questions; later tests rely on the game it
 * leaves, and the options test resets the career before match setup and career creation. Each key
 * step is checked by mode number or by the statics it changes.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The screens around the hole, as a new user meets them (one game, in this order). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenusTest extends Phone {

  @Test
  @Order(1)
  void firstStartAsksLanguageAndSoundThenASecondStartKeepsThem() {
    start();
    waitMode(31);
    assertEquals("LANGUAGE", game.menuTitle.toUpperCase());
    // DOWN then FIRE picks language 1.
    press(DOWN, FIRE);
    waitMode(8);
    assertEquals(1, GolfCanvas.languageIndex);
    press(UP, FIRE);
    waitMode(6);
    assertTrue(GolfCanvas.sfxOn);
    assertFalse(game.itemEnabled[0], "nothing to continue yet");
    // exit saves; a new start skips the questions and keeps the answers
    press(UP, FIRE);
    waitMode(1);
    // These values are changed before the restart, so the asserts after it can only pass if the
    // answers were saved on exit.
    GolfCanvas.languageIndex = 0;
    GolfCanvas.sfxOn = false;
    start();
    waitFor("the splash", () -> game.mode == 9, 20);
    waitMode(6);
    assertEquals(1, GolfCanvas.languageIndex);
    assertTrue(GolfCanvas.sfxOn);
    // String 3 in language 1 reads "Menu principal", so the strings were reloaded in the saved
    // language.
    assertEquals("Menu principal", GolfCanvas.getString(3));
  }

  @Test
  @Order(2)
  void optionsToggleCycleLanguageShowHelpAndReset() {
    select(5);
    waitMode(10);
    // Sound was on from the first test, so this FIRE turns it off.
    press(FIRE);
    assertFalse(GolfCanvas.sfxOn);
    press(DOWN, FIRE, DOWN, FIRE);
    assertFalse(GolfCanvas.musicOn);
    assertFalse(GolfCanvas.vibrateOn);
    press(DOWN, LEFT);
    assertEquals(0, GolfCanvas.languageIndex);
    assertEquals("OPTIONS", game.menuTitle.toUpperCase());
    // Language cycles with a wrap: LEFT from 0 goes to 4.
    press(LEFT);
    assertEquals(4, GolfCanvas.languageIndex);
    press(RIGHT);
    assertEquals("< OFF >", game.menuItems[1].toUpperCase());
    press(DOWN, FIRE);
    waitMode(12);
    press(RIGHT);
    press(RIGHT_SOFT);
    waitMode(10);
    press(DOWN, FIRE);
    waitMode(32);
    // LEFT_SOFT on mode 32 confirms the reset, which clears the career.
    press(LEFT_SOFT);
    waitMode(6);
    assertNull(GolfCanvas.careerPlayer);
  }

  @Test
  @Order(3)
  void matchSetupCyclesAndRefusesALockedGolfer() {
    select(2);
    waitMode(29);
    press(RIGHT);
    assertEquals(0, GolfCanvas.gameRoute);
    // Routes wrap in three: from 0, two LEFT presses give 0-2, which wraps to 1.
    press(LEFT, LEFT);
    assertEquals(1, GolfCanvas.gameRoute);
    press(DOWN, RIGHT, DOWN, LEFT);
    assertEquals(2, GolfCanvas.courseIndex);
    press(DOWN, RIGHT);
    assertTrue(game.itemHighlight[7], "the second golfer is locked");
    // FIRE on the locked golfer leaves the screen on mode 29 and shows string 239 in that row.
    press(FIRE);
    assertEquals(29, game.mode);
    assertTrue(game.menuItems[7].contains(GolfCanvas.getString(239)));
    press(LEFT, RIGHT_SOFT);
    waitMode(6);
  }

  @Test
  @Order(4)
  void careerNameLookProfileSeasonStatisticsAndHoleSelect() {
    select(3);
    waitMode(26);
    // Codes 53 and 50 are the keypad's KEY_NUM5 and KEY_NUM2; the two letters they type are
    // refused as a name.
    press(53, 53, 53, 50);
    press(FIRE);
    assertEquals(26, game.mode, "two letters are not a name");
    sleep(1600);
    // KEY_NUM6 three times and KEY_STAR must finish the name as "Lao-".
    press(54, 54, 54, 42);
    assertEquals("Lao-", GolfCanvas.nameText);
    press(DOWN, FIRE);
    waitMode(27);
    press(LEFT_SOFT);
    waitMode(18);
    assertEquals("Lao-", GolfCanvas.careerPlayer.getName());
    assertEquals(2, GolfCanvas.careerPlayer.getLook());
    // profile: money to spend on the skills
    select(3);
    waitMode(11);
    // With 30000 to spend, ending on 5000 means one skill cost 25000 and left too little for the
    // second.
    GolfCanvas.careerPlayer.money = 30000;
    int driver = GolfCanvas.careerPlayer.getClubDistance();
    press(DOWN, RIGHT);
    press(DOWN, RIGHT);
    press(UP, LEFT);
    press(RIGHT, UP, RIGHT);
    waitMode(30);
    press(RIGHT);
    press(RIGHT);
    waitMode(34);
    press(RIGHT);
    waitMode(11);
    press(RIGHT_SOFT);
    waitMode(18);
    assertEquals(1, GolfCanvas.careerPlayer.powerLevels[0], "one skill bought; the second was refused");
    assertEquals(5000, GolfCanvas.careerPlayer.money);
    assertTrue(GolfCanvas.careerPlayer.getClubDistance() > driver, "the power bought drives farther than " + driver + " yards");
    // practice: the hole select, its pages and the tees
    press(UP, UP, UP, FIRE);
    waitMode(16);
    int hole = GolfCanvas.holeIndex;
    int tee = GolfCanvas.courseIndex;
    press(LEFT);
    // LEFT goes back one hole, wrapping hole 0 to 17; STAR steps the tee, wrapping 2 to 0.
    assertEquals((hole + 17) % 18, GolfCanvas.holeIndex);
    press(STAR);
    assertEquals((tee + 1) % 3, GolfCanvas.courseIndex);
    press(RIGHT_SOFT);
    waitMode(18);
  }
}
