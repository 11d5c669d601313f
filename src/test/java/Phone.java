import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The game started in MicroEmulator in this JVM (a fresh record store for each test class),
 * and a user's thumb on its keys.
 */
class Phone {
  /**
   * STAR and POUND are the MIDP key codes for * and #. The others are the negative codes this
   * canvas takes for the arrows, fire and the soft keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

  static GolfCanvas game;

  static {
    // This runs before any start(). Each JVM gets a new, empty home, and the file record store
    // (--rms file) lives under user.home.
    File home = new File(System.getProperty("java.io.tmpdir"), "golf3d-test-" + System.nanoTime());
    home.mkdirs();
    System.setProperty("user.home", home.getPath());
  }

  // starts (or starts again) the MIDlet; its record store stays in this JVM's home
  static void start() {
    // The old instance is remembered so that a restart in the same JVM waits for a different one.
    final GolfCanvas before = GolfCanvas.instance;
    // The emulator runs on its own thread so the test thread can go on pressing keys.
    new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "cMIDlet" })).start();
    waitFor("the game to start", () -> GolfCanvas.instance != null && GolfCanvas.instance != before, 20);
    game = GolfCanvas.instance;
  }

  static void press(int... keys) {
    for (int key : keys) {
      game.keyPressed(key);
      // Each press and release is followed by a pause, so the game sees both events one key at a
      // time.
      sleep(140);
      game.keyReleased(key);
      sleep(140);
    }
  }

  // moves the menu cursor down to an item and picks it
  static void select(int item) {
    // At most 12 moves. If the item is never reached, fire picks whatever item the cursor is on.
    for (int i = 0; i < 12 && game.cursor != item; i++) press(DOWN);
    press(FIRE);
  }

  // moves the menu cursor up to an item
  static void up(int item) {
    for (int i = 0; i < 12 && game.cursor != item; i++) press(UP);
  }

  // holds a key down for a while, as for aiming
  static void hold(int key, int millis) {
    game.keyPressed(key);
    sleep(millis);
    game.keyReleased(key);
    sleep(140);
  }

  static void waitFor(String what, BooleanSupplier done, int seconds) {
    // 1000L keeps the product in long arithmetic.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!done.getAsBoolean()) {
      // The mode is -1 in the message when no game has started yet.
      if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + " (mode " + (game == null ? -1 : game.mode) + ")");
      sleep(50);
    }
  }

  static void waitMode(int mode) {
    waitFor("mode " + mode, () -> game.mode == mode, 30);
    // The extra 250 ms lets the new mode settle before the next key.
    sleep(250);
  }

  // a first start: English, no sound, the splash, the main menu
  static void toMainMenu() {
    start();
    waitMode(31);
    press(FIRE);
    waitMode(8);
    press(FIRE);
    waitMode(6);
  }

  // from the main menu: match setup, alone, one hole, that hole, no demo first
  static void playOneHole(int hole) {
    select(2);
    waitMode(29);
    alone();
    press(FIRE);
    waitMode(16);
    for (int i = 0; i < hole; i++) press(RIGHT);
    press(FIRE);
    noDemo();
    waitFor("the hole", () -> game.mode == 3 && GolfCanvas.getHole().phase == 1, 40);
  }

  // the question before the first round of a start: no demo
  static void noDemo() {
    waitFor("the round or its question", () -> game.mode == 35 || game.mode == 5 || game.mode == 3, 20);
    // The right soft key answers no. Otherwise the round has already begun.
    if (game.mode == 35) press(RIGHT_SOFT);
  }

  // match setup: down to the kind of match, then "practice" (alone; the route goes to one hole)
  static void alone() {
    press(DOWN, DOWN, DOWN, DOWN);
    // At most three presses to reach route 3; none if it is already set.
    for (int i = 0; i < 3 && GolfCanvas.gameRoute != 3; i++) press(RIGHT);
  }

  // a swing at full power: fire, the meter to the top, fire, the accuracy, fire; answers at the impact
  static void fullSwing() {
    press(FIRE);
    sleep(1900);
    press(FIRE);
    sleep(900);
    press(FIRE);
    waitFor("the ball in the air", () -> GolfCanvas.getHole().phase == 4, 20);
  }

  // one shot by the keys: the power meter held for what reaches the pin, then the accuracy
  static void shoot() {
    CourseScene hole = GolfCanvas.getHole();
    double units = Math.sqrt(CourseScene.currentBall.distanceSquaredTo(hole.target));
    // For example, if need is 1 or more, the target is 80. The loop stops at 31 frames (31 +
    // 0.05*31*32 = 80.6), so the sleep is 31*66-140 = 1906 ms. The max(1, ...) keeps a club
    // distance of 0 from dividing by zero.
    double need = Math.max(0.12, Math.sqrt(units / (100.0 * Math.max(1, hole.currentPlayer.getClubDistance()))));
    int frames = 0;
    while (frames + 0.05 * frames * (frames + 1) < 80 * Math.min(1.0, need)) frames++;
    press(FIRE);
    // 66 ms per frame, less the 140 ms that press() already waited after the release.
    sleep(Math.max(0, frames * 66 - 140));
    press(FIRE);
    sleep(900);
    press(FIRE);
    // Phases 2, 3 and 4 belong to the swing and the flight; any other phase ends it.
    waitFor("the shot to end", () -> hole.phase != 2 && hole.phase != 3 && hole.phase != 4, 60);
  }

  // shots until the hole is over
  static void playOut() {
    // At most 25 shots, so a hole that never ends cannot loop for ever.
    for (int shot = 0; shot < 25 && game.mode == 3; shot++) {
      waitFor("the next shot", () -> game.mode != 3 || GolfCanvas.getHole().phase == 1 || GolfCanvas.getHole().phase == 6, 60);
      // Leaving mode 3 or reaching phase 6 counts as the hole being over.
      if (game.mode != 3 || GolfCanvas.getHole().phase == 6) return;
      shoot();
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
