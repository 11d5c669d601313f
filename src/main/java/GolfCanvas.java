/*
 * Runs the whole game on one thread. The constructor starts run(), which at most once per 66 ms
 * turns the key events gathered by the canvas callbacks into held, pressed and released bit masks,
 * then calls updateState, whose switch on mode calls one screen method for the frame. Screen
 * methods read those masks, draw with MIDP Graphics or the Mascot Capsule 3D classes, and leave by
 * setting mode and resetting stateTime to 0. The next frame then sees stateTime 1 and builds its
 * menu arrays; many screens draw only on that frame, because GameCanvas keeps its buffer between
 * frames. A round flows from the setup menus through setupRound, drawLoading and play in mode 3 to
 * the results, the scoreboard and nextHole. Static state such as the players, the current
 * CourseScene, the options, unlock flags and a saved game is shared with other classes and stored
 * as one record by syncRecordStore; strings, sounds, tables and models come from packed libraries
 * read with openLibrary and readLibraryEntry.
 */
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * One instance exists, saved in instance by the constructor. It is both the canvas shown on the
 * display and the Runnable of the game thread. Most of its state is static, so scene and player
 * classes can read it without holding a reference.
 */
class GolfCanvas extends GameCanvas implements Runnable
{
	/**
	 * Font.getFont takes MIDP face, style and size constants: face 0 is the system face, style 0
	 * is plain and 1 is bold, and size 8 is small, 0 medium and 16 large.
	 */
	static final Font fontSmall = Font.getFont(0, 0, 8);
	static final Font fontBoldSmall = Font.getFont(0, 1, 8);
	static final Font fontBoldMedium = Font.getFont(0, 1, 0);
	static final Font fontBoldLarge = Font.getFont(0, 1, 16);
	/**
	 * Per-hole values added to a player's scoresToPar entry to give strokes: a scoresToPar of -1
	 * on index 1 gives 5 - 1 = 4. The scoreboard sums them nine at a time for its par total.
	 * Indexed by holeIndex 0–17.
	 */
	static final int[] parArray = { 4, 5, 4, 3, 5, 4, 3, 4, 4, 4, 4, 4, 4, 3, 5, 4, 3, 4 };
	/**
	 * Course used by the quick match for each opponent tier: tierIndex 0 or 1 plays course 0, 2 or
	 * 3 plays course 1, and 4 plays course 2.
	 */
	static final int courseForTier[] = { 0, 0, 1, 1, 2 };
	/**
	 * Four power levels, one per career stat, passed to loadPowerLevels for the computer profile
	 * at playerSlot or tierIndex 0–4. The same index picks the name string 238 + index and the
	 * look 4 + index.
	 */
	static final int profileData[][] = { { 1, 2, 1, 1 }, { 2, 2, 3, 3 }, { 3, 4, 4, 2 }, { 5, 3, 3, 5 }, { 5, 5, 5, 5 } };
	/**
	 * Per rival and tour difficulty, the inclusive {min, max} range from which randomizeScores
	 * draws the target sum of that rival's eighteen hole deltas. Every bound lies within -11 to
	 * 11.
	 */
	static final int strokeRanges[][][] = { { { 1, 3 }, { -5, -2 }, { -11, -9 } }, { { 2, 4 }, { -4, -1 }, { -10, -7 } }, { { 3, 5 }, { -2, 0 }, { -8, -5 } }, { { 4, 6 }, { -1, 1 }, { -6, -4 } }, { { 5, 7 }, { 0, 2 }, { -5, -3 } }, { { 6, 8 }, { 1, 3 }, { -6, -2 } }, { { 9, 11 }, { 4, 7 }, { -1, 3 } },
	{ { 9, 11 }, { 4, 7 }, { -1, 3 } } };
	/**
	 * Cumulative percent thresholds, one row per tour difficulty, that turn a roll of 0–99 into a
	 * hole delta. For row 0, a roll below 3 gives -2, below 20 gives -1, below 60 gives 0, below
	 * 90 gives +1 and the rest give +2, so the chances are 3, 17, 40, 30 and 10 percent.
	 */
	static final int randomBands[][] = { { 3, 20, 60, 90 }, { 10, 40, 80, 95 }, { 15, 50, 80, 97 } };
	/**
	 * Price of raising a career stat from the level used as index to the next level. drawProfile
	 * offers a raise only while level plus pending bonus is below 4, so only indices 0–3 are read.
	 */
	static final int costTable[] = { 25000, 100000, 250000, 1000000 };
	/**
	 * Indexed [courseIndex][holeIndex]; drawHoleSelect prints the entry followed by "y" next to
	 * the tee name string 267 + courseIndex.
	 */
	private static final int[][] holeYards = { { 321, 424, 315, 140, 418, 318, 113, 341, 277, 326, 322, 292, 307, 107, 421, 304, 130, 332 }, { 347, 471, 355, 165, 485, 373, 148, 405, 298, 358, 387, 376, 324, 138, 511, 333, 152, 414 }, { 410, 502, 437, 200, 530, 419, 195, 470, 332, 444, 436, 430, 373, 192, 571, 395, 185, 452 } };

	/**
	 * Sprite sheets decoded during loading. sheetA also serves GameHud and supplies the cursor,
	 * slot and line frames drawn on the menus.
	 */
	static Banner sheetA;
	static Banner sheetB;
	/**
	 * Mode that back keys return to. -1 means the screen has no back target, which
	 * handleMenuInput, drawScoreTable and drawScoreboard test before acting.
	 */
	int returnMode = -1;
	/**
	 * Current screen. updateState switches on it each frame, and mode 1 ends the run loop.
	 */
	int mode;
	boolean paused;
	/**
	 * Hole being played or shown, 0–17.
	 */
	static int holeIndex = 0;
	/**
	 * Step counter of drawLoading. It must be reset to 0 before entering mode 5 or 33 so that the
	 * old scene is disposed first.
	 */
	int loadStep;
	/**
	 * Step counter of drawSplash. Nothing in this class resets it, so the splash loads its
	 * resources once.
	 */
	int splashStep;
	/**
	 * 1 or 2; decides how many entries of players and CourseScene.balls are in use.
	 */
	static int playerCount;
	/**
	 * Two entries created in drawLoadStep. Slot 0 is reassigned to the career, temporary or demo
	 * player for each round; slot 1 keeps its own object and is reconfigured as the opponent.
	 */
	static GolfPlayer[] players;
	/**
	 * Null until a name is confirmed or a saved career is read; many screens branch on that null.
	 */
	static GolfPlayer careerPlayer;
	/**
	 * Reused for any computer profile placed in slot 0 by the main menu, the match setup and
	 * restoreSaved.
	 */
	static GolfPlayer tempPlayerA;
	/**
	 * Reused for every demo round by startDemo.
	 */
	static GolfPlayer demoPlayer;
	/**
	 * Golfer drawn on the menus and the name screen. It needs golferFigure and actionTables, which
	 * drawSplash loads in its steps 3 and 4.
	 */
	static GolfPlayer menuGolfer;
	/**
	 * Scene of the hole being played; null outside a round.
	 */
	private static CourseScene course;
	/**
	 * show adds each hidden span (frameStart - pauseStart) to pausedTotal, so run's frameDelta =
	 * now - pausedTotal leaves paused time out.
	 */
	long pauseStart;
	long frameStart;
	long frameDelta;
	long pausedTotal;
	/**
	 * Shared Mascot Capsule state. renderer is bound to a Graphics around each 3D draw, effects
	 * carries the light, and camera holds the centre and the perspective set by setCameraAngle.
	 */
	static Graphics3D renderer = new Graphics3D();
	static Effect3D effects = new Effect3D();
	static FigureLayout camera = new FigureLayout();
	/**
	 * Two action tables read from /actions in drawSplash; the menus use entry 0.
	 */
	static ActionTable[] actionTables = new ActionTable[2];
	static Figure golferFigure;
	/**
	 * Options written to the record by syncRecordStore. sfxOn gates playSound, musicOn gates
	 * playMelody, and vibrateOn gates vibrate.
	 */
	static boolean sfxOn;
	static boolean musicOn;
	static boolean vibrateOn = true;
	/**
	 * Set once setupRound runs and then stored, so the demo offer of enterMessage appears only
	 * before the first round is ever set up.
	 */
	static boolean skipDemoPrompt = false;
	/**
	 * 0–4. Picks entries 2·languageIndex and 2·languageIndex + 1 of /sp and the label string 60 +
	 * languageIndex.
	 */
	static int languageIndex = 0;
	/**
	 * Round kind that setupRound and nextHole switch on. 0 to 2 are set by the match setup (1 also
	 * by the main and career menus), 3 and 4 by the career menu, and 5 is the demo.
	 */
	static int gameType;
	/**
	 * 1 means stroke totals on the scoreboard; any other value scores each hole as won or not
	 * between the two players.
	 */
	static int scoreMode;
	/**
	 * Holes played: 0 runs holes 0–8, 1 runs holes 9–17, 2 runs holes 0–17, and 3 plays one hole
	 * chosen on the hole select screen, as the bounds in drawScoreboard and nextHole show.
	 */
	static int gameRoute = 2;
	/**
	 * 0–2; the row of holeYards and the offset of the tee name string 267 + courseIndex.
	 */
	static int courseIndex;
	static int extraCounter;
	/**
	 * Lock flags for the five computer tiers and the three tour difficulties. drawLoadStep sets
	 * them on first run, checkCheatCodeB clears them, and the record stores them.
	 */
	static boolean[] tierLocked = new boolean[5];
	static boolean tourLocked[] = new boolean[3];
	/**
	 * Menu state filled by each screen on its stateTime 1 frame and read by handleMenuInput and
	 * drawMenuList; menuStyle 10 stops the cursor from moving.
	 */
	byte menuStyle;
	/**
	 * Selected index in menuItems, or -1 for no selection; handleMenuInput moves it only onto
	 * enabled items.
	 */
	int cursor;
	/**
	 * Main menu cursor saved on selection and restored when a back key leaves a submenu.
	 */
	byte savedCursor = 1;
	/**
	 * 0–4; the opponent profile and, in the quick match, the course through courseForTier.
	 */
	static int tierIndex = 0;
	String menuTitle;
	String[] menuItems;
	/**
	 * An item with itemEnabled false is skipped by cursor moves and drawn in the disabled colour.
	 * itemHighlight marks locked items when highlightItems is set.
	 */
	boolean[] itemEnabled;
	boolean[] itemHighlight;
	/**
	 * Y of the first item; each item takes 16 px below it.
	 */
	int menuY;
	/**
	 * Menu backdrop loaded in load step 4 and redrawn under most screens.
	 */
	Image background;
	/**
	 * 176 ARGB pixels each, built on the first drawMenuList call. Their alpha rises toward the
	 * left, so a row drawn with drawRow darkens the left part of the screen.
	 */
	int[] fadeGradientA;
	int[] fadeGradientB;
	/**
	 * Snapshot of a round in progress, written by saveGame, persisted by syncRecordStore and
	 * applied by restoreSaved.
	 */
	public static boolean hasSave = false;
	public static int savedSlot;
	public static int savedGameType;
	public static int savedScoreMode;
	public static int savedRoute;
	public static int savedExtra = 0;
	public static int savedPlayers;
	public static int savedPlayerSlot;
	public static boolean savedSecondIsCpu;
	public static int savedTier;
	public static boolean savedOneScored;
	public static boolean savedTwoScored;
	public static int savedHole = 0;
	public static int savedCourseIndex = 0;
	public static int savedWind;
	/**
	 * The vectors are created in the constructor, because saveGame and syncRecordStore write into
	 * their components.
	 */
	public static Vector3D[] savedPositions = new Vector3D[2];
	public static int[][] savedScores = new int[2][18];
	public static int[] savedSwingCounts = new int[2];
	/**
	 * The canvas built by the constructor.
	 */
	static GolfCanvas instance;
	/**
	 * Whether drawMenuList renders the menu golfer over the backdrop.
	 */
	private boolean show3D;
	/**
	 * Per-screen frame counter used for blinking. Setting it to 0 starts a short blink, as
	 * drawMenuList, drawProfile and drawScoreboard show.
	 */
	private int frameCount;
	/**
	 * Scratch transforms for the menu and name screen views: tiltTrans times spinTrans gives the
	 * rotation copied into viewTrans.
	 */
	private static AffineTrans tiltTrans = new AffineTrans();
	private static AffineTrans spinTrans = new AffineTrans();
	private static AffineTrans viewTrans = new AffineTrans();
	/**
	 * Shows the demo offer message of enterMessage.
	 */
	GameHud hud = new GameHud(null);
	/**
	 * Settings in force when a demo started. updateState restores them when the demo ends, so the
	 * interrupted setup continues.
	 */
	private static int prevGameType;
	private static int prevScoreMode;
	private static int prevRoute;
	private static GolfPlayer[] savedPlayerRefs = new GolfPlayer[2];
	private static int prevPlayerCount;
	private static int prevCourseIndex;
	private static int prevHole;
	/**
	 * Pending stat raises and their total price on the profile screen; they change careerPlayer
	 * only when confirmed.
	 */
	private int[] statBonus = new int[4];
	private int spentCash;
	/**
	 * X of the scrolling text in drawScrollText; 118 restarts it near the right side.
	 */
	private int scrollX;
	/**
	 * Page of the season list, 0 or 1.
	 */
	private int subPage;
	private boolean[] itemIndented;
	/**
	 * When true, items with itemIndented set are drawn 30 px further right with a narrower bar.
	 */
	private boolean indentItems;
	private int prevCursor;
	/**
	 * Help page, 0 or 1.
	 */
	private byte pageIndex = 0;
	int perspective = 0;
	private int recordOffset = 0;
	/**
	 * Match result lines computed at stateTime 2 of drawScoreboard and reused by its blink.
	 */
	private String scoreLine1;
	private String scoreLine2;
	/**
	 * Which nine holes the scoreboard shows: 0 for holes 1–9 and 1 for holes 10–18.
	 */
	private int halfIndex;
	private static boolean skipFrame;
	/**
	 * Shared pixel buffer of fillBlock; blocks larger than its 11264 entries are not drawn.
	 * fadeMax keeps the largest area requested.
	 */
	static int[] fadeBuffer = new int[11264];
	static int fadeMax = 0;
	/**
	 * lineStarts[n] is the character offset where the hole text begins when scrolled n lines;
	 * lineIndex is the current scroll line.
	 */
	private int[] lineStarts;
	private int lineIndex;
	/**
	 * Set by the last drawHoleSelect pass to allow the up and down keys.
	 */
	private boolean canScrollUp;
	private boolean canScrollDown;
	/**
	 * One translucent row of 166 pixels, repeated to darken the hole text box.
	 */
	private static int[] scrollBuffer;
	/**
	 * Match setup choice 0–2: 0 gives gameType 2, 1 gives gameType 1, and 2 gives a solo gameType
	 * 0 with stroke scoring.
	 */
	private static int modeChoice;
	/**
	 * 0–4 picks a computer profile for player one and 5 picks the career player; 5 is offered only
	 * when careerPlayer exists.
	 */
	private static int playerSlot;
	/**
	 * Texts and target modes of drawConfirmScreen, set by whatever code enters mode 17.
	 */
	String titleA;
	String titleB;
	String titleC;
	int backMode;
	int forwardMode;
	/**
	 * Tournament rivals: scoreDeltas[r][h] is rival r's score against par on hole h, between -2
	 * and 2, and rivalLastHole[r] is the last hole counted so far, -1 before any.
	 */
	static int[][] scoreDeltas = new int[5][18];
	static int[] rivalLastHole = new int[5];
	/**
	 * 0–2; the row of randomBands and the column of strokeRanges, also used as the course index of
	 * a tour.
	 */
	static int tourDifficulty = 2;
	Random random = new Random();
	/**
	 * Vibration pulse state driven by startPulse, updatePulse and stopPulse, counted in stateTime
	 * frames.
	 */
	private static byte pulseInterval;
	private static boolean pulseUp;
	private static int pulseStart;
	private static boolean pulseActive = false;
	/**
	 * Frames since the current mode began. updateState adds 1 before calling the handler, so a
	 * handler sees 1 on its first frame after another handler set it to 0.
	 */
	static int stateTime = 0;
	/**
	 * Frames per second times ten, from the time since the previous loop pass.
	 */
	static long frameRate = 0L;
	static long lastTick;
	/**
	 * Frames during which keyPressed and keyRepeated are ignored.
	 */
	static int inputDelay;
	/**
	 * Key bit masks from mapKey: heldKeys is down this frame, pressedKeys went down this frame,
	 * and releasedKeys went up this frame.
	 */
	static int heldKeys;
	static int pressedKeys;
	static int releasedKeys;
	/**
	 * Raw key code of the last press, used by the name entry.
	 */
	static int lastKey;
	/**
	 * Written by the key callbacks between frames and read once per frame by run.
	 */
	private static int pendingKeys;
	private static int pendingReleases;
	/**
	 * Shared by randomRange.
	 */
	static Random sharedRandom = new Random();
	/**
	 * Image of the single record written by syncRecordStore; its full length is always written.
	 */
	static byte[] recordBuffer = new byte[254];
	private int nameSlot = 0;
	/**
	 * Current width of each look slot panel on the name screen; it grows toward 62 when selected
	 * and shrinks back to 41.
	 */
	private int[] slotWidths = { 41, 41, 41 };
	/**
	 * Rotation of the name screen golfer, 0–4095.
	 */
	private int spinAngle = 0;
	/**
	 * 0–3; phases 0 and 1 show the name cursor.
	 */
	private int blinkPhase;
	private String nameLabel;
	/**
	 * Multi-tap letters per key: index 0–9 for keys '0' to '9' and 10 for '*'. Repeated presses
	 * walk the row.
	 */
	static final char[][] keyLetters = { { ' ', '0' }, { '1', '.', ',', '?', '!', '\'' }, { 'a', 'b', 'c', '2' }, { 'd', 'e', 'f', '3' },
	{ 'g', 'h', 'i', '4' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6' }, { 'p', 'q', 'r', 's', '7' },
	{ 't', 'u', 'v', '8' }, { 'w', 'x', 'y', 'z', '9' }, { '-', '+', ':', '/', '@', '&', '*' } };
	/**
	 * Name being typed. nameLength counts the used chars, and nameKeyTime, nameLastKey and
	 * nameKeyPress track the open multi-tap group.
	 */
	static char[] nameChars = new char[8];
	static String nameText;
	static int nameLength;
	static long nameKeyTime;
	static int nameLastKey;
	static int nameKeyPress;
	/**
	 * melodyPlayers has four entries filled on demand; soundPlayers has fifteen, built by
	 * loadSounds.
	 */
	static Player[] melodyPlayers;
	static Player[] soundPlayers;
	static int defaultVolume = 100;
	/**
	 * Priority of the last started sound.
	 */
	static int soundPriority;
	/**
	 * Content type of each sound entry: 1 is WAV, 2 is AMR, and any other value is MIDI.
	 */
	static final int[] soundTypes = { 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 2, 2, 2, 2 };
	private boolean highlightItems;
	/**
	 * Packed library open now: its path, entry count, offsets and, when preloaded, the data per
	 * entry.
	 */
	static String libraryName;
	static int libraryCount;
	static int[] libraryOffsets;
	static byte[][] libraryData;
	/**
	 * Two string tables; only table 0 is filled by loadStrings and read by getString.
	 */
	static byte[][] stringData = new byte[2][];
	static short[][] stringOffsets = new short[2][];
	/**
	 * Filled from the MIDlet-Version property at the start of run.
	 */
	static String appVersion = "x.x.x";
	private static String versionKey = "MIDlet-Version";
	/**
	 * Name of the single record store holding the options, the career and the saved game.
	 */
	private static String recordStoreName = "VJGolf3D";
	/**
	 * Values derived by setCameraAngle from the view angle; projectPoint uses projScaleX and
	 * projScaleY.
	 */
	static long projA1;
	static long projA2;
	static long projB1;
	static long projB2;
	static int viewAngle = 0;
	private static long projScaleX;
	private static long projScaleY;
	/**
	 * Result of projectPoint; -100 marks a point outside the depth range.
	 */
	static int screenX = -100;
	static int screenY = -100;
	/**
	 * Cheat state. The last four mapped key presses on the main or pause menu are kept in
	 * cheatKeysA and cheatKeysB and compared to the two codes.
	 */
	static boolean cheatsActive = false;
	static int[] cheatKeysA = { 0, 0, 0, 0 };
	static int[] cheatKeysB = { 0, 0, 0, 0 };
	static int[] cheatTempA = { 0, 0, 0, 0 };
	static int[] cheatTempB = { 0, 0, 0, 0 };
	/**
	 * Mapped bits of the key sequences '*', '#', '1', '3' and '*', '#', '7', '9'.
	 */
	static final int[] cheatCodeA = { 262144, 524288, 256, 1024 };
	static final int[] cheatCodeB = { 262144, 524288, 16384, 65536 };

	/**
	 * Scene of the current hole, null between rounds.
	 */
	final static CourseScene getHole()
	{
		return GolfCanvas.course;
	}

	final static GolfPlayer[] getPlayers()
	{
		return GolfCanvas.players;
	}

	/**
	 * Sets the start mode for loading. savedPositions get their vectors before anything can read
	 * or write them, and the thread starts last, so run sees the fields already set.
	 */
	GolfCanvas()
	{
		// false keeps key events flowing to keyPressed and keyReleased, which feed the masks.
		super(false);
		setFullScreenMode(true);
		instance = this;
		savedPositions[0] = new Vector3D();
		savedPositions[1] = new Vector3D();
		paused = false;
		stateTime = 0;
		// Mode 2 runs drawLoadStep, one stage per frame.
		mode = 2;
		playerCount = 1;
		course = null;
		new Thread(this).start();
	}

	/**
	 * One loading stage per frame, chosen by stateTime 1 to 5: logo, then sounds and tables,
	 * sprite sheets, menu backdrop, and finally the players, the record and the strings.
	 */
	private final void drawLoadStep(Graphics graphics) {
		switch (GolfCanvas.stateTime) {
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			try {
				// Anchor 3 centres the image; only its pixels on screen are kept.
				graphics.drawImage(Image.createImage("/gameloft.png"), 176 / 2, 110, 3);
				System.gc();
			} catch (final Exception ex) {
			}
			break;
		case 2:
			// loadSounds also reads the physics and swing tables, so it runs before any round.
			loadSounds();
			break;
		case 3:
			GolfCanvas.openLibrary("/sprites", true);
			sheetA = new Banner();
			GameHud.banner = sheetA;
			GolfCanvas.sheetA.load(GolfCanvas.readLibraryEntry(0, false), 0);
			GolfCanvas.sheetB = new Banner();
			GolfCanvas.sheetB.load(GolfCanvas.readLibraryEntry(1, false), 0);
			GolfCanvas.closeLibrary();
			sheetA.cacheFrames(0, 0, -1, -1);
			sheetA.imageData = null;
			sheetA.paletteData = null;
			sheetB.cacheFrames(0, 0, -1, -1);
			sheetB.imageData = null;
			sheetB.paletteData = null;
			break;
		case 4:
			try {
				background = Image.createImage("/splash_menu.png");
			} catch (Exception ex) {
				ErrorLog.logError(ex, "splash_menu.png");
			}
			break;
		case 5:
			try {
				// players[1] is built once with true as its first argument; slot 0 is filled per
				// round.
				GolfCanvas.players = new GolfPlayer[2];
				GolfCanvas.tempPlayerA = new GolfPlayer(false, "");
				GolfCanvas.demoPlayer = new GolfPlayer(false, "");
				players[1] = new GolfPlayer(true, "");
				// Opened without creating, only to learn whether the store exists. MIDP throws
				// RecordStoreNotFoundException when it does not, which selects the first-run
				// branch below.
				RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (Exception ex) {
				}

				// Existing store: the options, career and save are read, and the splash follows.
				syncRecordStore(false);
				stateTime = 0;
				mode = 9;
				if (careerPlayer != null) {
					// A saved career makes the career player the default player one in the match
					// setup.
					playerSlot = 5;
				}
			} catch (RecordStoreNotFoundException ex) {
				// First run: a record is written, tier 0 and tour 0 stay unlocked, and the
				// language menu comes first.
				syncRecordStore(true);
				GolfCanvas.tierLocked[0] = false;

				for (int tier = 1; tier < 5; tier++) {
					GolfCanvas.tierLocked[tier] = true;
				}

				GolfCanvas.tourLocked[0] = false;
				GolfCanvas.tourLocked[1] = true;
				GolfCanvas.tourLocked[2] = true;
				this.indentItems = false;
				stateTime = 0;
				mode = 31;
				languageIndex = 0;
			} catch (RecordStoreException ex) {
			}

			// Runs after both branches, so the strings match the stored or default languageIndex.
			loadStrings();
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces string table 0 with the current language. /sp stores two entries per language,
	 * strings then end offsets, so language 3 reads entries 6 and 7.
	 */
	private final void loadStrings() {
		System.out.println("loadStrings: language=" + languageIndex);
		GolfCanvas.clearStringTable(0);
		GolfCanvas.openLibrary("/sp", true);
		final int entry = GolfCanvas.languageIndex * 2;
		final byte[] strings = GolfCanvas.readLibraryEntry(entry, false);
		final byte[] offsets = GolfCanvas.readLibraryEntry(entry + 1, false);
		GolfCanvas.closeLibrary();
		GolfCanvas.setStringTable(0, strings, offsets);
		System.gc();
	}

	// asks whether sound should be enabled
	private final void drawSoundPrompt(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			show3D = false;
			highlightItems = false;
			menuStyle = 0;
			// Starts on the second choice. Choosing item 0 turns both sound effects and music on;
			// item 1 turns both off.
			cursor = 1;
			menuTitle = getString(2);
			menuItems = new String[2];
			itemEnabled = new boolean[2];
			menuItems[0] = getString(83);
			itemEnabled[0] = true;
			menuItems[1] = getString(84);
			itemEnabled[1] = true;
			menuY = 50;
		}

		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), null);
		// 0x201010 holds the bits mapKey gives to codes -6 and -5 and to the '5' key; these are
		// the confirm keys of the menus.
		if ((pressedKeys & 0x201010) != 0) {
			if (cursor == 0) {
				sfxOn = true;
				musicOn = true;
			} else {
				sfxOn = false;
				musicOn = false;
			}

			stateTime = 0;
			mode = 9;
		}

	}

	/**
	 * Loads the menu resources one step per frame while a bar at the bottom fills. The bar is
	 * splashStep · 20 - 2 px wide, so step 5 leaves 98 of its 100 px filled before the main menu
	 * opens.
	 */
	private final void drawSplash(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			// The splash image is drawn once; later frames only redraw the bar over it.
			++stateTime;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			try {
				graphics.drawImage(Image.createImage("/splash.png"), 0, 6, 20);
				System.gc();
				playMelody(2, 1, 100);
			} catch (Exception ex) {
				ErrorLog.logError(ex, "load splash");
			}
		}

		graphics.setColor(-1);
		graphics.fillRect(38, 209, 100, 4);
		graphics.setColor(-16777216);
		graphics.fillRect(39, 210, splashStep * 20 - 2, 2);
		switch (splashStep++) {
		case 1:
			this.highlightItems = false;
			this.show3D = true;
			break;
		case 2:
			// Textures and scene statics are set up here, before the action tables and mesh of
			// steps 3 and 4 that the menu golfer uses.
			IndexedTexture.initTextures();
			CourseScene.initStatics();
			System.gc();
			GolfCanvas.menuGolfer = new GolfPlayer(true, "");
			menuGolfer.setLook(8);
			break;
		case 3:
			GolfCanvas.openLibrary("/actions", true);
			GolfCanvas.actionTables[0] = new ActionTable(GolfCanvas.readLibraryEntry(0, false));
			GolfCanvas.actionTables[1] = new ActionTable(GolfCanvas.readLibraryEntry(1, false));
			GolfCanvas.closeLibrary();
			break;
		case 4:
			// The mesh and action table 0 are attached once both exist; draw3DBackground renders
			// this golfer from the next mode on.
			GolfCanvas.golferFigure = CourseScene.loadPlayerMesh();
			GolfCanvas.menuGolfer.refreshTexture();
			GolfCanvas.menuGolfer.setFigure(GolfCanvas.golferFigure);
			GolfCanvas.menuGolfer.setActionTable(GolfCanvas.actionTables[0]);
			break;
		case 5:
			// modeChoice 0 makes the match setup open on its first choice (gameType 2).
			modeChoice = 0;
			GolfCanvas.stateTime = 0;
			mode = 6;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a full menu screen: backdrop, title, optional golfer, then one 16 px row per item with
	 * a dark bar behind the text, colours by state, and a scrolling hint when a locked item is
	 * listed.
	 */
	private final void drawMenuList(Graphics graphics) {
		final Font font = fontBoldSmall;
		int y = this.menuY;
		final int width = 176;
		if (this.fadeGradientA == null) {
			// Alpha for column c is (176 - c) · 3, capped at 0x88: column 175 gets 3, column 131
			// gets 135, and every column from 1 to 130 gets 0x88, while column 0 stays 0.
			// fadeGradientB uses a factor of 4 and a cap of 0xFF for the bottom line of each bar.
			try {
				fadeGradientA = new int[width];
				fadeGradientB = new int[width];

				for (int column = width - 1; column > 0; --column) {
					int alpha = (width - column) * 3;
					if (alpha > 0x88) {
						alpha = 0x88;
					}
					fadeGradientA[column] = alpha << 24;
				}

				for (int column = width - 1; column > 0; --column) {
					int alpha = (width - column) * 4;
					if (alpha > 0xFF) {
						alpha = 0xFF;
					}
					fadeGradientB[column] = alpha << 24;
				}
			} catch (Exception ex) {
				ErrorLog.logError(ex, "ball_menu");
			}
		}

		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(background, 0, 0, 20);
		graphics.setFont(fontBoldMedium);
		drawOutlinedText(graphics, 16777215, 0, menuTitle.toUpperCase(), 10, 5, 20);
		if (this.show3D) {
			this.draw3DBackground(graphics);
		}

		graphics.setFont(fontBoldSmall);
		for (int item = 0; item < this.menuItems.length; ++item) {
			int textX;
			if (indentItems) {
				if (this.itemIndented[item]) {
					textX = 45;
				} else {
					textX = 15;
				}
			} else {
				textX = 15;
			}

			// barX shifts the gradient left so its fade ends near the text. For text 60 px wide,
			// barX = -1 - (176 - 60 - 20) = -97, and the clip shows gradient columns 97–175 over
			// screen x 0–78: dark at the left and almost clear at x 78.
			int barX = -1;
			barX -= Math.max(0, 176 - font.stringWidth(this.menuItems[item].toUpperCase()) - 20);
			// Indented rows clip at x 35 and draw the gradient from x -10, so their bar starts at
			// 35.
			if (indentItems && this.itemIndented[item]) {
				graphics.setClip(35, 0, 176, 220);

				for (int line = 0; line < 13; ++line) {
					drawRow(graphics, this.fadeGradientA, -10, y + 1 + line, 176);
				}

				drawRow(graphics, this.fadeGradientB, -10, y + 1 + 13, 176);
				graphics.setClip(0, 0, 176, 220);
			} else {
				for (int line = 0; line < 13; ++line) {
					drawRow(graphics, this.fadeGradientA, barX, y + 1 + line, width);
				}

				drawRow(graphics, this.fadeGradientB, barX, y + 1 + 13, width);
			}

			boolean hidden = false;
			String text;
			// Modes 21, 30 and 34 keep the case of their texts.
			if (21 != mode && 30 != mode && 34 != mode) {
				text = this.menuItems[item].toUpperCase();
			} else {
				text = this.menuItems[item];
			}

			// locked items blink for a few frames after a refused selection
			if (this.highlightItems && 30 != mode && 21 != mode && this.itemEnabled[item] && this.itemHighlight[item] && frameCount < 12 && frameCount % 4 < 2) {
				hidden = true;
			}

			if (!hidden) {
				int color;
				// The selected row gets sheetA frame 41 at its left and its own colour. Item 8 of
				// mode 29 and every item of mode 34 get fixed colours after that.
				if (item == this.cursor) {
					color = 15173139;
					sheetA.draw(graphics, 41, 3, y + 3, 0, 0, 0);
				} else if (this.itemEnabled[item]) {
					color = 16777215;
				} else {
					color = 16438388;
				}

				if (this.highlightItems && this.itemHighlight[item] && this.itemEnabled[item]) {
					color = 12171705;
				}

				if (29 == mode && 8 == item) {
					color = 16438388;
				}

				if (34 == mode) {
					color = 16766071;
				}

				drawOutlinedText(graphics, color, 0, text, textX, y, 20);
			}

			y += 16;
		}

		++this.frameCount;
		if (mode != 30 && mode != 21) {
			boolean anyLocked = false;
			if (this.highlightItems) {
				for (int item = 0; item < this.menuItems.length; ++item) {
					if (this.itemHighlight[item] && this.itemEnabled[item]) {
						anyLocked = true;
						break;
					}
				}
			}

			// The hint names the profile one below the locked one: string 238 + slot - 1, so slot
			// 3 shows string 240. In mode 29 the slot is tierIndex only while item 9 is locked and
			// enabled; otherwise it is playerSlot.
			if (anyLocked) {
				int slot;
				if (mode == 29 && (!this.itemHighlight[9] || !this.itemEnabled[9])) {
					slot = playerSlot;
				} else {
					slot = tierIndex;
				}

				this.drawScrollText(graphics, new StringBuffer().append(getString(77)).append(getString(238 + slot - 1)).append(getString(78)).toString());
			} else {
				// With no locked item, the ticker restarts at 118 the next time one appears.
				this.scrollX = 118;
			}
		}

		if (returnMode != -1) {
			drawSoftKeys(graphics, null, getString(86));
		}

	}

	/**
	 * Renders menuGolfer at a fixed angle of 900, in the 4096-per-turn units of Util3D, through a
	 * view matrix built by hand.
	 */
	private final void draw3DBackground(Graphics graphics) {
		int cosine = Util3D.cos(900);
		int sine = Util3D.sin(900);
		// Rotates the offset (-50, -500) about Z by the same angle in 12-bit fixed point, where
		// 4096 stands for 1.0, to give the eye's x and y; its z is 170.
		int offX = -50 * cosine + 500 * sine >> 12;
		int offY = -50 * sine - 500 * cosine >> 12;
		// Translations are cleared, so the product tiltTrans · spinTrans below holds rotation
		// only.
		tiltTrans.m03 = 0;
		tiltTrans.m13 = 0;
		tiltTrans.m23 = 0;
		spinTrans.m03 = 0;
		spinTrans.m13 = 0;
		spinTrans.m23 = 0;
		tiltTrans.rotationX(1048);
		spinTrans.rotationZ(-900);
		tiltTrans.mul(spinTrans);
		// viewTrans takes that rotation R and the translation -R·eye, so the eye point maps to the
		// origin of view space.
		viewTrans.m00 = tiltTrans.m00;
		viewTrans.m01 = tiltTrans.m01;
		viewTrans.m02 = tiltTrans.m02;
		viewTrans.m03 = -(tiltTrans.m00 * offX + tiltTrans.m01 * offY + tiltTrans.m02 * 170 >> 12);
		viewTrans.m10 = tiltTrans.m10;
		viewTrans.m11 = tiltTrans.m11;
		viewTrans.m12 = tiltTrans.m12;
		viewTrans.m13 = -(tiltTrans.m10 * offX + tiltTrans.m11 * offY + tiltTrans.m12 * 170 >> 12);
		viewTrans.m20 = tiltTrans.m20;
		viewTrans.m21 = tiltTrans.m21;
		viewTrans.m22 = tiltTrans.m22;
		viewTrans.m23 = -(tiltTrans.m20 * offX + tiltTrans.m21 * offY + tiltTrans.m22 * 170 >> 12);

		graphics.setClip(0, 0, 176, 220);
		// Graphics3D must be bound before rendering and released after flush; the clip set just
		// before limits the draw.
		renderer.bind(graphics);
		camera.setCenter(176 / 2, 220 / 2);
		// setCameraAngle returns at once when the angle is unchanged, so calling it every frame
		// costs little.
		GolfCanvas.setCameraAngle(300);
		effects.setLight(CourseScene.light);
		effects.setTransparency(false);
		GolfCanvas.menuGolfer.render(viewTrans);
		renderer.flush();
		renderer.release(graphics);
		// Chooses the golfer's next action after each frame.
		GolfCanvas.menuGolfer.pickRandomAction();
	}

	/**
	 * Moves the cursor, draws the menu and handles back for the list screens. 0x1400000 holds the
	 * bits of codes -7 and -11.
	 */
	private final void handleMenuInput(Graphics graphics) {
		if (menuStyle != 10) {
			// down: joystick down or key 8
			if ((pressedKeys & 0x8002) != 0) {
				// With no enabled item the do-while would never end, so the search runs only when
				// one exists. It wraps at both ends, and from cursor -1 a down press lands on 0.
				boolean anyEnabled = false;
				for (int item = 0; item < menuItems.length; ++item) {
					if (itemEnabled[item]) {
						anyEnabled = true;
					}
				}
				if (anyEnabled) {
					do {
						++cursor;
						if (cursor >= menuItems.length) {
							cursor = 0;
						}
					} while (!itemEnabled[cursor]);
				}

				// up: joystick up or key 2
			} else if ((pressedKeys & 0x201) != 0) {
				boolean anyEnabled = false;
				for (int item = 0; item < menuItems.length; ++item) {
					if (itemEnabled[item]) {
						anyEnabled = true;
					}
				}
				if (anyEnabled) {
					do {
						--cursor;
						if (cursor < 0) {
							cursor = menuItems.length - 1;
						}
					} while (!itemEnabled[cursor]);
				}
			}
		}

		this.drawMenuList(graphics);
		// Modes 12 and 21 handle their own back keys.
		if ((pressedKeys & 0x1400000) != 0 && returnMode != -1 && mode != 12 && mode != 21) {
			cursor = savedCursor;
			stateTime = 0;
			mode = returnMode;
		}

	}

	/**
	 * Shows message string 288 over the current mode. Callers set mode 23 first, so declining
	 * returns to setupRound.
	 */
	private final void enterMessage() {
		returnMode = mode;
		stateTime = 0;
		mode = 35;
		hud.setMessage(288, 0, fontBoldSmall, 4);
	}

	/**
	 * Pressing -6 or -7 stores 2000 or 1000 in stateTime and clears the hud flags. Once the
	 * message is gone, the count, raised by one each frame, decides: above 2000 starts the demo,
	 * so only -6 does; anything else returns to returnMode.
	 */
	private final void drawMessage(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(background, 0, 0, 20);
		draw3DBackground(graphics);
		hud.paintMessage(graphics);
		drawSoftKeys(graphics, getString(83), getString(84));
		if ((pressedKeys & 0x600000) != 0) {
			stateTime = (pressedKeys & 0x200000) != 0 ? 2000 : 1000;
			hud.setFlags(0, 0);
		}

		if (!hud.isMessageShown()) {
			if (stateTime > 2000) {
				startDemo();
			} else {
				stateTime = 0;
				mode = returnMode;
			}
		}
	}

	/**
	 * Saves the round settings so updateState can restore them when the demo ends, then sets up
	 * demo type 5 for one computer player on course 0 through setupRound.
	 */
	private final void startDemo() {
		GolfCanvas.prevGameType = gameType;
		GolfCanvas.prevScoreMode = scoreMode;
		GolfCanvas.prevRoute = gameRoute;
		savedPlayerRefs[0] = players[0];
		savedPlayerRefs[1] = players[1];
		GolfCanvas.prevPlayerCount = playerCount;
		GolfCanvas.prevCourseIndex = courseIndex;
		GolfCanvas.prevHole = holeIndex;
		stateTime = 0;
		returnMode = 6;
		gameType = 5;
		scoreMode = 1;
		gameRoute = 3;
		mode = 23;
		final int[] stats = { 0, 0, 0, 0 };
		players[0] = demoPlayer;
		playerCount = 1;
		courseIndex = 0;
		// Uses the career player's name and look when one exists, else string 238 and look 4; all
		// power levels are zero.
		if (careerPlayer == null) {
			demoPlayer.setName(getString(238));
			demoPlayer.setLook(4);
		} else {
			demoPlayer.setName(careerPlayer.getName());
			demoPlayer.setLook(careerPlayer.getLook());
		}

		demoPlayer.loadPowerLevels(stats);
		demoPlayer.isCpu = true;
		demoPlayer.initClubData();
	}

	/**
	 * Main menu of seven items. Item 0 resumes a saved game; it is blank and skipped when there is
	 * none.
	 */
	private final void drawMainMenu(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			highlightItems = false;
			this.show3D = true;
			this.indentItems = false;
			returnMode = -1;
			menuStyle = 0;
			menuTitle = getString(3);
			menuItems = new String[7];
			itemEnabled = new boolean[7];

			for (int item = 0; item < 7; ++item) {
				menuItems[item] = getString(4 + item);
				itemEnabled[item] = true;
			}

			itemEnabled[0] = hasSave;
			if (!hasSave) {
				menuItems[0] = "";
				if (cursor == 0) {
					cursor = 1;
				}
			}
			menuY = 30;
		}
		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), null);
		// 0x1000000 is code -11, which quits: mode 1 ends the run loop.
		if ((pressedKeys & 0x1000000) != 0) {
			GolfCanvas.stateTime = 0;
			mode = 1;
			return;
		}
		if ((pressedKeys & 0x201010) != 0) {
			stopAllMelodies();
			playSound(8, 1, 100, 1);
			// Kept so a later back key returns to this item.
			savedCursor = (byte) cursor;
			switch (cursor) {
			case 0:
				this.restoreSaved(graphics);
				break;
			case 1:
				stateTime = 0;
				returnMode = 6;
				gameType = 1;
				scoreMode = 1;
				gameRoute = 2;
				mode = 23;
				if (careerPlayer == null) {
					players[0] = tempPlayerA;
					tempPlayerA.setName(getString(238));
					tempPlayerA.setLook(4);
					tempPlayerA.loadPowerLevels(profileData[0]);
					tempPlayerA.isCpu = true;
					tempPlayerA.initClubData();
				} else {
					players[0] = careerPlayer;
				}

				// Picks a random opponent among the tiers below the first locked one: with tiers 1
				// and 2 open and tier 3 locked, this is randomRange(0, 2). With none locked it
				// stays 0, and without a career player 0 becomes 1.
				tierIndex = 0;

				for (int tier = 1; tier < 5; ++tier) {
					if (tierLocked[tier]) {
						tierIndex = randomRange(0, tier - 1);
						break;
					}
				}

				if (careerPlayer == null && tierIndex == 0) {
					tierIndex = 1;
				}
				if (!skipDemoPrompt) {
					enterMessage();
				}
				break;
			case 2:
				stateTime = 0;
				returnMode = 6;
				mode = 29;
				// A locked tier left from an earlier visit falls back to 0.
				if (GolfCanvas.tierLocked[tierIndex]) {
					tierIndex = 0;
				}
				cursor = 1;
				break;
			case 3:
				stateTime = 0;
				// No career yet: go to the name screen, loading look 1's texture for the preview;
				// forwardMode 18 is the career menu.
				if (careerPlayer == null) {
					nameLabel = getString(21);
					nameLength = 0;
					nameText = "";
					blinkPhase = 0;
					nameSlot = 0;
					menuGolfer.setAction(25);
					releasePlayerTextures();
					golferFigure.setTexture(IndexedTexture.getTexture(1, nameSlot + 1, true));
					System.gc();
					mode = 26;
					forwardMode = 18;
					cursor = 0;
					break;
				}
				// Swaps the menu textures for the career player's before the career menu.
				releasePlayerTextures();
				careerPlayer.refreshTexture();
				System.gc();
				mode = 18;
				cursor = 0;
				break;
			case 4:
				gameType = 5;
				this.startDemo();
				break;
			case 5:
				stateTime = 0;
				returnMode = 6;
				mode = 10;
				cursor = 1;
				break;
			// Mode 1 quits the game.
			case 6:
				GolfCanvas.stateTime = 0;
				mode = 1;
				break;
			default:
				break;
			}
		}
	}

	// releases the player textures held in slot 1
	private final void releasePlayerTextures() {
		for (int texture = 1; texture <= 8; ++texture) {
			IndexedTexture.releaseTexture(1, texture);
		}
		System.gc();
	}

	/**
	 * Pause menu of five items over the 3D backdrop. When cheats are on, number keys also drive
	 * the cheat flags of the scene.
	 */
	private final void drawPauseMenu(Graphics graphics) {
		if (stateTime == 1) {
			this.show3D = true;
			this.highlightItems = false;
			returnMode = -1;
			menuStyle = 0;
			cursor = 0;
			menuTitle = getString(46);
			menuItems = new String[5];
			itemEnabled = new boolean[5];
			int item = 0;

			for (int id = 47; id <= 51; ++id) {
				menuItems[item] = getString(id);
				itemEnabled[item] = true;
				++item;
			}

			// The scoreboard item is disabled for single-hole rounds and gameType 3, which return
			// to hole select instead.
			if (GolfCanvas.gameType == 0 && GolfCanvas.gameRoute == 3 || GolfCanvas.gameType == 3) {
				itemEnabled[3] = false;
			}

			menuY = 30;
		}

		if (cheatsActive) {
			// While the complete-hole cheat waits for scores, keys '1' to '9' give 1 to 9 and '0'
			// gives 10; the first score goes to player one and the next to player two. pressedKeys
			// is cleared so the same press does not also move the menu.
			if (course.cheatCompleteHole && (course.cheatScoreOne == 0 || course.playerCount == 2 && course.cheatScoreTwo == 0)) {
				int score = 0;
				if ((pressedKeys & 0x20000) != 0) {
					score = 10;
				} else if ((pressedKeys & 0x10000) != 0) {
					score = 9;
				} else if ((pressedKeys & 0x8000) != 0) {
					score = 8;
				} else if ((pressedKeys & 0x4000) != 0) {
					score = 7;
				} else if ((pressedKeys & 0x2000) != 0) {
					score = 6;
				} else if ((pressedKeys & 0x1000) != 0) {
					score = 5;
				} else if ((pressedKeys & 0x800) != 0) {
					score = 4;
				} else if ((pressedKeys & 0x400) != 0) {
					score = 3;
				} else if ((pressedKeys & 0x200) != 0) {
					score = 2;
				} else if ((pressedKeys & 0x100) != 0) {
					score = 1;
				}

				if (score != 0) {
					if (course.cheatScoreOne == 0) {
						course.cheatScoreOne = score;
					} else {
						course.cheatScoreTwo = score;
					}

					pressedKeys = 0;
				}
			} else {
				// Key '7' toggles teleporting the current player and key '1' the other player;
				// turning either on turns off the other two cheats.
				if ((pressedKeys & 0x4000) != 0) {
					if (!course.cheatTeleportCurrent) {
						course.cheatTeleportCurrent = true;
						course.cheatTeleportOther = false;
						course.cheatCompleteHole = false;
					} else {
						course.cheatTeleportCurrent = false;
					}

					pressedKeys = 0;
				}

				if ((pressedKeys & 0x100) != 0) {
					if (!course.cheatTeleportOther) {
						course.cheatTeleportCurrent = false;
						course.cheatTeleportOther = true;
						course.cheatCompleteHole = false;
					} else {
						course.cheatTeleportOther = false;
					}

					pressedKeys = 0;
				}
			}

			// '#' toggles the complete hole cheat
			if ((pressedKeys & 0x80000) != 0) {
				if (!course.cheatCompleteHole) {
					course.cheatTeleportCurrent = false;
					course.cheatTeleportOther = false;
					course.cheatCompleteHole = true;
					course.cheatScoreOne = 0;
					course.cheatScoreTwo = 0;
				} else {
					course.cheatCompleteHole = false;
				}

				pressedKeys = 0;
			}
		}

		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), null);
		String line;
		if (cheatsActive) {
			drawOutlinedText(graphics, 16777215, 0, "Cheats enabled", 5, 145, 36);
			if (course.cheatCompleteHole) {
				drawOutlinedText(graphics, 16777215, 0, "Complete hole cheat", 5, 160, 36);
				if (course.cheatScoreOne == 0) {
					// stateTime % 3 blinks the prompt of the score still missing.
					if (stateTime % 3 == 0) {
						drawOutlinedText(graphics, 16777215, 0, "Player 1 score: ", 5, 175, 36);
					}
				} else {
					line = "Player 1 score: " + course.cheatScoreOne;
					drawOutlinedText(graphics, 16777215, 0, line, 5, 175, 36);
					if (playerCount == 2) {
						if (course.cheatScoreTwo == 0) {
							if (stateTime % 3 != 0) {
								drawOutlinedText(graphics, 16777215, 0, "Player 2 score: ", 5, 190, 36);
							}
						} else {
							line = "Player 2 score: " + course.cheatScoreTwo;
							drawOutlinedText(graphics, 16777215, 0, line, 5, 190, 36);
						}
					}
				}
			}

			if (course.cheatTeleportCurrent) {
				drawOutlinedText(graphics, 16777215, 0, "Teleport current", 5, 160, 36);
			}

			if (course.cheatTeleportOther) {
				drawOutlinedText(graphics, 16777215, 0, "Teleport other", 5, 160, 36);
			}
		}

		if ((pressedKeys & 0x1000000) != 0) {
			stateTime = 0;
			mode = 6;
			this.cursor = this.savedCursor;
			return;
		}
		if ((pressedKeys & 0x201010) != 0) {
			playSound(8, 1, 100, 1);
			switch (this.cursor) {
			// Resume returns to mode 3 without resetting stateTime.
			case 0:
				mode = 3;
				return;
			case 1:
				// Quitting to the main menu swaps back to the menu golfer's texture; the scene
				// stays in course until drawLoading disposes it at step 0.
				stateTime = 0;
				this.releasePlayerTextures();
				System.gc();
				menuGolfer.refreshTexture();
				mode = 6;
				return;
			case 2:
				GolfCanvas.stateTime = 0;
				// Options and scoreboard are opened with returnMode 14, so their back keys come
				// back here.
				returnMode = 14;
				mode = 10;
				cursor = 1;
				return;
			case 3:
				GolfCanvas.stateTime = 0;
				returnMode = 14;
				mode = 15;
				return;
			case 4:
				GolfCanvas.stateTime = 0;
				mode = 1;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Ten rows alternate a disabled label with its value. Left and right on row 7 cycle the
	 * language and reload the strings at once.
	 */
	private final void drawOptionsMenu(Graphics graphics) {
		if (stateTime == 1) {
			show3D = true;
			menuStyle = 0;
			menuTitle = getString(9);
			menuItems = new String[10];
			itemEnabled = new boolean[10];
			menuItems[0] = getString(52);
			itemEnabled[0] = false;
			menuItems[1] = "< " + (sfxOn ? getString(57) : getString(58)) + " >";
			itemEnabled[1] = true;
			menuItems[2] = getString(53);
			itemEnabled[2] = false;
			menuItems[3] = "< " + (musicOn ? getString(57) : getString(58)) + " >";
			itemEnabled[3] = true;
			menuItems[4] = getString(54);
			itemEnabled[4] = false;
			menuItems[5] = "< " + (vibrateOn ? getString(57) : getString(58)) + " >";
			itemEnabled[5] = true;
			menuItems[6] = getString(56);
			itemEnabled[6] = false;
			menuItems[7] = "< " + getString(60 + languageIndex) + " >";
			itemEnabled[7] = true;
			menuItems[8] = getString(55);
			itemEnabled[8] = true;
			menuItems[9] = getString(261);
			itemEnabled[9] = true;
			menuY = 30;
		}

		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), getString(86));
		// 0x2008 is code -4 with key '6', and 0x804 is code -3 with key '4': the right and left
		// keys. (languageIndex + 5) % 5 keeps the index in 0–4, so left from 0 gives 4.
		if ((pressedKeys & 0x2008) != 0 && cursor == 7) {
			languageIndex++;
			languageIndex %= 5;
			stateTime = 0;
			loadStrings();
		} else if ((pressedKeys & 0x804) != 0 && cursor == 7) {
			languageIndex--;
			languageIndex = (languageIndex + 5) % 5;
			stateTime = 0;
			loadStrings();
		} else if ((pressedKeys & 0x20381c) != 0) {
			switch (cursor) {
			case 1:
				sfxOn = !sfxOn;
				break;
			case 3:
				musicOn = !musicOn;
				break;
			case 5:
				vibrateOn = !vibrateOn;
				// A short vibration previews the option only when it is turned on.
				if (vibrateOn) {
					vibrate(200);
				}
				break;
			case 8:
				stateTime = 0;
				mode = 12;
				break;
			case 9:
				stateTime = 0;
				mode = 32;
				break;
			default:
				break;
			}
			playSound(8, 1, 100, 1);
			// stateTime 0 rebuilds the rows so the new values show.
			stateTime = 0;
		}
	}

	/**
	 * Career profile page showing money, the four stats with prices, and pending raises. The
	 * screen is drawn only when stateTime is 1, but the last line sets it back to 0, so it is
	 * redrawn every frame.
	 */
	private final void drawProfile(Graphics graphics) {
		try {
			if (GolfCanvas.stateTime == 1) {
				graphics.setFont(fontBoldSmall);
				graphics.setClip(0, 0, 176, 220);
				graphics.drawImage(background, 0, 0, 20);
				String title = "< " + getString(33).toUpperCase() + " >";
				int titleColor;
				if (cursor == 0) {
					titleColor = 15173139;
				} else {
					titleColor = 16777215;
				}

				graphics.setFont(fontBoldMedium);
				drawOutlinedText(graphics, titleColor, 0, title, 5, 5, 20);
				graphics.setFont(fontBoldLarge);
				drawOutlinedText(graphics, 16766071, 0, careerPlayer.getName(), 30, 25, 20);
				graphics.setFont(fontBoldSmall);
				int stat = 0;
				int y = 60;

				while (stat < 4) {
					int line;
					for (line = 0; line < 12; ++line) {
						drawRow(graphics, this.fadeGradientA, -30, y + line, 176);
					}

					drawOutlinedText(graphics, 16711680, 0, getString(35 + stat), 5, y - 2, 20);
					// A price shows while level plus pending bonus is below 4, and '+' shows when
					// that price fits in money minus spentCash.
					if (careerPlayer.powerLevels[stat] + statBonus[stat] < 4) {
						drawOutlinedText(graphics, 16766071, 0, costTable[careerPlayer.powerLevels[stat] + statBonus[stat]] + "$", 100, y - 2, 20);
						if (costTable[careerPlayer.powerLevels[stat] + statBonus[stat]] <= careerPlayer.money - spentCash) {
							drawOutlinedText(graphics, 16766071, 0, "+", 60, y - 2, 20);
						}
					}

					y += 17;

					for (line = 0; line < 12; ++line) {
						drawRow(graphics, this.fadeGradientA, -30, y + line, 176);
					}

					if (cursor == stat + 1) {
						sheetA.draw(graphics, 41, 3, y + 3, 0, 0, 0);
					}

					if (statBonus[stat] != 0) {
						drawOutlinedText(graphics, 16766071, 0, "-", 40, y - 2, 20);
					}

					drawOutlinedText(graphics, 16777215, 0, String.valueOf(careerPlayer.powerLevels[stat] + statBonus[stat]), 50, y - 2, 20);

					++stat;
					y += 20;
				}

				drawSoftKeys(graphics, null, getString(86));
				graphics.setFont(fontSmall);
				graphics.setColor(16777215);
				// For 10 frames after a refused raise, string 337 replaces the money line.
				if (cursor != 0 && frameCount < 10 && careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1] < 4 && costTable[careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1]] > careerPlayer.money - spentCash) {
					drawOutlinedText(graphics, 16766071, 0, getString(337), 30, 45, 20);
				} else {
					drawOutlinedText(graphics, 16777215, 0, String.valueOf(careerPlayer.money - spentCash) + "$", 30, 45, 20);
				}

				++frameCount;
				drawOutlinedText(graphics, 16777215, 0, "1/4", 88, 205, 17);
				// Code -11 leaves without applying. -7 or '5' adds the bonuses to the power
				// levels, rebuilds the club data and charges spentCash.
				if ((pressedKeys & 0x1000000) != 0) {
					GolfCanvas.stateTime = 0;
					mode = 18;
					cursor = 3;
				} else if ((pressedKeys & 0x401000) != 0) {
					GolfCanvas.stateTime = 0;
					mode = 18;

					for (int bonus = 0; bonus < 4; ++bonus) {
						careerPlayer.powerLevels[bonus] += statBonus[bonus];
					}
					careerPlayer.initClubData();

					careerPlayer.money -= spentCash;
					cursor = 3;
				} else if ((pressedKeys & 0x201) != 0) {
					if (cursor == 0) {
						cursor = 4;
					} else {
						--cursor;
					}

					GolfCanvas.stateTime = 0;
				} else if ((pressedKeys & 0x8002) != 0) {
					if (cursor == 4) {
						cursor = 0;
					} else {
						++cursor;
					}

					GolfCanvas.stateTime = 0;
				} else if ((pressedKeys & 0x2008) != 0) {
					if (cursor == 0) {
						mode = 30;
						subPage = 0;
						cursor = 0;
					} else if (careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1] < 4 && costTable[careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1]] <= careerPlayer.money - spentCash) {
						spentCash += costTable[careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1]];
						++statBonus[cursor - 1];
					} else {
						frameCount = 0;
					}

					GolfCanvas.stateTime = 0;
				} else if ((pressedKeys & 0x804) != 0) {
					if (cursor == 0) {
						mode = 34;
						GolfCanvas.stateTime = 0;
					} else if (statBonus[cursor - 1] > 0) {
						--statBonus[cursor - 1];
						spentCash -= costTable[careerPlayer.powerLevels[cursor - 1] + statBonus[cursor - 1]];
					}
				}

				GolfCanvas.stateTime = 0;
			}
		} catch (final Exception ex) {
			ErrorLog.logError(ex, "doProfile");
		}
	}

	/**
	 * Ticker in the band y 190–203. It moves left by the width of "a" each call and restarts at
	 * 176 once it is fully off the left edge.
	 */
	private final void drawScrollText(Graphics graphics, String text) {
		for (int line = 0; line < 14; ++line) {
			drawRow(graphics, this.fadeGradientA, -1, 190 + line, 176);
		}

		Font font = fontBoldSmall;
		graphics.setFont(font);
		drawOutlinedText(graphics, 16777215, 0, text, scrollX, 190, 20);
		if (scrollX < -font.stringWidth(text)) {
			scrollX = 176;
		} else {
			scrollX -= font.stringWidth("a");
		}
	}

	/**
	 * Season list in two pages of eight events: event = item + 8 · subPage, and the description
	 * string 172 + event of the selected event runs in the ticker.
	 */
	private final void drawSeason(Graphics graphics) {
		int count = 8;
		if (GolfCanvas.stateTime == 1) {
			this.highlightItems = true;
			this.show3D = false;
			this.indentItems = true;
			this.prevCursor = -1;
			returnMode = 18;
			menuStyle = 0;
			cursor = -1;
			menuTitle = "< " + getString(34) + " " + (subPage + 1) + " >";
			menuItems = new String[count];
			itemEnabled = new boolean[count];
			itemIndented = new boolean[count];
			itemHighlight = new boolean[16];

			for (int item = 0; item < count; ++item) {
				int event = item + subPage * 7 + subPage;
				menuItems[item] = getString(156 + event);
				itemEnabled[item] = true;
				// Events not unlocked are marked, so drawMenuList gives them the locked colour.
				itemHighlight[item] = !careerPlayer.eventUnlocked[event];
				// (8 - 1) / 2 = 3, so items 4–7 form the indented second column.
				if (item > (count - 1) / 2) {
					itemIndented[item] = true;
				} else {
					itemIndented[item] = false;
				}
			}

			menuY = 30;
		}

		handleMenuInput(graphics);
		graphics.setFont(fontSmall);
		graphics.setColor(16777215);
		drawOutlinedText(graphics, 16777215, 0, this.subPage == 0 ? "2/4" : "3/4", 88, 205, 17);
		if (cursor >= 0) {
			if (this.prevCursor != cursor) {
				this.scrollX = 118;
				this.prevCursor = cursor;
			}

			this.drawScrollText(graphics, getString(172 + cursor + subPage * 7 + subPage));
		}

		// Left from page 0 goes to the profile page and right from page 1 goes to the statistics
		// page, matching the 2/4 and 3/4 labels.
		if ((pressedKeys & 0x804) != 0) {
			if (this.subPage == 0) {
				mode = 11;
				returnMode = 18;
				cursor = 0;
				this.indentItems = false;
			} else {
				--this.subPage;
			}

			GolfCanvas.stateTime = 0;
			this.indentItems = false;
		}

		if ((pressedKeys & 0x2008) != 0) {
			if (this.subPage == 1) {
				mode = 34;
				returnMode = 18;
				this.indentItems = false;
				GolfCanvas.stateTime = 0;
			} else {
				++this.subPage;
			}

			GolfCanvas.stateTime = 0;
		}

	}

	/**
	 * Statistics page; menuStyle 10 and cursor -1 make it a fixed list. Right goes to the profile
	 * page, left to season page 2 (subPage 1).
	 */
	private final void drawStatistics(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			this.highlightItems = false;
			this.show3D = false;
			this.indentItems = true;
			returnMode = 18;
			menuStyle = 10;
			cursor = -1;
			menuTitle = "< " + getString(338) + " >";
			menuItems = new String[11];
			itemEnabled = new boolean[11];
			itemIndented = new boolean[11];
			menuItems[0] = new StringBuffer().append(getString(218)).append(String.valueOf(careerPlayer.stats[5])).toString();
			itemEnabled[0] = true;
			itemIndented[0] = false;
			menuItems[1] = new StringBuffer().append(getString(219)).append(String.valueOf(careerPlayer.stats[6])).toString();
			itemEnabled[1] = true;
			itemIndented[1] = false;
			menuItems[2] = new StringBuffer().append(getString(220)).append(String.valueOf(careerPlayer.stats[7])).toString();
			itemEnabled[2] = true;
			itemIndented[2] = false;
			menuItems[3] = new StringBuffer().append(getString(221)).append(String.valueOf(careerPlayer.stats[8])).toString();
			itemEnabled[3] = true;
			itemIndented[3] = false;
			menuItems[4] = "";
			itemEnabled[4] = true;
			itemIndented[4] = false;
			menuItems[5] = new StringBuffer().append(getString(330)).append(String.valueOf(careerPlayer.stats[1])).toString();
			itemEnabled[5] = true;
			itemIndented[5] = true;
			menuItems[6] = new StringBuffer().append(getString(331)).append(String.valueOf(careerPlayer.stats[2])).toString();
			itemEnabled[6] = true;
			itemIndented[6] = true;
			menuItems[7] = new StringBuffer().append(getString(332)).append(String.valueOf(careerPlayer.stats[3])).toString();
			itemEnabled[7] = true;
			itemIndented[7] = true;
			menuItems[8] = new StringBuffer().append(getString(333)).append(String.valueOf(careerPlayer.stats[4])).toString();
			itemEnabled[8] = true;
			itemIndented[8] = true;
			menuItems[9] = "";
			itemEnabled[9] = true;
			itemIndented[9] = false;
			menuItems[10] = new StringBuffer().append(getString(334)).append(String.valueOf(careerPlayer.stats[0])).toString();
			itemEnabled[10] = true;
			itemIndented[10] = false;
			menuY = 30;
		}

		handleMenuInput(graphics);
		graphics.setFont(fontSmall);
		drawOutlinedText(graphics, 16777215, 0, "4/4", 88, 205, 17);
		if ((pressedKeys & 0x280c) != 0) { // left or right
			mode = (pressedKeys & 0x2008) != 0 ? 11 : 30;
			returnMode = 18;
			cursor = 0;
			this.indentItems = false;
			this.subPage = 1;
			GolfCanvas.stateTime = 0;
		}

	}

	/**
	 * Help in two pages of four headings and texts: headings are strings 313 + 4·page + entry and
	 * texts are strings 322 + 4·page + entry. Page 0 adds string 321 after its third heading. It
	 * is drawn once per stateTime 1, since GameCanvas keeps its buffer.
	 */
	private final void drawHelp(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			graphics.setFont(fontBoldLarge);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			drawOutlinedText(graphics, 16766071, 0, getString(55), 88, 10, 17);
			int y = 30;

			for (int entry = 0; entry < 4; ++entry) {
				graphics.setFont(fontBoldSmall);
				drawOutlinedText(graphics, 16438388, 0, getString(313 + pageIndex * 4 + entry), 88, y, 17);
				if (pageIndex == 0 && entry == 2) {
					y += 15;
					drawOutlinedText(graphics, 16438388, 0, getString(321), 88, y, 17);
				}

				y += 15;
				graphics.setFont(fontSmall);
				drawOutlinedText(graphics, 16777215, 0, getString(322 + pageIndex * 4 + entry), 88, y, 17);
				y += pageIndex == 0 ? 25 : 30;
			}

			drawOutlinedText(graphics, 16777215, 0, "<" + String.valueOf(pageIndex + 1) + "/2>", 88, 205, 17);
			drawSoftKeys(graphics, null, getString(86));
		}

		// 0x280c is left or right, which flips the page; back returns to options with the help row
		// 8 selected.
		if ((pressedKeys & 0x280c) != 0) {
			pageIndex = (byte) (1 - pageIndex);
			GolfCanvas.stateTime = 0;
		} else if ((pressedKeys & 0x1400000) != 0) {
			GolfCanvas.stateTime = 0;
			mode = 10;
			cursor = 8;
		}

	}

	/**
	 * Shows the twelve system font combinations: style 0 plain, 1 bold, 2 italic and 3 bold
	 * italic, each at sizes 8, 0 and 16.
	 */
	private final void drawFontSample(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			returnMode = 6;
			this.menuStyle = 10;
			this.cursor = -1;
			menuTitle = "";
			this.menuItems = new String[12];
			this.itemEnabled = new boolean[12];
			menuItems[0] = "system_plain_small_12345";
			itemEnabled[0] = true;
			menuItems[1] = "system_plain_medium_12345";
			itemEnabled[1] = true;
			menuItems[2] = "system_plain_large_12345";
			itemEnabled[2] = true;
			menuItems[3] = "system_bold_small_12345";
			itemEnabled[3] = true;
			menuItems[4] = "system_bold_medium_12345";
			itemEnabled[4] = true;
			menuItems[5] = "system_bold_large_12345";
			itemEnabled[5] = true;
			menuItems[6] = "system_italic_small_12345";
			itemEnabled[6] = true;
			menuItems[7] = "system_italic_medium_12345";
			itemEnabled[7] = true;
			menuItems[8] = "system_italic_large_12345";
			itemEnabled[8] = true;
			menuItems[9] = "system_italic_bold_small_12345";
			itemEnabled[9] = true;
			menuItems[10] = "system_italic_bold_medium_12345";
			itemEnabled[10] = true;
			menuItems[11] = "system_italic_bold_large_12345";
			itemEnabled[11] = true;
			menuY = 20;
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 220);
			int tempY = menuY;
			graphics.setColor(16777215);
			graphics.drawString(menuTitle, 88, 5, 17);
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 0, 8));
			graphics.drawString(menuItems[0], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 0, 0));
			graphics.drawString(menuItems[1], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 0, 16));
			graphics.drawString(menuItems[2], 88, tempY, 17);
			tempY += 20;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 1, 8));
			graphics.drawString(menuItems[3], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 1, 0));
			graphics.drawString(menuItems[4], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 1, 16));
			graphics.drawString(menuItems[5], 88, tempY, 17);
			tempY += 20;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 2, 8));
			graphics.drawString(menuItems[6], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 2, 0));
			graphics.drawString(menuItems[7], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 2, 16));
			graphics.drawString(menuItems[8], 88, tempY, 17);
			tempY += 20;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 3, 8));
			graphics.drawString(menuItems[9], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 3, 0));
			graphics.drawString(menuItems[10], 88, tempY, 17);
			tempY += 15;
			graphics.setColor(0xffffff);
			graphics.setFont(Font.getFont(0, 3, 16));
			graphics.drawString(menuItems[11], 88, tempY, 17);
			tempY += 15;
			if (returnMode != -1) {
				drawSoftKeys(graphics, null, getString(86));
			}
		}
		handleMenuInput(graphics);
	}

	/**
	 * Tournament leaderboard of the player and five rivals. For each row it sums score to par,
	 * holes counted and strokes, then lists the rows by strokes.
	 */
	private final void drawScoreTable(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			GolfCanvas.skipFrame = true;
			graphics.setFont(fontBoldSmall);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			drawOutlinedText(graphics, 16766071, 0, getString(41 + tourDifficulty), 5, 5, 20);
			drawCell(graphics, "", 14, 50, 60, 14, -821686016, 17);
			drawCell(graphics, getString(150), 75, 50, 28, 14, -821686016, 17);
			drawCell(graphics, getString(65), 104, 50, 28, 14, -821686016, 17);
			drawCell(graphics, getString(76), 133, 50, 28, 14, -821686016, 17);
			final String[] names = new String[6];
			final int[][] rows = new int[6][3];
			for (int row = 0; row <= 5; ++row) {
				names[row] = "";
				int strokes = 0;
				rows[row][0] = 0;
				rows[row][1] = 1;
				rows[row][2] = 0;
				if (row == 0) {
					names[row] = players[0].getName();
					// The player counts the holes before holeIndex, plus the current one once
					// holeDone is set, so holes shown is holeIndex + 1 when done and holeIndex
					// otherwise.
					for (int hole = 0; hole < holeIndex; ++hole) {
						strokes += parArray[hole] + players[0].scoresToPar[hole];
						rows[row][0] += players[0].scoresToPar[hole];
					}
					if (players[0].holeDone) {
						strokes += parArray[holeIndex] + players[0].scoresToPar[holeIndex];
						rows[row][0] += players[0].scoresToPar[holeIndex];
					}
					rows[row][1] = holeIndex - (players[0].holeDone ? 0 : 1) + 1;
				} else {
					names[row] = getString(230 + row - 1);
					// A rival counts holes 0 to rivalLastHole, so -1 gives an empty row with 0
					// strokes.
					for (int hole = 0; hole <= rivalLastHole[row - 1]; ++hole) {
						strokes += scoreDeltas[row - 1][hole] + parArray[hole];
						rows[row][0] += scoreDeltas[row - 1][hole];
					}
					rows[row][1] = rivalLastHole[row - 1] + 1;
				}
				rows[row][2] += strokes;
			}
			// list the rows ordered by total strokes
			for (int row = 0; row <= 5; ++row) {
				int best = 0;
				// Selection by repeated minimum. The strict < keeps the lowest row on ties, so the
				// player ranks above an equal rival, and setting 10000 removes a drawn row from
				// later passes.
				for (int other = 1; other <= 5; ++other) {
					if (rows[other][2] < rows[best][2]) {
						best = other;
					}
				}
				// Row n is drawn at y 80 + (n - 1) · 15, so the first row sits at 65.
				drawCell(graphics, names[best], 14, 80 + (row - 1) * 15, 60, 14, -821686016, 17);
				drawCell(graphics, String.valueOf(rows[best][0]), 75, 80 + (row - 1) * 15, 28, 14, -1890689011, 20);
				drawCell(graphics, String.valueOf(rows[best][1]), 104, 80 + (row - 1) * 15, 28, 14, -1890689011, 20);
				drawCell(graphics, String.valueOf(rows[best][2]), 133, 80 + (row - 1) * 15, 28, 14, -1890689011, 20);
				rows[best][2] = 10000;
			}
			if (returnMode != -1) {
				drawSoftKeys(graphics, null, getString(86));
			} else {
				drawSoftKeys(graphics, getString(87), null);
			}
		}
		// At round end (returnMode -1), confirm goes on to nextHole; when opened from a menu, back
		// returns to it.
		if (returnMode == -1 && (pressedKeys & 0x201010) != 0) {
			playSound(8, 1, 100, 1);
			GolfCanvas.stateTime = 0;
			mode = 25;
		} else if ((pressedKeys & 0x1400000) != 0 && returnMode != -1) {
			GolfCanvas.stateTime = 0;
			mode = returnMode;
		}
	}

	/**
	 * Scoreboard: at stateTime 1 it chooses the half, at 2 it draws the grid and the result, and
	 * later frames refresh only the result cell.
	 */
	private final void drawScoreboard(Graphics graphics) {
		String line1 = null;
		String line2 = null;
		if (GolfCanvas.stateTime == 1) {
			this.halfIndex = GolfCanvas.holeIndex < 9 ? 0 : 1;
		} else if (GolfCanvas.stateTime == 2) {
			GolfCanvas.skipFrame = true;
			graphics.setFont(fontBoldSmall);
			graphics.setClip(0, 0, 176, 220);
			graphics.setColor(16766071);
			graphics.drawImage(background, 0, 0, 20);
			drawOutlinedText(graphics, 16766071, 0, getString(50), 5, 5, 20);
			int top = 0;
			drawCell(graphics, "", 1, top + 25, 20, 12, -821686016, 17);
			drawCell(graphics, "", 22, top + 25, 66, 12, -821686016, 17);
			drawCell(graphics, "", 89, top + 25, 53, 12, -821686016, 17);
			drawCell(graphics, getString(76), 143, top + 25, 32, 12, -821686016, 17);
			if (GolfCanvas.gameRoute == 0) {
				this.halfIndex = 0;
			} else if (GolfCanvas.gameRoute == 1) {
				this.halfIndex = 1;
			}
			// Route 0 covers holes 0–8 and route 1 holes 9–17; routes 2 and 3 use all 18.
			final int firstHole = GolfCanvas.gameRoute == 1 ? 9 : 0;
			final int lastHole = GolfCanvas.gameRoute == 0 ? 8 : 17;
			this.recordOffset = GolfCanvas.gameRoute == 2 ? 18 : 9;
			line1 = "";
			line2 = "";
			frameCount = -1;
			// Match scoring: lead is holes won by player one minus holes won by player two,
			// counting the current hole only when both players finished it.
			if (GolfCanvas.scoreMode != 1) {
				int lead = 0;
				final int count = lastHole - firstHole + 1;
				int played = 0;
				for (int hole = firstHole; hole <= holeIndex; ++hole) {
					if (hole != holeIndex || players[0].holeDone && players[1].holeDone) {
						if (players[0].scoresToPar[hole] < players[1].scoresToPar[hole]) {
							++lead;
						}
						if (players[0].scoresToPar[hole] > players[1].scoresToPar[hole]) {
							--lead;
						}
						++played;
					}
				}
				if (Math.abs(lead) > count - played) {
					if (lead < 0) {
						line1 = getString(67) + getString(342);
					} else if (lead > 0) {
						line1 = getString(66) + getString(342);
					}
					line2 = Math.abs(lead) + "&" + (count - played);
				} else if (lead != 0 && Math.abs(lead) + 1 > count - played - 1) {
					if (lead < 0) {
						line1 = getString(67) + " " + getString(69);
					} else if (lead > 0) {
						line1 = getString(66) + " " + getString(69);
					}
					line2 = count - played + "";
					frameCount = 1;
				} else if (GolfCanvas.gameType == 2) {
					if (lead < 0) {
						line1 = getString(67);
						line2 = -lead + " " + getString(71);
					} else if (lead > 0) {
						line1 = getString(66);
						line2 = lead + " " + getString(71);
					} else {
						line1 = getString(70);
					}
				} else if (lead < 0) {
					line1 = -lead + " " + getString(72);
				} else if (lead > 0) {
					line1 = lead + " " + getString(71);
				} else {
					line1 = getString(70);
				}
			}
			scoreLine1 = line1;
			scoreLine2 = line2;
			for (int player = 0; player < playerCount; ++player) {
				drawCell(graphics, getString(66 + player), 1, top + 38 + player * 13, 20, 12, -821686016, 17);
				drawCell(graphics, players[player].getName(), 22, top + 38 + player * 13, 66, 12, -1890689011, 17);
			}
			// Label of the nine shown, string 73 + halfIndex.
			drawOutlinedText(graphics, 16766071, 0, getString(73 + halfIndex), 2, 69, 20);
			int parTotal = 0;
			// Two blocks at y 70 and 133: the first shows holes 1–5 of the nine, the second holes
			// 6–9 plus a par total column.
			for (int half = 0; half < 2; ++half) {
				final int rowY = half == 0 ? 70 : 133;
				drawCell(graphics, getString(45), 1, rowY + 14, 30, 12, -821686016, 17);
				for (int column = 0; column < 5; ++column) {
					if (column == 4 && half == 1) {
						drawCell(graphics, getString(76), 148, rowY + 14, 27, 12, -821686016, 17);
						drawCell(graphics, String.valueOf(parTotal), 148, rowY + 27, 27, 12, -821686016, 24);
					} else {
						// Hole label halfIndex · 9 + column + 1 + half · 5, so in the back nine
						// the second block's column 0 reads 15.
						drawCell(graphics, String.valueOf(halfIndex * 9 + column + 1 + half * 5), 32 + column * 29, rowY + 14, column == 4 ? 27 : 28, 12, -821686016, 24);
						drawCell(graphics, String.valueOf(parArray[halfIndex * 9 + column + half * 5]), 32 + column * 29, rowY + 27, column == 4 ? 27 : 28, 12, -821686016, 24);
						parTotal += parArray[halfIndex * 9 + column + half * 5];
					}
				}
				drawCell(graphics, getString(150), 1, rowY + 27, 30, 12, -821686016, 17);
				drawCell(graphics, getString(66), 1, rowY + 40, 30, 12, -821686016, 17);
				if (playerCount == 2) {
					drawCell(graphics, getString(67), 1, rowY + 53, 30, 12, -821686016, 17);
				}
			}
			for (int player = 0; player < playerCount; ++player) {
				int frontNine = 0;
				int backNine = 0;
				for (int hole = 0; hole <= 17; ++hole) {
					String cell = "";
					// A cell is filled for holes of the route already played, or for the current
					// hole once this player finished it; in match play the current hole also waits
					// for the other player. "X" marks a hole won with fewer strokes and "-" marks
					// any other.
					if (hole >= firstHole && hole <= lastHole && player < playerCount && (hole < holeIndex || hole == holeIndex && players[player].holeDone)) {
						if (GolfCanvas.scoreMode == 1) {
							cell = players[player].scoresToPar[hole] + parArray[hole] + "";
						} else if (hole != holeIndex || players[(player + 1) % 2].holeDone) {
							if (players[player].scoresToPar[hole] >= players[(player + 1) % 2].scoresToPar[hole]) {
								cell = "-";
							} else {
								cell = "X";
							}
						}
						if (GolfCanvas.scoreMode == 1) {
							if (hole < 9) {
								frontNine += players[player].scoresToPar[hole] + parArray[hole];
							} else {
								backNine += players[player].scoresToPar[hole] + parArray[hole];
							}
						}
					}
					// Holes of the shown nine go to the top block when hole % 9 < 5 and to the
					// bottom block otherwise, where (hole - 5) % 9 gives columns 0–3.
					if (hole / 9 == halfIndex) {
						if (hole % 9 < 5) {
							drawCell(graphics, cell, 32 + hole % 9 * 29, 110 + player * 13, hole % 9 == 4 ? 27 : 28, 12, -1890689011, 17);
						} else {
							drawCell(graphics, cell, 32 + (hole - 5) % 9 * 29, 173 + player * 13, 28, 12, -1890689011, 17);
						}
					}
				}
				// Stroke play fills the total cell and the half total; match play blanks them.
				if (scoreMode == 1) {
					final String halfTotal = String.valueOf(halfIndex == 0 ? frontNine : backNine);
					drawCell(graphics, String.valueOf(frontNine + backNine), 143, 38 + player * 13, 32, 12, -1890689011, 24);
					drawCell(graphics, halfTotal, 148, 173 + player * 13, 27, 12, -1890689011, 24);
				} else {
					drawCell(graphics, "", 143, 38 + player * 13, 32, 12, -1890689011, 17);
					drawCell(graphics, "", 148, 173 + player * 13, 27, 12, -1890689011, 17);
				}
			}
			String pageHint;
			if (GolfCanvas.gameRoute != 0 && GolfCanvas.gameRoute != 1) {
				pageHint = getString(74 - halfIndex).toLowerCase();
			} else {
				pageHint = null;
			}
			if (returnMode != -1 && returnMode != 6) {
				drawSoftKeys(graphics, pageHint, getString(86));
			} else {
				drawSoftKeys(graphics, getString(87), pageHint);
			}
		}
		// a decided match blinks its result line
		if (GolfCanvas.stateTime > 1 && frameCount != 0) {
			if (GolfCanvas.scoreMode == 0) {
				if (frameCount > 0) {
					if (frameCount % 10 < 5) {
						line1 = "";
						line2 = "";
					} else {
						line1 = scoreLine1;
						line2 = scoreLine2;
					}
				}
			} else {
				line1 = "";
				line2 = "";
			}
			graphics.setClip(89, 38, 53, 25);
			graphics.drawImage(background, 0, 0, 20);
			drawCell(graphics, line1, 89, 38, 53, 12, -1890689011, 17);
			if (playerCount == 2) {
				drawCell(graphics, line2, 89, 50, 53, 13, -1890689011, 17);
			}
			frameCount++;
		}
		// When opened from the pause menu, -6 or -5 flips the half and back leaves; at round end
		// the roles swap, and -6 or -5 continues to nextHole. Flipping sets stateTime to 1, not 0,
		// so the next frame is 2 and redraws without recomputing halfIndex from holeIndex.
		if ((pressedKeys & 0x200010) != 0) {
			if (returnMode != -1 && returnMode != 6) {
				this.halfIndex = 1 - this.halfIndex;
				GolfCanvas.stateTime = 1;
			} else {
				GolfCanvas.stopAllMelodies();
				mode = 25;
				GolfCanvas.stateTime = 0;
			}
		} else if ((pressedKeys & 0x1400000) != 0) {
			if (returnMode != -1 && returnMode != 6) {
				stopAllMelodies();
				mode = returnMode;
				GolfCanvas.stateTime = 0;
			} else {
				this.halfIndex = 1 - this.halfIndex;
				GolfCanvas.stateTime = 1;
			}
		} else if ((pressedKeys & 0x100c) != 0) {
			this.halfIndex = 1 - this.halfIndex;
			GolfCanvas.stateTime = 1;
		}
	}

	/**
	 * MIDP fillRect ignores alpha, so the colour is written into fadeBuffer and drawn with drawRGB
	 * with processAlpha true, limited to the part inside the clip.
	 */
	static final void fillBlock(Graphics graphics, int x, int y, int width, int height, int argb) {
		int area = width * height;
		if (area > GolfCanvas.fadeMax) {
			GolfCanvas.fadeMax = area;
		}
		if (area > GolfCanvas.fadeBuffer.length) {
			return;
		}
		// The 176 × 19 title band, for example, needs 3344 entries, well inside 11264.
		for (int pixel = 0; pixel < area; ++pixel) {
			GolfCanvas.fadeBuffer[pixel] = argb;
		}
		// only what falls inside the clip, as MIDP draws it
		int left = Math.max(x, graphics.getClipX());
		int top = Math.max(y, graphics.getClipY());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int bottom = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (right > left && bottom > top) {
			// All pixels share one colour, so a scan length equal to the drawn width reads only
			// the start of the buffer.
			graphics.drawRGB(GolfCanvas.fadeBuffer, 0, right - left, left, top, right - left, bottom - top, true);
		}
	}

	// a row of pixels, clipped as MIDP clips drawRGB
	private static final void drawRow(Graphics graphics, int[] rgb, int x, int y, int width) {
		int left = Math.max(x, graphics.getClipX());
		int right = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		if (right > left && y >= graphics.getClipY() && y < graphics.getClipY() + graphics.getClipHeight()) {
			graphics.drawRGB(rgb, left - x, 0, left, y, right - left, 1, true);
		}
	}

	/**
	 * Fills the cell and centres s near its top (anchor 17, HCENTER | TOP) in fontSmall.
	 */
	private static final void drawCell(Graphics graphics, String s, int x, int y, int width, int height, int argb, int anchor) {
		fillBlock(graphics, x, y, width, height, argb);
		if (s.length() > 0) {
			graphics.setFont(fontSmall);
			graphics.setColor(16766071);
			graphics.drawString(s, x + width / 2, y - 1, 17);
		}
	}

	/**
	 * Hole select: title, hole number, tee and distance, best score, and a word-wrapped
	 * description that scrolls line by line.
	 */
	private final void drawHoleSelect(Graphics graphics) {
		int breakOffset = 0;
		// A new hole enters with stateTime 0, so the next frame (1) clears the scroll state and
		// the one after (2) draws. Scrolling and the tee change set stateTime to 1, so the draw
		// repeats without that reset.
		if (stateTime == 1) {
			this.lineStarts = new int[20];
			this.lineStarts[0] = 0;
			this.lineIndex = 0;
			scrollBuffer = new int[166];

			for (int index = 0; index < 166; ++index) {
				scrollBuffer[index] = -1895825408;
			}

		} else if (GolfCanvas.stateTime == 2) {
			graphics.setFont(fontBoldLarge);
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			drawOutlinedText(graphics, 16766071, 0, getString(90), 88, 10, 17);
			graphics.setFont(fontBoldSmall);
			drawOutlinedText(graphics, 16777215, 0, "< " + getString(45) + " " + (GolfCanvas.holeIndex + 1) + " >", 88, 30, 17);
			drawOutlinedText(graphics, 16777215, 0, GolfCanvas.getString(267 + GolfCanvas.courseIndex) + " " + String.valueOf(holeYards[GolfCanvas.courseIndex][GolfCanvas.holeIndex]) + "y", 88, 175, 17);
			// The best score for this hole is shown against par only when it is below 8.
			if (GolfCanvas.players[0].bestScores[GolfCanvas.holeIndex] < 8) {
				drawOutlinedText(graphics, 16777215, 0, GolfCanvas.getString(335) + (GolfCanvas.players[0].bestScores[GolfCanvas.holeIndex] - GolfCanvas.parArray[GolfCanvas.holeIndex]), 88, 160, 17);
			}

			drawSoftKeys(graphics, GolfCanvas.getString(88), GolfCanvas.getString(86));
			this.scrollX = 118;

			try {
				for (int row = 0; row < 91; ++row) {
					graphics.drawRGB(GolfCanvas.scrollBuffer, 0, 0, 5, 55 + row, 166, 1, true);
				}

				graphics.setFont(fontBoldSmall);
				// The first line begins at lineStarts[lineIndex]. The start of the second drawn
				// line is stored as lineStarts[lineIndex + 1], so one step down begins exactly
				// there.
				int nextOffset = this.lineStarts[this.lineIndex];
				int row = 0;
				this.canScrollUp = false;
				this.canScrollDown = false;
				boolean lastLine;
				String text = getString(270 + GolfCanvas.holeIndex);
				int lineStart = 0;

				// word-wrap the hole description into at most seven lines
				do {
					Font font = fontSmall;
					graphics.setFont(font);
					lastLine = false;
					lineStart += nextOffset;
					if (row == 1) {
						this.lineStarts[this.lineIndex + 1] = lineStart;
					}

					String rest = text.substring(lineStart);
					int startX = 10;
					boolean lineFull = false;
					nextOffset = 0;

					do {
						// spaceIndex is the end of the next word; a leading space is skipped
						// first.
						int spaceIndex = rest.charAt(nextOffset) == ' ' ? rest.indexOf(32, nextOffset + 1) : rest.indexOf(32, nextOffset);

						if (spaceIndex == -1) {
							if (font.stringWidth(rest) <= 156) {
								breakOffset = rest.length();
								lineFull = true;
								lastLine = true;
							} else {
								lineFull = true;
							}
						} else if (10 + font.stringWidth(rest.substring(0, spaceIndex - 1)) <= 156) {
							breakOffset = spaceIndex;
						} else {
							lineFull = true;
						}

						// A word is drawn while the line has room, or when all the remaining text
						// fits, which places the final word.
						if (!lineFull || font.stringWidth(rest) <= 156) {
							String word = rest.substring(nextOffset, breakOffset);
							drawOutlinedText(graphics, 16777215, 0, word, startX, 55 + row * 13, 20);
							startX += font.stringWidth(word) + font.stringWidth(" ");
						}
						if (!lastLine) {
							// The next word starts after the space that ended this one.
							nextOffset = rest.charAt(breakOffset) == ' ' ? breakOffset + 1 : breakOffset;
						}
					} while (!lineFull);

					if (!lastLine) {
						++row;
					}
				} while (row < 7 && !lastLine);

				// A red up arrow shows when the text is scrolled; a down arrow shows when this
				// pass reached row 4 or beyond.
				if (this.lineStarts[this.lineIndex] > 0) {
					graphics.setColor(16711680);
					this.canScrollUp = true;
					graphics.drawLine(87, 50, 89, 50);
					graphics.drawLine(86, 51, 90, 51);
					graphics.drawLine(85, 52, 91, 52);
					graphics.setColor(0);
					graphics.drawLine(84, 53, 92, 53);
					graphics.drawLine(84, 52, 88, 49);
					graphics.drawLine(92, 52, 88, 49);
				}

				if (row >= 4) {
					graphics.setColor(16711680);
					this.canScrollDown = true;
					graphics.drawLine(87, 151, 89, 151);
					graphics.drawLine(86, 150, 90, 150);
					graphics.drawLine(85, 149, 91, 149);
					graphics.setColor(0);
					graphics.drawLine(84, 148, 92, 148);
					graphics.drawLine(84, 149, 88, 152);
					graphics.drawLine(92, 149, 88, 152);
				}
			} catch (final Exception ex) {
				ErrorLog.logError(ex, "doSelectHole");
			}
		}

		// The ticker is redrawn each frame inside its own clip over the backdrop.
		if (GolfCanvas.stateTime >= 2) {
			graphics.setClip(0, 190, 176, 16);
			graphics.drawImage(background, 0, 0, 20);
			drawScrollText(graphics, getString(93));
		}

		if ((pressedKeys & 0x201) != 0 && canScrollUp) {
			GolfCanvas.stateTime = 1;
			--this.lineIndex;
		} else if ((pressedKeys & 0x8002) != 0 && canScrollDown) {
			++lineIndex;
			GolfCanvas.stateTime = 1;
		} else if ((pressedKeys & 0x804) != 0) {
			// Left and right step through holes 0–17 with wrap: (18 + 0 - 1) % 18 gives 17.
			GolfCanvas.holeIndex = (18 + (GolfCanvas.holeIndex - 1)) % 18;
			GolfCanvas.stateTime = 0;
		} else if ((pressedKeys & 0x2008) != 0) {
			GolfCanvas.holeIndex = (GolfCanvas.holeIndex + 1) % 18;
			GolfCanvas.stateTime = 0;
		} else if ((pressedKeys & 0x201010) != 0) {
			playSound(8, 1, 100, 1);
			mode = 23;
			GolfCanvas.stateTime = 0;
			if (!GolfCanvas.skipDemoPrompt) {
				this.enterMessage();
			}
		} else if ((pressedKeys & 0x1400000) != 0) {
			GolfCanvas.stateTime = 0;
			// gameType 3 came from the career menu; every other type came from the match setup.
			if (GolfCanvas.gameType == 3) {
				mode = 18;
			} else {
				mode = 29;
			}
		} else if ((pressedKeys & 0x40000) != 0) { // '*' changes the tee
			GolfCanvas.courseIndex = (GolfCanvas.courseIndex + 1) % 3;
			GolfCanvas.stateTime = 1;
		}

	}

	/**
	 * Career menu of four items. handleMenuInput may already have switched to the main menu on a
	 * back key; the menu golfer's texture is then restored before leaving.
	 */
	private final void drawCareerMenu(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			this.highlightItems = false;
			this.indentItems = false;
			this.show3D = true;
			returnMode = 6;
			this.menuStyle = 0;
			menuTitle = getString(28);
			this.menuItems = new String[4];
			this.itemEnabled = new boolean[4];
			this.menuItems[1] = getString(29);
			this.itemEnabled[1] = true;
			this.menuItems[0] = getString(30);
			this.itemEnabled[0] = true;
			this.menuItems[2] = getString(31);
			this.itemEnabled[2] = true;
			this.menuItems[3] = getString(32);
			this.itemEnabled[3] = true;
			menuY = 30;
		}

		this.handleMenuInput(graphics);

		if (mode == 6) {
			this.releasePlayerTextures();
			menuGolfer.refreshTexture();
			System.gc();
		}

		drawSoftKeys(graphics, getString(88), null);
		if ((pressedKeys & 0x201010) != 0) {
			playSound(8, 1, 100, 1);
			// Every choice plays with the career player as player one.
			players[0] = careerPlayer;
			switch (cursor) {
			// Item 0: single holes of gameType 3, chosen on hole select.
			case 0:
				gameType = 3;
				gameRoute = 3;
				GolfCanvas.stateTime = 0;
				mode = 16;
				return;
			// Item 1: quick match against a tier, starting with route 0.
			case 1:
				gameType = 1;
				GolfCanvas.stateTime = 0;
				cursor = 1;
				mode = 28;
				gameRoute = 0;
				if (GolfCanvas.tierLocked[tierIndex]) {
					tierIndex = 0;
				}
				return;
			// Item 2: tournament, after a difficulty is chosen.
			case 2:
				gameType = 4;
				GolfCanvas.stateTime = 0;
				mode = 21;
				return;
			// Item 3: profile page with no pending raises.
			case 3:
				GolfCanvas.stateTime = 0;
				returnMode = 18;
				cursor = 0;
				this.statBonus[0] = 0;
				this.statBonus[1] = 0;
				this.statBonus[2] = 0;
				this.statBonus[3] = 0;
				spentCash = 0;
				mode = 11;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tour difficulty. A locked choice shows the scroll hint naming the one below it (string 41 +
	 * cursor - 1) and cannot be confirmed.
	 */
	private final void drawTourDifficulty(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			this.show3D = false;
			this.highlightItems = true;
			returnMode = 18;
			this.menuStyle = 0;
			cursor = 0;
			menuTitle = getString(40);
			this.menuItems = new String[3];
			this.itemEnabled = new boolean[3];
			this.itemHighlight = new boolean[3];
			menuItems[0] = getString(41);
			itemEnabled[0] = true;
			itemHighlight[0] = tourLocked[0];
			menuItems[1] = getString(42);
			itemEnabled[1] = true;
			itemHighlight[1] = tourLocked[1];
			menuItems[2] = getString(43);
			itemEnabled[2] = true;
			itemHighlight[2] = tourLocked[2];
			this.scrollX = 118;
			menuY = 30;
		}

		this.handleMenuInput(graphics);
		if (itemHighlight[cursor]) {
			drawSoftKeys(graphics, null, getString(86));
		}

		drawSoftKeys(graphics, getString(88), getString(86));
		if (tourLocked[cursor]) {
			graphics.setFont(fontBoldSmall);
			drawScrollText(graphics, getString(79) + getString(41 + cursor - 1) + getString(80));
		}

		// handleMenuInput leaves back to this screen in mode 21; back returns to the career menu
		// with the tour item selected.
		if ((pressedKeys & 0x1400000) != 0) {
			GolfCanvas.stateTime = 0;
			mode = returnMode;
			this.highlightItems = false;
			cursor = 2;
		}

		if ((pressedKeys & 0x201010) != 0 && !itemHighlight[cursor]) {
			playSound(8, 1, 100, 1);
			// The tour of difficulty d plays course d.
			GolfCanvas.courseIndex = tourDifficulty = cursor;
			mode = 23;
			GolfCanvas.stateTime = 0;
			this.highlightItems = false;
			if (!GolfCanvas.skipDemoPrompt) {
				this.enterMessage();
			}
		}

	}

	/**
	 * Quick match setup reached from the career menu: route 0–2, scoring 0–1 and opponent tier
	 * 0–4, each cycled with left and right and wrapped at both ends.
	 */
	private final void drawQuickMatchSetup(Graphics graphics) {
		if (stateTime == 1) {
			show3D = true;
			highlightItems = true;
			menuStyle = 0;
			menuTitle = getString(11);
			menuItems = new String[6];
			itemEnabled = new boolean[6];
			itemHighlight = new boolean[6];
			menuItems[0] = getString(12);
			itemEnabled[0] = false;
			itemHighlight[0] = false;
			menuItems[1] = "< " + getString(98 + gameRoute) + " >";
			itemEnabled[1] = true;
			itemHighlight[1] = false;
			menuItems[2] = getString(13);
			itemEnabled[2] = false;
			itemHighlight[2] = false;
			menuItems[3] = "< " + getString(96 + scoreMode) + " >";
			if (gameRoute == 3) {
				itemEnabled[3] = false;
			} else {
				itemEnabled[3] = true;
			}
			itemHighlight[3] = false;
			menuItems[4] = getString(19);
			itemEnabled[4] = false;
			itemHighlight[4] = false;
			menuItems[5] = "< " + getString(238 + tierIndex) + " >";
			itemEnabled[5] = true;
			itemHighlight[5] = tierLocked[tierIndex];
			menuY = 30;
		}

		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), getString(86));
		if ((pressedKeys & 0x2008) != 0) {
			switch (cursor) {
			case 1:
				if (gameRoute < 2) {
					gameRoute++;
					break;
				}
				gameRoute = 0;
				break;
			case 3:
				if (scoreMode < 1) {
					scoreMode++;
					break;
				}
				scoreMode = 0;
				break;
			case 5:
				if (tierIndex < 4) {
					tierIndex++;
					break;
				}
				tierIndex = 0;
				break;
			default:
				break;
			}
			stateTime = 0;
		} else if ((pressedKeys & 0x804) != 0) {
			switch (cursor) {
			case 1:
				if (gameRoute > 0) {
					gameRoute--;
					break;
				}
				gameRoute = 2;
				break;
			case 3:
				if (scoreMode > 0) {
					scoreMode--;
					break;
				}
				scoreMode = 1;
				break;
			case 5:
				if (tierIndex > 0) {
					tierIndex--;
					break;
				}
				tierIndex = 4;
				break;
			default:
				break;
			}
			stateTime = 0;
		} else if ((pressedKeys & 0x10) == 0 && (pressedKeys & 0x201000) == 0) {
			if ((pressedKeys & 0x1400000) != 0) {
				stateTime = 0;
				mode = 18;
				highlightItems = false;
				cursor = 1;
			}
		} else if (!itemHighlight[5]) {
			mode = 23;
			stateTime = 0;
			courseIndex = courseForTier[tierIndex];
			if (!skipDemoPrompt) {
				enterMessage();
			}
		} else {
			frameCount = 0;
		}
	}

	/**
	 * Match setup from the main menu: route, scoring, course, player one's profile, match kind and
	 * opponent tier. Choice 2 (solo) adds route 3, fixes stroke scoring and disables the tier row.
	 */
	private final void drawMatchSetup(Graphics graphics) {
		if (stateTime == 1) {
			show3D = false;
			highlightItems = true;
			menuStyle = 0;
			menuTitle = getString(11);
			menuItems = new String[10];
			itemEnabled = new boolean[10];
			itemHighlight = new boolean[10];
			menuItems[0] = getString(12);
			itemEnabled[0] = false;
			itemHighlight[0] = false;
			menuItems[1] = "< " + getString(98 + gameRoute) + " >";
			itemEnabled[1] = true;
			itemHighlight[1] = false;
			menuItems[2] = getString(13);
			itemEnabled[2] = false;
			itemHighlight[2] = false;
			if (2 == modeChoice) {
				scoreMode = 1;
			}
			menuItems[3] = "< " + getString(96 + scoreMode) + " >";
			if (gameRoute != 3 && modeChoice != 2) {
				itemEnabled[3] = true;
			} else {
				itemEnabled[3] = false;
			}
			itemHighlight[3] = false;
			menuItems[4] = "Difficulty";
			itemEnabled[4] = false;
			itemHighlight[4] = false;
			menuItems[5] = "< " + getString(267 + courseIndex) + " >";
			itemEnabled[5] = true;
			itemHighlight[5] = false;
			menuItems[6] = getString(14) + " 1";
			itemEnabled[6] = false;
			itemHighlight[6] = false;
			menuItems[7] = "< ";
			if (5 == playerSlot) {
				menuItems[7] = menuItems[7] + careerPlayer.getName();
				itemHighlight[7] = false;
			} else {
				itemHighlight[7] = tierLocked[playerSlot];
				menuItems[7] = menuItems[7] + getString(238 + playerSlot);
			}
			menuItems[7] = menuItems[7] + " >";
			itemEnabled[7] = true;
			menuItems[8] = "< " + getString(16 + modeChoice) + " >";
			itemEnabled[8] = true;
			if (2 == modeChoice) {
				itemEnabled[3] = false;
			}
			itemHighlight[8] = false;
			itemHighlight[9] = tierLocked[tierIndex];
			menuItems[9] = "< " + getString(238 + tierIndex) + " >";
			if (2 == modeChoice) {
				itemEnabled[9] = false;
			} else {
				itemEnabled[9] = true;
			}
			menuY = 30;
		}

		handleMenuInput(graphics);
		drawSoftKeys(graphics, getString(88), getString(86));
		if ((pressedKeys & 0x2008) != 0) {
			switch (cursor) {
			case 1: {
				// Routes cycle 0–2, or 0–3 for the solo choice.
				int extraRoute;
				if (modeChoice == 2) {
					extraRoute = 0;
				} else {
					extraRoute = 1;
				}
				if (gameRoute < 3 - extraRoute) {
					gameRoute++;
					break;
				}
				gameRoute = 0;
				break;
			}
			case 3:
				if (scoreMode < 1) {
					scoreMode++;
					break;
				}
				scoreMode = 0;
				break;
			case 5:
				// (courseIndex + 2) % 3 in the left branch steps back by one with wrap.
				courseIndex = (courseIndex + 1) % 3;
				break;
			case 7: {
				// Profiles cycle 0–4, plus 5 for the career player when one exists.
				int extraSlot;
				if (careerPlayer == null) {
					extraSlot = 0;
				} else {
					extraSlot = 1;
				}
				if (playerSlot < 4 + extraSlot) {
					playerSlot++;
					break;
				}
				playerSlot = 0;
				break;
			}
			case 8:
				if (modeChoice < 2) {
					modeChoice++;
				} else {
					modeChoice = 0;
				}
				// Switching to solo selects route 3; leaving solo turns route 3 back into 2.
				if (modeChoice == 2) {
					gameRoute = 3;
					break;
				}
				if (gameRoute == 3) {
					gameRoute = 2;
				}
				break;
			case 9:
				if (tierIndex < 4) {
					tierIndex++;
					break;
				}
				tierIndex = 0;
				break;
			default:
				break;
			}
			stateTime = 0;
		} else if ((pressedKeys & 0x804) != 0) {
			switch (cursor) {
			case 1: {
				int extraRoute;
				if (modeChoice == 2) {
					extraRoute = 0;
				} else {
					extraRoute = 1;
				}
				if (gameRoute > 0) {
					gameRoute--;
					break;
				}
				gameRoute = 3 - extraRoute;
				break;
			}
			case 3:
				if (scoreMode > 0) {
					scoreMode--;
					break;
				}
				scoreMode = 1;
				break;
			case 5:
				courseIndex = (courseIndex + 2) % 3;
				break;
			case 7: {
				int extraSlot;
				if (careerPlayer == null) {
					extraSlot = 0;
				} else {
					extraSlot = 1;
				}
				if (playerSlot > 0) {
					playerSlot--;
					break;
				}
				playerSlot = 4 + extraSlot;
				break;
			}
			case 8:
				if (modeChoice > 0) {
					modeChoice--;
				} else {
					modeChoice = 2;
				}
				if (modeChoice == 2) {
					gameRoute = 3;
					break;
				}
				if (gameRoute == 3) {
					gameRoute = 2;
				}
				break;
			case 9:
				if (tierIndex > 0) {
					tierIndex--;
					break;
				}
				tierIndex = 4;
				break;
			default:
				break;
			}
			stateTime = 0;
		} else if ((pressedKeys & 0x201010) != 0) {
			// frameCount 0 starts the locked blink, which shows only if the start is refused
			// below.
			frameCount = 0;
			switch (modeChoice) {
			case 0:
				playerCount = 2;
				gameType = 2;
				break;
			case 1:
				playerCount = 2;
				gameType = 1;
				break;
			case 2:
				scoreMode = 1;
				gameType = 0;
				break;
			default:
				break;
			}
			// The match starts only when player one's profile tier is open (the career player
			// counts as tier 0) and, except in solo, the opponent tier is open too. A refused
			// start keeps mode 29.
			if (!tierLocked[5 != playerSlot ? playerSlot : 0] && (!tierLocked[tierIndex] || 2 == modeChoice)) {
				if (gameRoute == 3) {
					mode = 16;
				} else {
					mode = 23;
				}
				stateTime = 0;
				highlightItems = true;
				if (playerSlot != 5) {
					tempPlayerA.setName(getString(238 + playerSlot));
					tempPlayerA.setLook(4 + playerSlot);
					tempPlayerA.loadPowerLevels(profileData[playerSlot]);
					tempPlayerA.isCpu = true;
					tempPlayerA.initClubData();
					players[0] = tempPlayerA;
				} else {
					players[0] = careerPlayer;
				}
			}
			// mode stays 29 after a refusal, so the demo offer follows only an actual start.
			if (mode == 23 && !skipDemoPrompt) {
				enterMessage();
			}
		} else if ((pressedKeys & 0x1400000) != 0) {
			stateTime = 0;
			mode = 6;
			highlightItems = true;
		}
	}

	// generic two-choice confirmation screen
	private final void drawConfirmScreen(Graphics graphics) {
		if (GolfCanvas.stateTime == 1) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			graphics.setColor(0xffffff);
			graphics.drawString(this.titleA, 88, 35, 17);
			graphics.drawString(this.titleB, 88, 50, 17);
			graphics.drawString(this.titleC, 88, 75, 17);
			drawSoftKeys(graphics, getString(83), getString(84));
		}

		// Back keys go to backMode and confirm to forwardMode; both are set by whatever code
		// opened mode 17.
		if ((pressedKeys & 0x1400000) != 0) {
			GolfCanvas.stateTime = 0;
			mode = backMode;
		} else if ((pressedKeys & 0x201010) != 0) {
			GolfCanvas.stateTime = 0;
			System.gc();
			mode = forwardMode;
		}

	}

	// builds the per-hole results of the five rival players of a tournament
	private final void randomizeScores() {
		for (int rival = 0; rival < 5; ++rival) {
			int total = 0;
			for (int hole = 0; hole < 18; ++hole) {
				// Math.abs of the remainder gives 0–99.
				final int rand = Math.abs(random.nextInt() % 100);
				int delta;
				if (rand < randomBands[tourDifficulty][0]) {
					delta = -2;
				} else if (rand < randomBands[tourDifficulty][1]) {
					delta = -1;
				} else if (rand < randomBands[tourDifficulty][2]) {
					delta = 0;
				} else if (rand < randomBands[tourDifficulty][3]) {
					delta = 1;
				} else {
					delta = 2;
				}

				GolfCanvas.scoreDeltas[rival][hole] = delta;
				total += delta;
			}

			// -1 means the rival has not finished a hole yet; advanceRivals moves it forward.
			rivalLastHole[rival] = -1;
			// The total is then moved to a target drawn from strokeRanges by raising or lowering
			// random holes one step within -2 to 2. Targets lie within -11 to 11, and 18 holes can
			// sum to anything from -36 to 36, so a movable hole exists until the target is met.
			// Example: a total of -1 with target -3 lowers two holes.
			int target = randomRange(strokeRanges[rival][tourDifficulty][0], strokeRanges[rival][tourDifficulty][1]);
			if (total < target) {
				int missing = -total + target;
				while (missing > 0) {
					final int hole = Math.abs(random.nextInt() % 18);
					if (scoreDeltas[rival][hole] < 2) {
						scoreDeltas[rival][hole]++;
						missing--;
						total++;
					}
				}
			}
			if (total > target) {
				int surplus = total - target;
				while (surplus > 0) {
					final int hole = Math.abs(random.nextInt() % 18);
					if (scoreDeltas[rival][hole] > -2) {
						scoreDeltas[rival][hole]--;
						surplus--;
						total--;
					}
				}
			}
			for (int hole = 0; hole < 18; hole++) {
				System.out.print(scoreDeltas[rival][hole] + ", ");
			}
			System.out.print(" total = " + total);
			System.out.println();
		}
	}

	// stores the running game so that it can be continued later
	static final void saveGame(boolean atHoleStart) {
		hasSave = true;
		// Slot 0 records the start of a hole and is restored through drawLoading with resume; slot
		// 1 records a finished hole and is restored through nextHole.
		if (atHoleStart) {
			savedSlot = 0;
		} else {
			// Single-hole rounds, gameType 3 and the end of a tournament's last hole keep no save.
			if (gameType == 0 && gameRoute == 3 || gameType == 3 || gameType == 4 && holeIndex == 17) {
				hasSave = false;
				syncRecordStore(true);
				return;
			}
			savedSlot = 1;
		}
		savedGameType = gameType;
		savedScoreMode = scoreMode;
		savedRoute = gameRoute;
		savedPlayers = playerCount;
		savedHole = holeIndex;
		savedCourseIndex = courseIndex;
		savedWind = course.wind;
		savedPlayerSlot = playerSlot;
		savedSecondIsCpu = players[1].isCpu;
		savedTier = tierIndex;
		savedOneScored = players[0].holeDone;
		savedTwoScored = players[1].holeDone;
		// Ball positions are copied component by component into the vectors made by the
		// constructor.
		savedPositions[0].x = CourseScene.balls[0].getPosition().x;
		savedPositions[0].y = CourseScene.balls[0].getPosition().y;
		savedPositions[0].z = CourseScene.balls[0].getPosition().z;
		savedSwingCounts[0] = players[0].getSwingCount();
		// The array itself is stored, so later changes to the player's scores also show in
		// savedScores.
		savedScores[0] = players[0].scoresToPar;
		if (playerCount > 1) {
			savedPositions[1].x = CourseScene.balls[1].getPosition().x;
			savedPositions[1].y = CourseScene.balls[1].getPosition().y;
			savedPositions[1].z = CourseScene.balls[1].getPosition().z;
			savedSwingCounts[1] = players[1].getSwingCount();
			savedScores[1] = players[1].scoresToPar;
		}
		// Written at once, so the record matches memory.
		syncRecordStore(true);
	}

	/**
	 * Reads the record, then rebuilds the round: player one from the saved profile slot, player
	 * two from the saved tier, and each player's swing count, hole flag and scores.
	 */
	private final void restoreSaved(Graphics graphics) {
		syncRecordStore(false);
		GolfCanvas.gameType = GolfCanvas.savedGameType;
		GolfCanvas.scoreMode = GolfCanvas.savedScoreMode;
		GolfCanvas.gameRoute = GolfCanvas.savedRoute;
		GolfCanvas.playerCount = savedPlayers;
		GolfCanvas.holeIndex = savedHole;
		GolfCanvas.courseIndex = savedCourseIndex;
		if (savedPlayerSlot != 5) {
			GolfCanvas.tempPlayerA.setName(getString(238 + savedPlayerSlot));
			GolfCanvas.tempPlayerA.setLook(4 + savedPlayerSlot);
			GolfCanvas.tempPlayerA.loadPowerLevels(profileData[GolfCanvas.savedPlayerSlot]);
			GolfCanvas.tempPlayerA.isCpu = true;
			GolfCanvas.tempPlayerA.initClubData();
			GolfCanvas.players[0] = tempPlayerA;
		} else {
			GolfCanvas.players[0] = GolfCanvas.careerPlayer;
		}
		GolfCanvas.players[1].isCpu = savedSecondIsCpu;
		GolfCanvas.players[1].setName(getString(238 + savedTier));
		GolfCanvas.players[1].setLook(4 + savedTier);
		GolfCanvas.players[1].loadPowerLevels(profileData[GolfCanvas.savedTier]);
		GolfCanvas.players[1].initClubData();
		GolfCanvas.players[0].setSwingCount(savedSwingCounts[0]);
		GolfCanvas.players[1].setSwingCount(savedSwingCounts[1]);
		GolfCanvas.players[0].holeDone = savedOneScored;
		GolfCanvas.players[1].holeDone = savedTwoScored;
		GolfCanvas.players[0].scoresToPar = GolfCanvas.savedScores[0];
		GolfCanvas.players[1].scoresToPar = GolfCanvas.savedScores[1];
		GolfCanvas.stateTime = 0;
		loadStep = 0;
		// Slot 0 reloads the saved hole with resume set; slot 1 goes to nextHole, which advances
		// to the following hole.
		if (GolfCanvas.savedSlot == 0) {
			mode = 33;
		} else {
			GolfCanvas.stateTime = 0;
			mode = 25;
		}
	}

	/**
	 * Turns the chosen gameType into a round and starts loading its first hole from step 0.
	 */
	private final void setupRound(Graphics graphics) {
		// From here on the demo offer is skipped; syncRecordStore stores the flag.
		skipDemoPrompt = true;
		System.out.println("gameType = " + gameType + " gameRoute = " + gameRoute);
		switch (gameType) {
		case 0:
			playerCount = 1;
			// Route 3 keeps the hole chosen on hole select; route 1 starts at hole 9 and the other
			// routes at hole 0.
			if (gameRoute != 3) {
				holeIndex = gameRoute == 1 ? 9 : 0;
			}
			break;
		case 1:
			playerCount = 2;
			// gameType 1 makes player two human and gameType 2 makes player two a computer player;
			// both use the profile of tierIndex.
			players[1].isCpu = false;
			players[1].setName(getString(238 + tierIndex));
			players[1].setLook(4 + tierIndex);
			players[1].loadPowerLevels(profileData[tierIndex]);
			players[1].initClubData();
			holeIndex = gameRoute == 1 ? 9 : 0;
			break;
		case 2:
			playerCount = 2;
			players[1].isCpu = true;
			players[1].setName(getString(238 + tierIndex));
			players[1].setLook(4 + tierIndex);
			players[1].loadPowerLevels(profileData[tierIndex]);
			players[1].initClubData();
			holeIndex = gameRoute == 1 ? 9 : 0;
			break;
		// gameType 3 keeps the hole chosen on hole select and uses the career slot.
		case 3:
			playerCount = 1;
			playerSlot = 5;
			break;
		case 4:
			playerCount = 1;
			gameRoute = 2;
			playerSlot = 5;
			// A tournament is always 18 holes with fresh rival scores.
			randomizeScores();
			holeIndex = 0;
			break;
		case 5:
			courseIndex = 0;
			holeIndex = 0;
			extraCounter = 0;
			playerCount = 1;
			break;
		default:
			break;
		}
		stateTime = 0;
		loadStep = 0;
		mode = 5;
	}

	/**
	 * Called after a hole's scoreboard. It ends the round, returns to hole select, or advances
	 * holeIndex and loads the next hole.
	 */
	private final void nextHole(Graphics graphics) {
		switch (gameType) {
		case 0:
		case 1:
		case 2:
			if (course != null) {
				// A quit request from the scene ends the round and drops the save.
				if (course.quitRequested != 0) {
					stateTime = 0;
					course.dispose();
					course = null;
					System.gc();
					mode = 6;
					hasSave = false;
					return;
				}
			}
			// The last hole of route 0 is 8 and of routes 1 and 2 is 17; route 3 always returns to
			// hole select.
			switch (gameRoute) {
			case 0:
				if (holeIndex == 8) {
					stateTime = 0;
					course.dispose();
					course = null;
					System.gc();
					mode = 6;
					hasSave = false;
					return;
				}
				break;
			case 1:
			case 2:
				if (holeIndex == 17) {
					stateTime = 0;
					course.dispose();
					course = null;
					System.gc();
					mode = 6;
					hasSave = false;
					return;
				}
				break;
			case 3:
				course.dispose();
				course = null;
				System.gc();
				mode = 16;
				hasSave = false;
				return;
			default:
				break;
			}
			holeIndex++;
			break;
		// gameType 3 goes back to hole select without disposing the scene here; the next
		// drawLoading disposes it at step 0.
		case 3:
			mode = 16;
			return;
		case 4:
			if (holeIndex == 17) {
				stateTime = 0;
				course.dispose();
				course = null;
				System.gc();
				mode = 6;
				return;
			}
			holeIndex++;
			break;
		// Other types, such as the demo, reload the same holeIndex.
		default:
			break;
		}
		stateTime = 0;
		loadStep = 0;
		mode = 5;
	}

	/**
	 * Loads a hole across eleven frames while a bar fills by 10 px per step; steps without a case
	 * only advance the bar.
	 */
	private final int drawLoading(Graphics graphics, boolean resume) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setFont(fontBoldSmall);
		graphics.setColor(16777215);
		graphics.drawString("Loading...", 88, 110, 33);
		graphics.setColor(0);
		graphics.setColor(16777215);
		graphics.fillRect(37, 200, 102, 4);
		graphics.setColor(0);
		graphics.fillRect(38, 201, loadStep * 10, 2);
		switch (loadStep++) {
		case 0:
			// Step 0 frees the sounds, player textures and old scene before step 1 allocates the
			// new scene.
			stopAllMelodies();
			releasePlayerTextures();
			if (course != null) {
				course.dispose();
			}
			course = null;
			System.gc();
			break;
		case 1:
			course = new CourseScene(playerCount);
			break;
		case 4: {
			// The level data is entry holeIndex of /levels; the library is closed once the entry
			// is read.
			openLibrary("/levels", true);
			byte[] level = readLibraryEntry(holeIndex, false);
			closeLibrary();
			course.loadLevel(level);
			System.gc();
			break;
		}
		case 6:
			course.prepare();
			break;
		case 7:
			// resume is true only through mode 33, the restore of a hole-start save.
			course.initialize(graphics, resume);
			break;
		case 10:
			// Step 10 starts play, with the bar drawn at its full 100 px.
			mode = 3;
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Advances the scene, reads its result before painting, and returns the result to updateState,
	 * which handles 10 and 11 and otherwise keeps playing.
	 */
	private final int updateCourse(Graphics graphics) {
		course.update();
		int result = course.checkResult();
		course.paint(graphics);
		return result;
	}

	/**
	 * Starts a vibration rhythm measured in stateTime frames. Pulses alternate a 5-frame gap with
	 * an interval gap, and each gap ends in a 100 ms vibration; with interval 20 the gaps are 5,
	 * 15, 5, 10, 5, 5 and so on.
	 */
	static final void startPulse(byte interval) {
		pulseActive = true;
		pulseInterval = interval;
		pulseUp = true;
		pulseStart = stateTime;
		updatePulse();
	}

	static final void updatePulse() {
		if (pulseActive && stateTime >= pulseStart + (pulseUp ? 5 : pulseInterval)) {
			vibrate(100);
			pulseUp = !pulseUp;
			// The interval shrinks by 5 whenever it is above 5, at the start of each interval gap.
			if (!pulseUp && pulseInterval > 5) {
				pulseInterval -= 5;
			}
			pulseStart = stateTime;
		}
	}

	static final void stopPulse() {
		pulseActive = false;
	}

	/**
	 * Runs one frame of the current mode, raising stateTime first.
	 */
	private final void updateState(Graphics graphics) {
		stateTime++;
		graphics.setColor(16777215);
		switch (mode) {
		case 2:
			drawLoadStep(graphics);
			break;
		case 3:
			// During play, a back key opens the pause menu.
			if ((pressedKeys & 0x1400000) != 0) {
				stateTime = 0;
				mode = 14;
				break;
			}
			switch (updateCourse(graphics)) {
			// Result 10 ends the round and returns to the main menu; input is ignored for 5 frames
			// so a held key does not act there.
			case 10:
				course.dispose();
				course = null;
				System.gc();
				stateTime = 0;
				mode = 6;
				resetInput(5);
				return;
			case 11:
				// Result 11 in a demo restores the settings saved by startDemo and continues into
				// setupRound. Main menu item 4 sets gameType 5 before startDemo, so prevGameType 5
				// marks a demo started from that menu, which returns there instead.
				if (gameType == 5) {
					course.dispose();
					course = null;
					System.gc();
					if (prevGameType == 5) {
						mode = 6;
					} else {
						returnMode = 6;
						gameType = prevGameType;
						scoreMode = prevScoreMode;
						gameRoute = prevRoute;
						players[0] = savedPlayerRefs[0];
						players[1] = savedPlayerRefs[1];
						courseIndex = prevCourseIndex;
						playerCount = prevPlayerCount;
						holeIndex = prevHole;
						mode = 23;
					}
					stateTime = 0;
					resetInput(5);
					return;
				}
				// Outside a demo, result 11 shows the hole results in mode 4.
				stateTime = 0;
				mode = 4;
				return;
			default:
				return;
			}
		case 4:
			course.paint(graphics);
			course.updateResults();
			course.updateEffects();
			// Results stay until a key is pressed or the scene's resultTimer reaches 0.
			if (pressedKeys == 0 && course.resultTimer != 0) {
				break;
			}
			pressedKeys = 0;
			stateTime = 0;
			// Single-hole rounds and gameType 3 go back to hole select. Other rounds show the
			// scoreboard with returnMode -1, whose confirm continues to nextHole.
			if (gameType == 0 && gameRoute == 3 || gameType == 3) {
				mode = 16;
				cursor = 1;
				break;
			}
			returnMode = -1;
			mode = 15;
			stopAllSounds();
			playMelody(0, 1, 100);
			break;
		case 5:
			drawLoading(graphics, false);
			break;
		case 6:
			drawMainMenu(graphics);
			break;
		case 8:
			drawSoundPrompt(graphics);
			break;
		case 9:
			drawSplash(graphics);
			break;
		case 10:
			drawOptionsMenu(graphics);
			break;
		case 11:
			drawProfile(graphics);
			break;
		case 12:
			drawHelp(graphics);
			break;
		case 13:
			drawFontSample(graphics);
			break;
		case 14:
			drawPauseMenu(graphics);
			break;
		case 15:
			// Tournaments use the leaderboard instead of the hole grid.
			if (gameType == 4) {
				drawScoreTable(graphics);
				break;
			}
			drawScoreboard(graphics);
			break;
		case 16:
			drawHoleSelect(graphics);
			break;
		case 17:
			drawConfirmScreen(graphics);
			break;
		case 18:
			drawCareerMenu(graphics);
			break;
		case 21:
			drawTourDifficulty(graphics);
			break;
		case 23:
			setupRound(graphics);
			break;
		case 25:
			nextHole(graphics);
			break;
		case 26:
			drawNameEntry(graphics);
			break;
		case 27:
			drawNameConfirm(graphics);
			break;
		case 28:
			drawQuickMatchSetup(graphics);
			break;
		case 29:
			drawMatchSetup(graphics);
			break;
		case 30:
			drawSeason(graphics);
			break;
		case 31:
			drawLanguageMenu(graphics);
			break;
		case 32:
			drawResetConfirm(graphics);
			break;
		case 33:
			drawLoading(graphics, true);
			break;
		case 34:
			drawStatistics(graphics);
			break;
		case 35:
			drawMessage(graphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the canvas; after a pause, the hidden span is added to pausedTotal.
	 */
	final void show() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		if (paused) {
			frameStart = System.currentTimeMillis();
			pausedTotal += frameStart - pauseStart;
		}
		paused = false;
	}

	final void hide() {
		Display.getDisplay(cMIDlet.instance).setCurrent(null);
		hideNotify();
	}

	final void pause() {
	}

	/**
	 * Hiding during play switches to the pause menu, so play does not resume on its own.
	 */
	protected final void hideNotify() {
		try {
			paused = true;
			if (mode == 3) {
				stateTime = 0;
				mode = 14;
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "hideNotify");
		}
	}

	/**
	 * Clears keys held while hidden and draws one pause-menu frame at once.
	 */
	protected final void showNotify() {
		try {
			paused = false;
			resetInput(0);
			if (mode == 14) {
				updateState(getGraphics());
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "showNotify");
		}
	}

	/**
	 * Game loop that runs until mode 1. Each pass measures the frame rate, turns the keys gathered
	 * since the last pass into masks, runs one updateState, shows the buffer, then waits until 66
	 * ms have passed since the pass began.
	 */
	public final void run() {
		System.out.println("cGame.run...");
		appVersion = cMIDlet.instance.getAppProperty(versionKey);
		while (mode != 1) {
			// frameRate = 10000 / elapsed ms, which is frames per second times ten: 66 ms gives
			// 151.
			frameRate = System.currentTimeMillis() - lastTick;
			lastTick = System.currentTimeMillis();
			if (frameRate > 0L) {
				frameRate = 10000L / frameRate;
			}
			if (!paused) {
				frameStart = System.currentTimeMillis();
				frameDelta = frameStart - pausedTotal;
				if (inputDelay > 0) {
					inputDelay--;
				}
				int keys = pendingKeys;
				// pressedKeys has the bits newly set since the last frame and releasedKeys the
				// bits that cleared: held 0x10 with pending 0x12 gives pressed 0x02 and released
				// 0.
				pressedKeys = ~heldKeys & keys;
				releasedKeys = heldKeys & ~keys;
				heldKeys = keys;
				try {
					updateState(getGraphics());
				} catch (Exception ex) {
					ErrorLog.logError(ex, "update3D");
				}
				ErrorLog.drawError(getGraphics());
				flushGraphics();
				// A key released before any frame saw it held stayed in pendingKeys for this one
				// frame; pendingKeys is now cleared as a whole, so the next frame reports the
				// release.
				if (pendingReleases != 0) {
					pendingKeys = 0;
				}
				pendingReleases = 0;
			}
			try {
				// Busy wait with sleep(0) until 66 ms after lastTick, which caps the loop at about
				// 15 passes per second.
				while (System.currentTimeMillis() - lastTick < 66L) {
					Thread.sleep(0L);
				}
			} catch (Exception ex) {
			}
		}
		// Quitting writes the record before the MIDlet is destroyed.
		if (mode == 1) {
			syncRecordStore(true);
			cMIDlet.instance.destroyApp(true);
		}
		System.out.println("...cGame.run");
	}

	/**
	 * Drops all key state and ignores new presses for delay frames.
	 */
	static final void resetInput(int delay) {
		inputDelay = delay;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		pendingKeys = 0;
		pendingReleases = 0;
	}

	/**
	 * The raw code is kept for the name entry, and the mapped bit waits in pendingKeys for the
	 * next frame. On the main and pause menus, each press also feeds the cheat check.
	 */
	protected final void keyPressed(int keyCode) {
		if (inputDelay > 0) {
			return;
		}
		lastKey = keyCode;
		pendingKeys |= mapKey(keyCode);
		if (mode == 6 || mode == 14) {
			recordCheatKey(mapKey(keyCode));
			checkCheatCodeA();
			checkCheatCodeB();
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (inputDelay > 0) {
			return;
		}
		pendingKeys |= mapKey(keyCode);
	}

	/**
	 * A key already seen held is released now. A key pressed and released between frames stays
	 * pending for one frame, so a quick tap still counts as a press.
	 */
	protected final void keyReleased(int keyCode) {
		int mask = mapKey(keyCode);
		if ((heldKeys & mask) != 0) {
			pendingKeys &= ~mask;
		} else {
			pendingReleases |= mask;
		}
	}

	// maps a key code to its bit in the key masks
	private int mapKey(int keyCode) {
		// Codes -1 to -4 give bits 1, 2, 4 and 8, used as up, down, left and right. -5 gives 0x10,
		// -6 0x200000, -7 0x400000, -8 0x800000 and -11 0x1000000. Keys '1' to '9' give 0x100 to
		// 0x10000 in order, '0' gives 0x20000, '*' 0x40000 and '#' 0x80000; any other code gives 0
		// and is ignored.
		switch (keyCode) {
		case -11:
			return 16777216;
		case -8:
			return 8388608;
		case -7:
			return 4194304;
		case -6:
			return 2097152;
		case -5:
			return 16;
		case -4:
			return 8;
		case -3:
			return 4;
		case -2:
			return 2;
		case -1:
			return 1;
		case 35:
			return 524288;
		case 42:
			return 262144;
		case 48:
			return 131072;
		case 49:
			return 256;
		case 50:
			return 512;
		case 51:
			return 1024;
		case 52:
			return 2048;
		case 53:
			return 4096;
		case 54:
			return 8192;
		case 55:
			return 16384;
		case 56:
			return 32768;
		case 57:
			return 65536;
		default:
			return 0;
		}
	}

	/**
	 * Inclusive at both ends: randomRange(0, 3) gives 0, 1, 2 or 3.
	 */
	static final int randomRange(int min, int max) {
		return min + Math.abs(sharedRandom.nextInt()) % (max - min + 1);
	}

	/**
	 * The left label sits at the bottom-left corner (anchor 36) and the right label at the
	 * bottom-right (anchor 40), both at y 219.
	 */
	static final void drawSoftKeys(Graphics graphics, String left, String right) {
		graphics.setFont(fontBoldSmall);
		if (left != null) {
			drawOutlinedText(graphics, 16766071, 0, left, 2, 219, 36);
		}
		if (right != null) {
			drawOutlinedText(graphics, 16766071, 0, right, 176, 219, 40);
		}
	}

	/**
	 * Greedy wrap in fontBoldSmall. Characters are added while the line stays narrower than width
	 * and no newline appears; a full line breaks at its last space if that lies after the line
	 * start, and the next line starts after the break character. Returns the line count; lines
	 * must have room for every line.
	 */
	static final int wrapText(String text, int width, String[] lines) {
		int length = text.length();
		int start = 0;
		int count = 0;
		int lineCount = 0;
		int lastSpace = 0;
		while (start < length) {
			char c = '\0';
			boolean atEnd = start + count >= length;
			if (!atEnd) {
				c = text.charAt(start + count);
			}
			int position = start + count;
			if (!atEnd && fontBoldSmall.stringWidth(text.substring(start, start + count)) < width && c != '\n') {
				count++;
			} else {
				int end = start + count;
				if (lastSpace > start && !atEnd && c != '\n') {
					end = lastSpace;
				}
				lines[lineCount++] = text.substring(start, end);
				start += end - start + 1;
				count = 0;
			}
			if (c == ' ') {
				lastSpace = position;
			}
		}
		return lineCount;
	}

	/**
	 * Reads or writes the store's single record, opening the store with creation allowed. Layout:
	 * five option bytes, five tier flags and three tour flags, then a career flag with its block
	 * and a save flag with its block.
	 */
	private static final void syncRecordStore(boolean save) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(recordStoreName, true);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (save) {
				int pos = 0;
				recordBuffer[pos++] = (byte) (sfxOn ? 1 : 0);
				recordBuffer[pos++] = (byte) (musicOn ? 1 : 0);
				recordBuffer[pos++] = (byte) (vibrateOn ? 1 : 0);
				recordBuffer[pos++] = (byte) (skipDemoPrompt ? 1 : 0);
				recordBuffer[pos++] = (byte) languageIndex;
				for (int tier = 0; tier < 5; tier++) {
					recordBuffer[pos++] = (byte) (tierLocked[tier] ? 1 : 0);
				}
				for (int flag = 0; flag < 3; flag++) {
					recordBuffer[pos++] = (byte) (tourLocked[flag] ? 1 : 0);
				}
				// Name bytes hold the low 8 bits of each char, padded with 0 up to 8; loading
				// drops the zeros.
				if (careerPlayer != null) {
					recordBuffer[pos++] = 1;
					char[] name = careerPlayer.getName().toCharArray();
					for (int letter = 0; letter < 8; letter++) {
						if (letter < name.length) {
							recordBuffer[pos++] = (byte) name[letter];
						} else {
							recordBuffer[pos++] = 0;
						}
					}
					for (int stat = 0; stat < 4; stat++) {
						recordBuffer[pos++] = (byte) careerPlayer.powerLevels[stat];
					}
					for (int event = 0; event < 16; event++) {
						recordBuffer[pos++] = (byte) (careerPlayer.eventUnlocked[event] ? 1 : 0);
					}
					// Money takes three little-endian bytes, so values up to 16777215 fit: 250000
					// is stored as 0x90, 0xD0, 0x03.
					recordBuffer[pos++] = (byte) careerPlayer.money;
					recordBuffer[pos++] = (byte) (careerPlayer.money >> 8);
					recordBuffer[pos++] = (byte) (careerPlayer.money >> 16);
					recordBuffer[pos++] = (byte) careerPlayer.getLook();
					// stat 5 is stored with two bytes
					for (int stat = 0; stat < 9; stat++) {
						recordBuffer[pos++] = (byte) careerPlayer.stats[stat];
						if (stat == 5) {
							recordBuffer[pos++] = (byte) (careerPlayer.stats[stat] >> 8);
						}
						if (stat == 5) {
							System.out.println("careerPlayer.stats[DEF.CAREER_LONGEST_DRIVE] = " + careerPlayer.stats[stat]);
						}
					}
					for (int hole = 0; hole < 18; hole++) {
						recordBuffer[pos++] = (byte) careerPlayer.bestScores[hole];
					}
					recordBuffer[pos++] = (byte) careerPlayer.currentEvent;
					recordBuffer[pos++] = (byte) careerPlayer.currentRound;
					recordBuffer[pos++] = (byte) (careerPlayer.introShown ? 1 : 0);
					recordBuffer[pos++] = (byte) (careerPlayer.rulesShown ? 1 : 0);
					recordBuffer[pos++] = (byte) (careerPlayer.bronzeTrophy ? 1 : 0);
					recordBuffer[pos++] = (byte) (careerPlayer.silverTrophy ? 1 : 0);
					recordBuffer[pos++] = (byte) (careerPlayer.goldTrophy ? 1 : 0);
					recordBuffer[pos++] = (byte) careerPlayer.wins;
					recordBuffer[pos++] = (byte) careerPlayer.losses;
					recordBuffer[pos++] = (byte) careerPlayer.eagles;
					recordBuffer[pos++] = (byte) careerPlayer.birdies;
					recordBuffer[pos++] = (byte) (careerPlayer.seasonDone ? 1 : 0);
					recordBuffer[pos++] = (byte) careerPlayer.rank;
					recordBuffer[pos++] = (byte) (careerPlayer.careerDone ? 1 : 0);
				} else {
					recordBuffer[pos++] = 0;
					pos += 76;
				}
				recordBuffer[pos++] = (byte) (hasSave ? 1 : 0);
				if (hasSave) {
					recordBuffer[pos++] = (byte) savedSlot;
					recordBuffer[pos++] = (byte) savedGameType;
					recordBuffer[pos++] = (byte) savedScoreMode;
					recordBuffer[pos++] = (byte) savedRoute;
					recordBuffer[pos++] = (byte) savedPlayers;
					recordBuffer[pos++] = (byte) savedHole;
					recordBuffer[pos++] = (byte) savedCourseIndex;
					recordBuffer[pos++] = (byte) savedWind;
					recordBuffer[pos++] = (byte) savedPlayerSlot;
					recordBuffer[pos++] = (byte) (savedSecondIsCpu ? 1 : 0);
					recordBuffer[pos++] = (byte) savedTier;
					for (int player = 0; player < 2; player++) {
						// Coordinates are stored as the low and high bytes of their 16-bit value;
						// loading casts back to short, so -300 (0xFED4) returns as -300.
						recordBuffer[pos++] = (byte) (savedPositions[player].x & 0xff);
						recordBuffer[pos++] = (byte) ((short) savedPositions[player].x >> 8);
						recordBuffer[pos++] = (byte) (savedPositions[player].y & 0xff);
						recordBuffer[pos++] = (byte) ((short) savedPositions[player].y >> 8);
						recordBuffer[pos++] = (byte) (savedPositions[player].z & 0xff);
						recordBuffer[pos++] = (byte) ((short) savedPositions[player].z >> 8);
						recordBuffer[pos++] = (byte) savedSwingCounts[player];
						for (int hole = 0; hole < 18; hole++) {
							recordBuffer[pos++] = (byte) savedScores[player][hole];
						}
					}
					// Rival data is stored only for tournaments; other saves skip its 96 bytes (1
					// + 90 + 5).
					if (savedGameType == 4) {
						recordBuffer[pos++] = (byte) tourDifficulty;
						for (int rival = 0; rival < 5; rival++) {
							for (int hole = 0; hole < 18; hole++) {
								recordBuffer[pos++] = (byte) scoreDeltas[rival][hole];
							}
						}
						for (int rival = 0; rival < 5; rival++) {
							recordBuffer[pos++] = (byte) rivalLastHole[rival];
						}
					} else {
						pos += 96;
					}
				}
				// Rewrites the existing record, or adds the first one.
				if (records.hasNextElement()) {
					store.setRecord(records.nextRecordId(), recordBuffer, 0, recordBuffer.length);
				} else {
					store.addRecord(recordBuffer, 0, recordBuffer.length);
				}
			} else {
				try {
					// With no record yet, MIDP's nextRecordId throws InvalidRecordIDException and
					// the current values stay.
					byte[] record = store.getRecord(records.nextRecordId());
					int pos = 0;
					// Bytes not masked with 0xff are read back as signed values, which suits
					// counts and the -2 to 2 deltas.
					sfxOn = record[pos++] != 0;
					musicOn = record[pos++] != 0;
					vibrateOn = record[pos++] != 0;
					skipDemoPrompt = record[pos++] != 0;
					languageIndex = record[pos++];
					for (int tier = 0; tier < 5; tier++) {
						tierLocked[tier] = record[pos++] != 0;
					}
					for (int flag = 0; flag < 3; flag++) {
						tourLocked[flag] = record[pos++] != 0;
					}
					// A career flag of 1 rebuilds careerPlayer from its block; club data is
					// derived right after the power levels are read.
					if (record[pos++] == 1) {
						String name = "";
						for (int letter = 0; letter < 8; letter++) {
							char c = (char) record[pos++];
							if (c != '\0') {
								name = name + c;
							}
						}
						careerPlayer = new GolfPlayer(true, name);
						for (int stat = 0; stat < 4; stat++) {
							careerPlayer.powerLevels[stat] = record[pos++];
						}
						careerPlayer.initClubData();
						for (int event = 0; event < 16; event++) {
							careerPlayer.eventUnlocked[event] = record[pos++] != 0;
						}
						careerPlayer.money = record[pos++] & 0xff;
						careerPlayer.money = careerPlayer.money | (record[pos++] & 0xff) << 8;
						careerPlayer.money = careerPlayer.money | (record[pos++] & 0xff) << 16;
						careerPlayer.setLook(record[pos++] & 0xff);
						for (int stat = 0; stat < 9; stat++) {
							careerPlayer.stats[stat] = record[pos++] & 0xff;
							if (stat == 5) {
								careerPlayer.stats[stat] = careerPlayer.stats[stat] | (record[pos++] & 0xff) << 8;
							}
							if (stat == 5) {
								System.out.println("careerPlayer.stats[DEF.CAREER_LONGEST_DRIVE] = " + careerPlayer.stats[stat]);
							}
						}
						for (int hole = 0; hole < 18; hole++) {
							careerPlayer.bestScores[hole] = record[pos++];
						}
						careerPlayer.currentEvent = record[pos++];
						careerPlayer.currentRound = record[pos++];
						careerPlayer.introShown = record[pos++] == 1;
						careerPlayer.rulesShown = record[pos++] == 1;
						careerPlayer.bronzeTrophy = record[pos++] == 1;
						careerPlayer.silverTrophy = record[pos++] == 1;
						careerPlayer.goldTrophy = record[pos++] == 1;
						careerPlayer.wins = record[pos++];
						careerPlayer.losses = record[pos++];
						careerPlayer.eagles = record[pos++];
						careerPlayer.birdies = record[pos++];
						careerPlayer.seasonDone = record[pos++] == 1;
						careerPlayer.rank = record[pos++];
						careerPlayer.careerDone = record[pos++] == 1;
					} else {
						pos += 76;
					}
					hasSave = record[pos++] == 1;
					if (hasSave) {
						savedSlot = record[pos++];
						savedGameType = record[pos++];
						savedScoreMode = record[pos++];
						savedRoute = record[pos++];
						savedPlayers = record[pos++];
						savedHole = record[pos++];
						savedCourseIndex = record[pos++];
						savedWind = record[pos++];
						savedPlayerSlot = record[pos++];
						savedSecondIsCpu = record[pos++] == 1;
						savedTier = record[pos++];
						for (int player = 0; player < 2; player++) {
							savedPositions[player].x = record[pos++] & 0xff;
							savedPositions[player].x = (short) (savedPositions[player].x | (record[pos++] & 0xff) << 8);
							savedPositions[player].y = record[pos++] & 0xff;
							savedPositions[player].y = (short) (savedPositions[player].y | (record[pos++] & 0xff) << 8);
							savedPositions[player].z = record[pos++] & 0xff;
							savedPositions[player].z = (short) (savedPositions[player].z | (record[pos++] & 0xff) << 8);
							savedSwingCounts[player] = record[pos++];
							for (int hole = 0; hole < 18; hole++) {
								savedScores[player][hole] = record[pos++];
							}
						}
						if (savedGameType == 4) {
							tourDifficulty = record[pos++];
							for (int rival = 0; rival < 5; rival++) {
								for (int hole = 0; hole < 18; hole++) {
									scoreDeltas[rival][hole] = record[pos++];
								}
							}
							for (int rival = 0; rival < 5; rival++) {
								rivalLastHole[rival] = record[pos++];
							}
						} else {
							pos += 96;
						}
					}
				} catch (InvalidRecordIDException ex) {
					ErrorLog.logError(ex, "RMS-1");
					records.reset();
				}
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "RMS");
		}
		// The store is closed in its own try, so a failed read or write still releases it.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		System.gc();
	}

	/**
	 * Name entry screen: three look slots on the left, the typed name at the bottom, and the
	 * golfer spinning in the chosen look.
	 */
	private final void drawNameEntry(Graphics graphics) {
		blinkPhase++;
		blinkPhase &= 3;
		graphics.setClip(0, 0, 176, 220);
		graphics.drawImage(background, 0, 0, 20);
		fillBlock(graphics, 0, 0, 176, 19, 2030043136);
		graphics.setFont(fontBoldSmall);
		drawOutlinedText(graphics, -10404, 0, getString(20), 88, 1, 17);
		int slot = 0;
		int y = 31;
		while (slot < 3) {
			int lineY = y + 32;
			if (slot == nameSlot) {
				// The chosen slot's panel widens by 7 px per frame from 41 to 62 (41, 48, 55, 62),
				// and the other panels narrow back the same way.
				if (slotWidths[slot] < 62) {
					slotWidths[slot] += 7;
				}
				fillBlock(graphics, 0, y + 1, slotWidths[slot], 32, 2030043136);
				sheetA.draw(graphics, 43 + slot, slotWidths[slot] - 32, y + 1, 0, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slotWidths[slot] - 1, lineY);
				sheetA.draw(graphics, 42, slotWidths[slot], lineY, 3, 0, 0);
			} else {
				if (slotWidths[slot] > 41) {
					slotWidths[slot] -= 7;
				}
				sheetA.draw(graphics, 43 + slot, slotWidths[slot] - 32, y + 1, 0, 0, 0);
				sheetA.draw(graphics, 42, slotWidths[slot], lineY, 3, 0, 0);
				graphics.setColor(-10404);
				graphics.drawLine(0, lineY, slotWidths[slot] - 1, lineY);
				fillBlock(graphics, 0, y + 1, slotWidths[slot], 32, 2030043136);
			}
			slot++;
			y += 45;
		}
		// Up and down change the look, wrapping over 0–2, and load its texture into the golfer
		// figure after freeing the others.
		if ((pressedKeys & 1) != 0) {
			releasePlayerTextures();
			nameSlot--;
			if (nameSlot < 0) {
				nameSlot = 2;
			}
			golferFigure.setTexture(IndexedTexture.getTexture(1, nameSlot + 1, true));
			System.gc();
		} else if ((pressedKeys & 2) != 0) {
			releasePlayerTextures();
			nameSlot++;
			if (nameSlot >= 3) {
				nameSlot = 0;
			}
			golferFigure.setTexture(IndexedTexture.getTexture(1, nameSlot + 1, true));
			System.gc();
		}
		if (pressedKeys != 0) {
			handleNameKey();
		}
		fillBlock(graphics, 0, 167, 176, 34, 1342177280);
		graphics.setColor(-10404);
		graphics.drawLine(1, 168, 176, 168);
		sheetA.draw(graphics, 42, 1, 168, 0, 0, 0);
		StringBuffer buffer = new StringBuffer(nameText);
		// After 1.5 s without a tap, an underscore blinks after the name; while a multi-tap group
		// is open, its last letter blinks instead.
		if (System.currentTimeMillis() - nameKeyTime > 1500L) {
			if (nameLength < 8 && blinkPhase < 2) {
				buffer.append("_");
			}
		} else if (blinkPhase < 2 && nameText.length() > 0) {
			buffer.setLength(nameText.length() - 1);
		}
		drawOutlinedText(graphics, -10404, 0, getString(14) + ":", 12, 177, 20);
		drawOutlinedText(graphics, 16777215, 0, buffer.toString(), 60, 177, 20);
		// Same view construction as draw3DBackground, with the eye at (-50, -520, 68) rotated by
		// spinAngle.
		int cosine = Util3D.cos(spinAngle);
		int sine = Util3D.sin(spinAngle);
		int offX = -50 * cosine + 520 * sine >> 12;
		int offY = -50 * sine - 520 * cosine >> 12;
		tiltTrans.m03 = 0;
		tiltTrans.m13 = 0;
		tiltTrans.m23 = 0;
		spinTrans.m03 = 0;
		spinTrans.m13 = 0;
		spinTrans.m23 = 0;
		tiltTrans.rotationX(1024);
		spinTrans.rotationZ(-spinAngle);
		tiltTrans.mul(spinTrans);
		viewTrans.m00 = tiltTrans.m00;
		viewTrans.m01 = tiltTrans.m01;
		viewTrans.m02 = tiltTrans.m02;
		viewTrans.m03 = -(tiltTrans.m00 * offX + tiltTrans.m01 * offY + tiltTrans.m02 * 68 >> 12);
		viewTrans.m10 = tiltTrans.m10;
		viewTrans.m11 = tiltTrans.m11;
		viewTrans.m12 = tiltTrans.m12;
		viewTrans.m13 = -(tiltTrans.m10 * offX + tiltTrans.m11 * offY + tiltTrans.m12 * 68 >> 12);
		viewTrans.m20 = tiltTrans.m20;
		viewTrans.m21 = tiltTrans.m21;
		viewTrans.m22 = tiltTrans.m22;
		viewTrans.m23 = -(tiltTrans.m20 * offX + tiltTrans.m21 * offY + tiltTrans.m22 * 68 >> 12);
		renderer.bind(graphics);
		camera.setCenter(88, 110);
		setCameraAngle(300);
		effects.setLight(CourseScene.light);
		effects.setTransparency(false);
		menuGolfer.render(viewTrans);
		renderer.flush();
		renderer.release(graphics);
		menuGolfer.advanceFrame(true);
		// 64 units per frame against 4096 per turn gives one full turn every 64 frames.
		spinAngle += 64;
		spinAngle &= 0xfff;
		// Confirm is offered and accepted only with at least three letters.
		drawSoftKeys(graphics, nameLength < 3 ? null : getString(88), getString(86));
		if ((pressedKeys & 0x1400000) != 0) {
			releasePlayerTextures();
			menuGolfer.refreshTexture();
			stateTime = 0;
			this.mode = 6;
		} else if ((pressedKeys & 0x200010) != 0 && nameLength >= 3) {
			stateTime = 0;
			this.mode = 27;
		}
	}

	// multi-tap text entry on the number keys
	private void handleNameKey() {
		// A digit or '*' is taken while fewer than 8 letters exist, or at 8 letters when it
		// repeats the last key within 1.5 s. A repeat replaces the last letter with the next one
		// in the key's row and wraps: '2' tapped five times quickly gives a, b, c, 2, then a
		// again.
		if (nameLength < 8 && (lastKey >= 48 && lastKey <= 57 || lastKey == 42) || nameLength == 8 && nameLastKey == lastKey && System.currentTimeMillis() - nameKeyTime < 1500L) {
			if (nameLastKey == lastKey && System.currentTimeMillis() - nameKeyTime < 1500L) {
				nameKeyPress++;
				int group = nameLastKey == 42 ? 10 : nameLastKey - 48;
				if (nameKeyPress >= keyLetters[group].length) {
					nameKeyPress = 0;
					nameKeyTime = System.currentTimeMillis();
					nameLength--;
				}
			} else {
				nameKeyTime = System.currentTimeMillis();
				nameKeyPress = 0;
			}
			nameLastKey = lastKey;
			if (nameKeyPress > 0) {
				nameLength--;
			}
			int group = nameLastKey == 42 ? 10 : nameLastKey - 48;
			nameChars[nameLength] = keyLetters[group][nameKeyPress];
			nameLength++;
		}
		// Codes -8 and -3 delete the last letter.
		if ((lastKey == -8 || lastKey == -3) && nameLength > 0) {
			nameLength--;
		}
		// The shown name capitalizes its first letter.
		nameText = "";
		for (int letter = 0; letter < nameLength; letter++) {
			nameText = nameText + (letter > 0 ? nameChars[letter] : Character.toUpperCase(nameChars[letter]));
		}
	}

	/**
	 * Confirming creates the career player with look nameSlot + 1 and all power levels 0, then
	 * opens the career menu; back returns to the name entry.
	 */
	private final void drawNameConfirm(Graphics graphics) {
		if (stateTime == 1) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			graphics.setFont(fontBoldSmall);
			drawOutlinedText(graphics, 16777215, 0, getString(23), 88, 35, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(24), 88, 50, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(25), 88, 65, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(26), 88, 80, 17);
			drawSoftKeys(graphics, getString(83), getString(84));
		}
		if ((pressedKeys & 0x1400000) != 0) {
			stateTime = 0;
			mode = 26;
		} else if ((pressedKeys & 0x200010) != 0) {
			careerPlayer = new GolfPlayer(true, nameText);
			careerPlayer.setLook(nameSlot + 1);
			for (int stat = 0; stat < 4; stat++) {
				careerPlayer.powerLevels[stat] = 0;
			}
			careerPlayer.initClubData();
			stateTime = 0;
			mode = 18;
		}
	}

	/**
	 * Reads one MIDI entry of /musics and realizes a player for it; playMelody calls it on first
	 * use.
	 */
	private static final void loadMusic(int melody) {
		System.out.println("loadMusic");
		if (melody >= 0 && melody <= 4) {
			if (melodyPlayers == null) {
				melodyPlayers = new Player[4];
			}
			openLibrary("/musics", true);
			byte[] data = readLibraryEntry(melody, false);
			closeLibrary();
			try {
				melodyPlayers[melody] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
				melodyPlayers[melody].realize();
			} catch (Exception ex) {
				ErrorLog.logError(ex, "loadMusic");
			}
			System.gc();
			return;
		}
	}

	/**
	 * Sounds 1, 5, 7, 11 and 14 stay prefetched; the others are deallocated after they stop.
	 */
	private static boolean isPrefetchedSound(int sound) {
		if (sound != 1 && sound != 7 && sound != 5 && sound != 11 && sound != 14) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a player for each sound entry 0–14 according to its soundTypes value, then reads
	 * tables 15–22 of the same library for the scene, physics and swing classes.
	 */
	private final void loadSounds() {
		openLibrary("/sounds", true);
		try {
			if (soundPlayers == null) {
				soundPlayers = new Player[15];
			}
			for (int sound = 0; sound < 15; sound++) {
				ByteArrayInputStream stream = new ByteArrayInputStream(readLibraryEntry(sound, false));
				switch (soundTypes[sound]) {
				case 1:
					soundPlayers[sound] = Manager.createPlayer(stream, "audio/x-wav");
					break;
				case 2:
					soundPlayers[sound] = Manager.createPlayer(stream, "audio/amr");
					break;
				default:
					soundPlayers[sound] = Manager.createPlayer(stream, "audio/midi");
					break;
				}
				soundPlayers[sound].realize();
				if (isPrefetchedSound(sound)) {
					soundPlayers[sound].prefetch();
				}
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "loadSounds");
		}
		CourseScene.slopeTable = readLibraryEntry(15, false);
		PhysicsBody.restitutionTable = readLibraryEntry(16, false);
		PhysicsBody.springTable = readLibraryEntry(17, false);
		PhysicsBody.frictionTable = readLibraryEntry(18, false);
		PhysicsBody.rollingTable = readLibraryEntry(19, false);
		GolfPlayer.backspinTable = readLibraryEntry(20, false);
		GolfPlayer.clubMask = readLibraryEntry(21, false);
		// Entry 22 holds 90 little-endian 16-bit speeds followed by 90 lofts: bytes 0x2C, 0x01
		// give 300.
		byte[] table = readLibraryEntry(22, false);
		int pos = 0;
		GolfPlayer.speedTable = new short[90];
		for (int entry = 0; entry < 90; entry++) {
			GolfPlayer.speedTable[entry] = (short) ((table[pos] & 0xff) + ((table[pos + 1] & 0xff) << 8));
			pos += 2;
		}
		GolfPlayer.loftTable = new short[90];
		for (int entry = 0; entry < 90; entry++) {
			GolfPlayer.loftTable[entry] = (short) ((table[pos] & 0xff) + ((table[pos + 1] & 0xff) << 8));
			pos += 2;
		}
		System.gc();
		closeLibrary();
	}

	/**
	 * Plays melody 0–3 when music is on. Other melodies and playing sounds are stopped first, and
	 * players that are not kept prefetched are deallocated.
	 */
	static final void playMelody(int melody, int loops, int volume) {
		if (musicOn && melody >= 0 && melody < 4) {
			if (melodyPlayers == null || melodyPlayers[melody] == null) {
				loadMusic(melody);
			}
			try {
				for (int other = 0; other < 4; other++) {
					if (melodyPlayers[other] != null && other != melody) {
						if (melodyPlayers[other].getState() == Player.STARTED) {
							melodyPlayers[other].stop();
						}
						if (melodyPlayers[other].getState() == Player.PREFETCHED) {
							melodyPlayers[other].deallocate();
						}
					}
				}
				for (int sound = 0; sound < 15; sound++) {
					if (soundPlayers[sound] != null) {
						if (soundPlayers[sound].getState() == Player.STARTED) {
							soundPlayers[sound].stop();
						}
						if (soundPlayers[sound].getState() == Player.PREFETCHED && !isPrefetchedSound(sound)) {
							soundPlayers[sound].deallocate();
						}
					}
				}
				melodyPlayers[melody].setLoopCount(loops);
				melodyPlayers[melody].start();
			} catch (Exception ex) {
			}
			return;
		}
	}

	/**
	 * Plays a sound when effects are on. If any sound is still playing and the last started
	 * sound's priority is at least the new one, the request is dropped; otherwise playing sounds
	 * stop and this one starts.
	 */
	static final void playSound(int sound, int loops, int volume, int priority) {
		if (sfxOn && sound >= 0 && sound < 15 && soundPlayers[sound] != null) {
			try {
				for (int other = 0; other < 15; other++) {
					if (soundPlayers[other] != null) {
						if (soundPlayers[other].getState() == Player.STARTED) {
							// a sound of equal or higher priority keeps playing
							if (soundPriority >= priority) {
								return;
							}
							soundPlayers[other].stop();
						}
						if (soundPlayers[other].getState() == Player.PREFETCHED && !isPrefetchedSound(other)) {
							soundPlayers[other].deallocate();
						}
					}
				}
				soundPriority = priority;
				soundPlayers[sound].start();
			} catch (Exception ex) {
				ErrorLog.logError(ex, "playSound(" + sound + ")");
			}
			return;
		}
	}

	/**
	 * Stops playing melodies and deallocates prefetched ones.
	 */
	private static final void stopAllMelodies() {
		try {
			if (melodyPlayers != null) {
				for (int melody = 0; melody < 4; melody++) {
					if (melodyPlayers[melody] != null) {
						if (melodyPlayers[melody].getState() == Player.STARTED) {
							melodyPlayers[melody].stop();
						}
						if (melodyPlayers[melody].getState() == Player.PREFETCHED) {
							melodyPlayers[melody].deallocate();
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "stopAllMelodies");
		}
	}

	/**
	 * Stops melodies and sounds, keeping the five prefetched sounds allocated.
	 */
	private static final void stopAllSounds() {
		try {
			stopAllMelodies();
			if (soundPlayers != null) {
				for (int sound = 0; sound < 15; sound++) {
					if (soundPlayers[sound] != null) {
						if (soundPlayers[sound].getState() == Player.STARTED) {
							soundPlayers[sound].stop();
						}
						if (soundPlayers[sound].getState() == Player.PREFETCHED && !isPrefetchedSound(sound)) {
							soundPlayers[sound].deallocate();
						}
					}
				}
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "stopAllSounds");
		}
	}

	static final void vibrate(int duration) {
		if (vibrateOn) {
			Display.getDisplay(cMIDlet.instance).vibrate(duration);
		}
	}

	/**
	 * First-run language choice; confirming loads that language and opens the sound prompt. The
	 * confirm is tested before handleMenuInput, so the list is not redrawn on that frame.
	 */
	private final void drawLanguageMenu(Graphics graphics) {
		try {
			if (stateTime == 1) {
				show3D = false;
				highlightItems = false;
				menuStyle = 0;
				cursor = 0;
				menuTitle = getString(59);
				menuItems = new String[5];
				itemEnabled = new boolean[5];
				for (int language = 0; language < 5; language++) {
					menuItems[language] = getString(60 + language);
					itemEnabled[language] = true;
				}
				menuY = 55;
				drawMenuList(graphics);
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "doSelectLanguage");
		}
		try {
			if ((pressedKeys & 0x201010) != 0) {
				playSound(8, 1, 100, 1);
				languageIndex = cursor;
				loadStrings();
				stateTime = 0;
				mode = 8;
			} else {
				handleMenuInput(graphics);
				drawSoftKeys(graphics, getString(88), null);
			}
		} catch (Exception ex) {
			ErrorLog.logError(ex, "doSelectLanguage-2");
		}
	}

	/**
	 * Confirming clears the career and the save in memory only; the record changes at the next
	 * syncRecordStore(true), such as the one run on exit.
	 */
	private final void drawResetConfirm(Graphics graphics) {
		if (stateTime == 1) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(background, 0, 0, 20);
			graphics.setFont(fontBoldSmall);
			drawOutlinedText(graphics, 16777215, 0, getString(262), 88, 25, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(263), 88, 40, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(264), 88, 55, 17);
			drawOutlinedText(graphics, 16777215, 0, getString(265), 88, 70, 17);
			drawSoftKeys(graphics, getString(83), getString(84));
		}
		if ((pressedKeys & 0x1400000) != 0) {
			stateTime = 0;
			mode = 10;
		} else if ((pressedKeys & 0x201010) != 0) {
			careerPlayer = null;
			stateTime = 0;
			hasSave = false;
			cursor = 1;
			mode = 6;
		}
	}

	// opens a packed resource: entry count, offset table, then the entries
	static final boolean openLibrary(String path, boolean preload) {
		closeLibrary();
		libraryName = path;
		try {
			System.gc();
			// Header: a 16-bit little-endian entry count, then one 32-bit little-endian offset per
			// entry. Entry i spans offsets i to i + 1, so the last offset only marks an end and
			// count - 1 entries hold data: offsets 0, 100, 250 give entries of 100 and 150 bytes.
			InputStream stream = "a".getClass().getResourceAsStream(path);
			System.gc();
			libraryCount = stream.read() & 0xff;
			libraryCount += (stream.read() & 0xff) << 8;
			libraryOffsets = new int[libraryCount];
			for (int entry = 0; entry < libraryCount; entry++) {
				libraryOffsets[entry] = stream.read() & 0xff;
				libraryOffsets[entry] += (stream.read() & 0xff) << 8;
				libraryOffsets[entry] += (stream.read() & 0xff) << 16;
				libraryOffsets[entry] += (stream.read() & 0xff) << 24;
			}
			// Preloading reads the entries in order right after the header, leaving empty ones
			// null.
			if (preload) {
				libraryData = new byte[libraryCount][];
				for (int entry = 0; entry < libraryCount - 1; entry++) {
					int size = libraryOffsets[entry + 1] - libraryOffsets[entry];
					if (size > 0) {
						libraryData[entry] = new byte[size];
						stream.read(libraryData[entry]);
					}
				}
			}
			stream.close();
			System.gc();
			return true;
		} catch (Exception ex) {
			ErrorLog.logError(ex, "Lib_Open(" + path + ")");
			return false;
		}
	}

	/**
	 * Drops every library reference so the next library can be opened; arrays already returned by
	 * readLibraryEntry remain held by their callers.
	 */
	static final void closeLibrary() {
		libraryName = null;
		libraryOffsets = null;
		libraryData = null;
		libraryCount = 0;
		System.gc();
	}

	/**
	 * Frees one preloaded entry.
	 */
	static final void freeLibraryEntry(int entry) {
		if (entry >= 0 && entry < libraryCount - 1 && libraryData != null) {
			libraryData[entry] = null;
			return;
		}
	}

	/**
	 * Returns an entry's bytes, or null for an out-of-range or empty entry. A preloaded entry is
	 * returned as the shared array unless copy asks for a new one; otherwise the file is reopened
	 * and the header skipped: with 24 entries and offset 500, that skips 2 + 96 + 500 = 598 bytes.
	 */
	static final byte[] readLibraryEntry(int entry, boolean copy) {
		if (entry >= 0 && entry < libraryCount - 1) {
			int size = libraryOffsets[entry + 1] - libraryOffsets[entry];
			if (size == 0) {
				return null;
			}
			if (libraryData != null) {
				if (copy) {
					byte[] data = new byte[size];
					System.arraycopy(libraryData[entry], 0, data, 0, size);
					return data;
				}
				return libraryData[entry];
			}
			byte[] data = null;
			try {
				InputStream stream = "a".getClass().getResourceAsStream(libraryName);
				stream.skip(2 + 4 * libraryCount + libraryOffsets[entry]);
				data = new byte[size];
				stream.read(data);
				stream.close();
			} catch (Exception ex) {
				ErrorLog.logError(ex, "Lib[" + libraryName + "]->GetData(" + entry + ", " + copy + ")");
			}
			System.gc();
			return data;
		}
		return null;
	}

	/**
	 * The offsets blob starts with a 16-bit count followed by one 16-bit end per string, each the
	 * position just past that string's terminator; without a blob, the ends are found by scanning.
	 */
	private static final void setStringTable(int table, byte[] strings, byte[] offsets) {
		stringData[table] = strings;
		if (offsets != null) {
			int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
			stringOffsets[table] = new short[count];
			for (int id = 0; id < count; id++) {
				stringOffsets[table][id] = (short) ((offsets[id * 2 + 2] & 0xff) + ((offsets[id * 2 + 3] & 0xff) << 8));
			}
		} else {
			buildStringOffsets(table);
		}
	}

	private static final void clearStringTable(int table) {
		stringOffsets[table] = null;
		stringData[table] = null;
		System.gc();
	}

	// strings are zero terminated; record the position after each terminator
	private static final void buildStringOffsets(int table) {
		int count = 0;
		for (int pos = 0; pos < stringData[table].length; pos++) {
			if (stringData[table][pos] == 0) {
				count++;
			}
		}
		stringOffsets[table] = new short[count];
		int id = 0;
		for (int pos = 0; pos < stringData[table].length; pos++) {
			if (stringData[table][pos] == 0) {
				stringOffsets[table][id++] = (short) (pos + 1);
			}
		}
	}

	/**
	 * String id runs from the end of string id - 1 (0 for id 0) to one byte before its own end,
	 * dropping the terminator: ends 6 and 10 give id 0 bytes 0–4 and id 1 bytes 6–8. A missing
	 * table or id yields "???".
	 */
	static final String getString(int id) {
		if (stringData[0] != null && id >= 0 && id < stringOffsets[0].length) {
			// Masking with 0xffff reads ends above 32767 as positive.
			int start = id == 0 ? 0 : stringOffsets[0][id - 1] & 0xffff;
			int length = (stringOffsets[0][id] & 0xffff) - start - 1;
			if (length == 0) {
				return "";
			}
			return new String(stringData[0], start, length);
		}
		System.out.println("ERROR: GetString(0, " + id + ")");
		return "???";
	}

	/**
	 * Draws the text four times, shifted one pixel left, right, up and down, in the outline
	 * colour, then once on top in the main colour.
	 */
	static final void drawOutlinedText(Graphics graphics, int color, int outline, String text, int x, int y, int anchor) {
		graphics.setColor(outline);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Sets the camera perspective (near 50, far 32767) and derives the projection constants, only
	 * when the angle changes. angle·π/4096 is half the angle in radians, since Util3D uses 4096
	 * units per turn, so cotY is the cotangent of half the view angle; cotX divides it by 0.8,
	 * which is 176/220.
	 */
	static final void setCameraAngle(int angle) {
		if (viewAngle == angle) {
			return;
		}
		viewAngle = angle;
		camera.setPerspective(50, 32767, viewAngle);
		double radians = viewAngle * Math.PI / 4096.0;
		double sin = Math.sin(radians);
		double cotY = Math.cos(radians) / sin;
		double cotX = cotY / 0.8;
		double lengthX = Math.sqrt(1.0 + cotX * cotX);
		double lengthY = Math.sqrt(1.0 + cotY * cotY);
		projScaleX = (int) (cotX * 32768.0);
		projScaleY = (int) (cotY * 32768.0);
		// projA and projB hold the vector (-cot, -1) scaled to length 16384.
		double normalXa = cotX * 16384.0 / lengthX;
		double normalXb = -16384.0 / lengthX;
		projA1 = -(long) normalXa;
		projA2 = (long) normalXb;
		double normalYa = cotY * 16384.0 / lengthY;
		double normalYb = -16384.0 / lengthY;
		projB1 = -(long) normalYa;
		projB2 = (long) normalYb;
	}

	// projects a world point to screen coordinates, or -100 when outside the view depth
	static final void projectPoint(int x, int y, int z) {
		// The point is moved into camera space with the layout's transform (4096 = 1.0); the depth
		// limits match the near and far values given to setPerspective.
		AffineTrans trans = camera.getAffineTrans();
		int depth = (trans.m20 * x + trans.m21 * y + trans.m22 * z >> 12) + trans.m23;
		if (depth <= 32767 && depth >= 50) {
			int viewX = (trans.m00 * x + trans.m01 * y + trans.m02 * z >> 12) + trans.m03;
			int viewY = (trans.m10 * x + trans.m11 * y + trans.m12 * z >> 12) + trans.m13;
			int scale = 65536 / depth;
			// With scale = 65536 / depth, this works out to screenX ≈ centerX + 88 · cotX · x /
			// depth and screenY ≈ centerY + 110 · cotY · y / depth, so a point with cotX · x equal
			// to its depth lands on the right edge.
			int projectedX = (int) (projScaleX * viewX * scale >> 15);
			int projectedY = (int) (projScaleY * viewY * scale >> 15);
			screenX = camera.getCenterX() + (176 * projectedX >> 17);
			screenY = camera.getCenterY() + (220 * projectedY >> 17);
			return;
		}
		screenX = -100;
		screenY = -100;
	}

	/**
	 * Shifts each window of the last four keys left through its temp array and appends key; both
	 * windows always hold the same keys.
	 */
	private static final void recordCheatKey(int key) {
		System.arraycopy(cheatKeysA, 1, cheatTempA, 0, 3);
		System.arraycopy(cheatTempA, 0, cheatKeysA, 0, 3);
		cheatKeysA[3] = key;
		System.arraycopy(cheatKeysB, 1, cheatTempB, 0, 3);
		System.arraycopy(cheatTempB, 0, cheatKeysB, 0, 3);
		cheatKeysB[3] = key;
	}

	/**
	 * True when the last four keys match cheatCodeA; turns the pause-menu cheats on.
	 */
	private static final boolean checkCheatCodeA() {
		for (int key = 0; key < 4; key++) {
			if (cheatKeysA[key] != cheatCodeA[key]) {
				return false;
			}
		}
		System.out.println("cheats enabled");
		cheatsActive = true;
		return true;
	}

	/**
	 * True when the last four keys match cheatCodeB; unlocks every tier and tour in memory.
	 */
	private static final boolean checkCheatCodeB() {
		for (int key = 0; key < 4; key++) {
			if (cheatKeysB[key] != cheatCodeB[key]) {
				return false;
			}
		}
		for (int tier = 0; tier < 5; tier++) {
			tierLocked[tier] = false;
		}
		for (int flag = 0; flag < 3; flag++) {
			tourLocked[flag] = false;
		}
		return true;
	}

	/**
	 * After a tournament hole, each rival gains 0–3 holes, capped at 17; when the player is on
	 * hole 17, all rivals end at 17.
	 */
	static final void advanceRivals() {
		if (gameType == 4) {
			for (int rival = 0; rival < 5; rival++) {
				rivalLastHole[rival] += Math.abs(randomRange(0, 3));
				if (rivalLastHole[rival] > 17) {
					rivalLastHole[rival] = 17;
				}
			}
			if (holeIndex == 17) {
				for (int rival = 0; rival < 5; rival++) {
					rivalLastHole[rival] = 17;
				}
			}
		}
	}
}
