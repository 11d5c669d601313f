/*
 * Checks, on the running game with its loop paused, the data the screens read. The hole library
 * answers its entries by index and gives null past the last one. Every language's string table
 * answers each of the 350 ids the English one does. Settings and a career written by
 * syncRecordStore(true) come back through syncRecordStore(false). Between the write and the read,
 * the game's statics are set to other values, so only values read back from the store can pass the
 * asserts.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The libraries and string tables the screens read, and the record store that keeps settings and a career. */
class DataAndStoreTest extends Phone {

  @BeforeAll
  static void startTheGame() {
    toMainMenu();
    // The tests drive GolfCanvas statics and private methods directly; the paused loop keeps
    // frames from changing them in between.
    game.paused = true;
  }

  /**
   * Invokes a private GolfCanvas method on the game, matched by the runtime classes of the
   * arguments. getDeclaredMethod needs exact parameter types, so Boolean is mapped to boolean; any
   * other boxed primitive, such as Integer, would not find an int parameter.
   */
  static void call(String name, Object... args) throws Exception {
    Class<?>[] types = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
    Method m = GolfCanvas.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    m.invoke(game, args);
  }

  @Test
  void librariesAnswerTheirEntriesAndNothingPastThem() {
    assertTrue(GolfCanvas.openLibrary("/levels", true));
    // Entry i lies between offsets i and i+1, so index 17 is the last hole and 18 reads null.
    assertEquals(19, GolfCanvas.libraryCount, "18 holes take 19 offsets");
    assertNotNull(GolfCanvas.readLibraryEntry(17, false));
    assertNull(GolfCanvas.readLibraryEntry(18, false));
    // With true the entry comes back as its own array, not the one a false read returns, yet with
    // the same bytes.
    byte[] copy = GolfCanvas.readLibraryEntry(0, true);
    assertNotSame(copy, GolfCanvas.readLibraryEntry(0, false));
    assertArrayEquals(copy, GolfCanvas.readLibraryEntry(0, false));
    GolfCanvas.closeLibrary();
    assertFalse(GolfCanvas.openLibrary("/nothing", true));
  }

  @Test
  void everyLanguageAnswersEveryStringTheEnglishTableHolds() throws Exception {
    String[] english = new String[350];
    for (int language = 0; language < 5; language++) {
      GolfCanvas.languageIndex = language;
      call("loadStrings");
      for (int id = 0; id < 350; id++) {
        String text = GolfCanvas.getString(id);
        assertNotEquals("???", text, "language " + language + " string " + id);
        if (language == 0) english[id] = text;
        else assertEquals(english[id].isEmpty(), text.isEmpty(), "language " + language + " string " + id);
      }
      // Id 350, one past the table, answers the "???" placeholder.
      assertEquals("???", GolfCanvas.getString(350));
    }
    // Latin-1 letters reach the screen as the phone reads the bytes
    GolfCanvas.languageIndex = 1;
    call("loadStrings");
    assertEquals("Entra\u00eenement", GolfCanvas.getString(30));
    // Back to English so later tests in the same game see English strings.
    GolfCanvas.languageIndex = 0;
    call("loadStrings");
  }

  @Test
  void settingsAndACareerGoIntoTheRecordStoreAndComeBack() throws Exception {
    GolfCanvas.sfxOn = true;
    GolfCanvas.musicOn = false;
    GolfCanvas.languageIndex = 3;
    GolfCanvas.tierLocked[2] = false;
    GolfPlayer career = new GolfPlayer(true, "Ines");
    career.setLook(3);
    career.powerLevels[0] = 1;
    career.powerLevels[1] = 2;
    career.initClubData();
    career.money = 1234567;
    career.stats[5] = 301;
    career.stats[8] = 4;
    career.bestScores[4] = 3;
    career.eventUnlocked[2] = true;
    career.currentEvent = 2;
    GolfCanvas.careerPlayer = career;
    // Writes the store; the next lines give every value a different one before the read.
    call("syncRecordStore", true);
    GolfCanvas.sfxOn = false;
    GolfCanvas.musicOn = true;
    GolfCanvas.languageIndex = 0;
    GolfCanvas.tierLocked[2] = true;
    GolfCanvas.careerPlayer = null;
    call("syncRecordStore", false);
    assertTrue(GolfCanvas.sfxOn);
    assertFalse(GolfCanvas.musicOn);
    assertEquals(3, GolfCanvas.languageIndex);
    assertFalse(GolfCanvas.tierLocked[2]);
    GolfPlayer back = GolfCanvas.careerPlayer;
    assertEquals("Ines", back.getName());
    assertEquals(3, back.getLook());
    assertEquals(2, back.powerLevels[1]);
    assertEquals(career.getClubDistance(), back.getClubDistance(), "the driver with the power skill");
    assertEquals(1234567, back.money);
    // 301 does not fit in one byte, so this shows the stat is kept in two.
    assertEquals(301, back.stats[5], "the longest drive takes two bytes");
    assertEquals(4, back.stats[8]);
    assertEquals(3, back.bestScores[4]);
    // bestScores[5] was never set here, yet it reads back as 8.
    assertEquals(8, back.bestScores[5]);
    assertTrue(back.eventUnlocked[2]);
    assertEquals(2, back.currentEvent);
  }
}
