/*
 * Models one golfer: the current shot type and club cell, the animation action for each stage of a
 * swing, random power and aim spread driven by four skill levels, and career records. Static
 * tables indexed by shotType * 15 + cellIndex (six shot types of fifteen cells) give each cell's
 * availability, launch speed, loft and backspin. computeClubDistances flies a test ball for every
 * available cell to fill clubDistances, which the distance and power helpers then read. For shot
 * planning, planApproachToHole either tunes a putt with estimateShotForCell or calls
 * searchShotForHole repeatedly after resetShotState, simulating copies of the live ball until a
 * cell, power and aim are settled. Several methods move shotType and cellIndex temporarily, and
 * both simulations rotate the golfer's roll angle and the hole's swing as a side effect.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

class GolfPlayer extends Sprite {

    /**
     * The four static tables each hold 90 entries indexed by shotType * 15 + cellIndex; readers
     * mask bytes with 0xff and shorts with 0xffff, so every entry is treated as unsigned.
     */
    static byte[] backspinTable;
    /**
     * A non-zero entry marks the cell as usable for that shot type; the cell-stepping and
     * club-choosing loops skip zero entries.
     */
    static byte[] clubMask;
    static short[] speedTable;
    static short[] loftTable;

    /**
     * Percent multiplier on launch speed, indexed by powerLevels[0] from 0 to 5.
     */
    static final int[] powerScale = {100, 105, 110, 115, 120, 130};
    /**
     * resetAim adds a random power offset of up to plus or minus (100 - entry): level 0 gives ±20,
     * level 5 gives ±4.
     */
    static final int[] powerAimSpread = {80, 83, 86, 89, 92, 96};
    /**
     * Aim spreads used by setAimError: this row for shot types 0 and 2 via powerLevels[1], the
     * next row for types 1, 3 and 4 via powerLevels[3].
     */
    static final int[] accuracyAimSpread = {60, 65, 70, 75, 80, 85};
    static final int[] shortGameAimSpread = {60, 65, 70, 75, 80, 85};
    static final int[] cellAimSpread = {80, 83, 86, 89, 92, 96};
    /**
     * The three threshold rows are compared with getFrameIndex(), one entry per shot type.
     */
    static final int[] powerReachedThreshold = {983040, 589824, 983040, 983040, 983040, 524288};
    static final int[] midPowerThreshold = {851968, 458752, 786432, 786432, 786432, 393216};
    static final int[] farThreshold = {2621440, 1638400, 2621440, 2621440, 2621440, 1179648};

    private int searchFlags;
    private int swingPower;
    /**
     * Signed aim offset kept in 256ths of a percent range: setAimError stores tacc * 256 / 100.
     */
    private int aimError;
    private int clubType;
    private int shotCount;
    private int look;
    private String name;

    /**
     * 90 reach values, one per shotType * 15 + cellIndex. Each is the resting y of a full-power
     * test flight divided by 100; disabled cells stay 0.
     */
    int[] clubDistances;
    int shotType;
    int cellIndex;
    private int swingCounter = 0;
    boolean exactAim;
    boolean flagT;
    int angleOffset = 0;
    int[] scoresToPar = new int[18];
    boolean[] cellValid = new boolean[16];
    int money = 0;
    /**
     * Skill levels 0 to 5 used as indexes into the static rows: index 0 feeds launch speed and
     * power spread, 1 long-game aim, 3 short-game aim.
     */
    int[] powerLevels = new int[4];
    /**
     * Nine default aim values; index 5 holds 180.
     */
    int[] defaultAim = {0,0,0,0,0,180,1,1,1};
    int[] bestScores = new int[18];
    int strokeBonus = 0;
    int penalty = 0;
    boolean ready = true;
    boolean available = true;
    boolean settled = true;
    boolean puttable = false;
    boolean assigned = false;
    int lastShotIndex = -1;
    int lastHole = -1;
    int lastPower = -1;
    int lastAngle = -1;
    boolean powerMode = false;
    int lastClubIndex = -1;
    boolean pending = false;
    private Vector3D aimVector = new Vector3D();
    /**
     * Power percentage picked by the planner; resetAim starts each swing from it.
     */
    int plannedPower = 100;
    /**
     * When set, resetAim and setAimError add no random spread.
     */
    boolean skipAim = false;
    static float currentFloat = 0.0f;
    static boolean debugFlag = false;
    /**
     * State carried between calls of searchShotForHole; resetShotState gives it starting values.
     */
    int bestCell;
    int fallbackCell;
    int fallbackPower;
    boolean firstPass;
    boolean overshot;
    int candidatePower;
    int probeCount;
    int probeStep;
    /**
     * The aim correction last applied by simulateShotPath; searchShotForHole subtracts it again
     * when it accepts a shot.
     */
    int angleCorrection;
    boolean isCpu;
    boolean holeDone;
    boolean inPlay;
    // career: statistics (5: longest drive), events, trophies and results
    int[] stats = new int[9];
    boolean[] eventUnlocked = new boolean[16];
    int currentEvent;
    int currentRound;
    boolean introShown;
    boolean rulesShown;
    boolean bronzeTrophy;
    boolean silverTrophy;
    boolean goldTrophy;
    int wins;
    int losses;
    int eagles;
    int birdies;
    boolean seasonDone;
    int rank;
    boolean careerDone;

    // the golfer is addressing the ball under the user's control (the hole sets it for those turns only)
    final boolean isInPlay() {
        return inPlay;
    }

    // the point the HUD's distance counts to: the pin
    final int getTargetX() {
        return GolfCanvas.getHole().target.x;
    }

    final int getTargetY() {
        return GolfCanvas.getHole().target.y;
    }

    final String getName() {
        return name;
    }

    final void setName(String s) {
        name = s;
    }

    final int getAimError() {
        // Returns twice the stored value: with tacc = 40, aimError is 102 and this returns 204.
        return aimError * 512 / 256;
    }

    final void setClubType(int clubType_a) {
        clubType = clubType_a;
    }

    final int getClubType() {
        return clubType;
    }

    final boolean isLongGame() {
        // Types 0 and 2 are long game, 1, 3 and 4 short game, 5 is the putt; setAimError groups
        // them the same way.
        return shotType == 0 || shotType == 2;
    }

    final boolean isShortGame() {
        return shotType == 1 || shotType == 3 || shotType == 4;
    }

    final boolean isPutt() {
        return shotType == 5;
    }

    final int getClubDistance() {
        // Raw table reach of the current cell, with no lie adjustment; cellDistance applies the
        // lie.
        return clubDistances[shotType * 15 + cellIndex];
    }

    // clubDistances already hold this golfer's own reach: computeClubDistances launches with the power skill
    final int cellDistance(int ci, int ai) {
        // Scales reach by the square root of the lie percentage: liePercent 100 gives sqrt(10000)
        // = 100 and no change, liePercent 64 gives 80, so 80% of the reach.
        return clubDistances[ci * 15 + ai] * Util3D.sqrt(GolfCanvas.getHole().liePercent() * 100) / 100;
    }

    final int getSwingPower() {
        return swingPower;
    }

    final int getSwingPowerAlias() {
        return swingPower;
    }

    final void setSwingPower(int power) {
        swingPower = power;
    }

    final void resetAim() {
        // Starts from the planned power and, except for putts or when skipAim is set, adds the
        // skill-dependent random offset; with plannedPower 100 at level 0 the result is anywhere
        // from 80 to 120.
        swingPower = plannedPower;
        if (shotType != 5 && !skipAim) {
            swingPower += GolfCanvas.randomRange(-(100 - powerAimSpread[powerLevels[0]]), 100 - powerAimSpread[powerLevels[0]]);
        }
    }

    final int getShotType() {
        return shotType;
    }

    final int getCellIndex() {
        return cellIndex;
    }

    final String getShotTypeName() {
        // String ids 140 to 145 name shot types and 125 to 139 name cells.
        return GolfCanvas.getString(140 + shotType);
    }

    final String getCellName() {
        return GolfCanvas.getString(125 + cellIndex);
    }

    final void resetSwingCount() {
        swingCounter = 0;
    }

    final int getSwingCount() {
        return swingCounter;
    }

    final void setSwingCount(int si) {
        swingCounter = si;
    }

    final void incrementSwingCount() {
        swingCounter++;
    }

    final void setLook(int id) {
        look = id;
    }

    final int getLook() {
        return look;
    }

    final void refreshTexture() {
        // Swaps the shared golfer figure's texture to the one chosen by look.
        GolfCanvas.golferFigure.setTexture(IndexedTexture.getTexture(1, look, true));
    }

    GolfPlayer(boolean flag, String s) {
        super(0);
        // exactAim makes setAimError store its argument unchanged instead of drawing a random
        // offset.
        exactAim = flag;
        name = s;
        shotCount = 0;
        for (int i = 0; i < 18; i++) {
            // Every hole starts with a best score of 8, and only the first event is unlocked.
            bestScores[i] = 8;
        }
        eventUnlocked[0] = true;
    }

    /**
     * Must run after the static tables and powerLevels are set, because the test flights read
     * speedTable, loftTable, backspinTable, clubMask and powerLevels[0]; after powerLevels[0]
     * changes, the distances only follow once this runs again.
     */
    final int initClubData() {
        clubDistances = new int[90];
        computeClubDistances();
        return 0;
    }

    final void setAimError(int ini) {
        // Without exactAim the argument is ignored and a random offset is drawn from the spread of
        // the current shot type; putts always get 0.
        if (exactAim) {
            aimError = ini;
        } else {
            int tacc = 0;
            switch (shotType) {
                case 0:
                case 2:
                    if (skipAim) {
                        tacc = 0;
                    } else {
                        // With powerLevels[1] = 0 the spread is 60, so tacc is drawn from -40 to
                        // 40; the stored value is then tacc * 256 / 100, e.g. 40 becomes 102.
                        tacc = GolfCanvas.randomRange(-(100 - accuracyAimSpread[powerLevels[1]]), 100 - accuracyAimSpread[powerLevels[1]]);
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    if (skipAim) {
                        tacc = 0;
                    } else {
                        tacc = GolfCanvas.randomRange(-(100 - shortGameAimSpread[powerLevels[3]]), 100 - shortGameAimSpread[powerLevels[3]]);
                    }
                    break;
                case 5:
                    tacc = 0;
                    break;
                default:
                    break;
            }
            System.out.println(new StringBuffer().append("targetAcc = ").append(tacc).toString());
            aimError = tacc * 256 / 100;
        }
    }

    final void loadPowerLevels(int[] levels) {
        for (int i = 0; i < 4; i++) {
            // Copies exactly four entries, so levels needs at least four elements.
            powerLevels[i] = levels[i];
        }
    }

    final boolean isApproachClub() {
        // True for exactly the eight actions that assignClubGroup maps to a club type.
        return action == 17 || action == 18 || action == 1 || action == 2 || action == 3 || action == 19 || action == 20 || action == 0;
    }

    final void assignClubGroup() {
        // Action to club type: 1, 2 and 3 keep their number, 17 to 20 become 4 to 7, and 0 becomes
        // 8; other actions leave clubType unchanged.
        switch (action) {
            case 0:
                setClubType(8);
                break;
            case 1:
                setClubType(1);
                break;
            case 2:
                setClubType(2);
                break;
            case 3:
                setClubType(3);
                break;
            case 17:
                setClubType(4);
                break;
            case 18:
                setClubType(5);
                break;
            case 19:
                setClubType(6);
                break;
            case 20:
                setClubType(7);
                break;
            default:
                break;
        }
    }

    final boolean isSwingAction() {
        // These are the three swing actions chosen by setSwingAction.
        return action == 5 || action == 12 || action == 21;
    }

    final void assignClubFromType() {
        // Inverse of assignClubGroup; club type 0, which prepareShot sets, has no action and
        // leaves the current one.
        switch (clubType) {
            case 1:
                setAction(1);
                break;
            case 2:
                setAction(2);
                break;
            case 3:
                setAction(3);
                break;
            case 4:
                setAction(17);
                break;
            case 5:
                setAction(18);
                break;
            case 6:
                setAction(19);
                break;
            case 7:
                setAction(20);
                break;
            case 8:
                setAction(0);
                break;
            default:
                break;
        }
    }

    final void prepareShot() {
        // Clears the club type and picks the address animation: 6 for types 1 and 2, a random 13
        // or 14 for putts, a random 22 or 23 otherwise.
        setClubType(0);
        switch (shotType) {
            case 1:
            case 2:
                setAction(6);
                break;
            case 5:
                setAction(GolfCanvas.randomRange(13, 14));
                break;
            default:
                setAction(GolfCanvas.randomRange(22, 23));
                break;
        }

        // The live ball is switched off before the golfer is moved onto its position, and swing
        // power starts from 0.
        CourseScene.currentBall.deactivate();
        int i = CourseScene.currentBall.getPosition().x;
        int j = CourseScene.currentBall.getPosition().y;
        setPosition(i, j, CourseScene.currentBall.getPosition().z);
        // Reapplies the current angle as the roll angle.
        setRollAngle(getAngle());
        setSwingPower(0);
    }

    final void setSwingAction() {
        // Playback runs forward; the swing is 5 for type 1, 12 for putts and 21 for every other
        // type, including type 2.
        setForward(true);
        switch (shotType) {
            case 1:
                setAction(5);
                break;
            case 5: //Putt
                setAction(12);
                break;
            default:
                setAction(21);
                break;
        }
    }

    final boolean isPowerReached() {
        // isMidPowerReached uses equality, so it is true only on the exact frame index, while the
        // other two stay true once passed.
        return getFrameIndex() >= powerReachedThreshold[shotType];
    }

    final boolean isMidPowerReached() {
        return getFrameIndex() == midPowerThreshold[shotType];
    }

    final boolean isFarPowerReached() {
        return getFrameIndex() >= farThreshold[shotType];
    }

    final int getLoft() {
        return loftTable[shotType * 15 + cellIndex] & 0xffff;
    }

    final int computeLaunchSpeed(int i) {
        // Fixed-point percent scaling: i = 100 with powerScale 130 gives 100 * 256 * 130 / 100 =
        // 33280, shifted right by 8 to 130, so the table speed is multiplied by 1.30.
        int j = i * 256 * powerScale[powerLevels[0]] / 100 >> 8;
        return (speedTable[shotType * 15 + cellIndex] & 0xffff) * j / 100;
    }

    private final int powerDistance(int i) {
        // Reach grows with the square of power: a 200 club at power 50 reaches 200 * 2500 / 10000
        // = 50.
        return getClubDistance() * i * i / 10000;
    }

    final int findNextCell() {
        return findNextCellForward(cellIndex);
    }

    final int findNextCellForward(int i) {
        int j = i;
        // Checks at most fifteen steps, wrapping from 14 to 0, so the start cell itself is tested
        // last; -1 only when the whole row is disabled.
        for (int k = 15; k != 0; k--) {
            if (++j >= 15) {
                j = 0;
            }
            if (clubMask[shotType * 15 + j] != 0) {
                return j;
            }
        }

        return -1;
    }

    final int findPrevCell() {
        return findPrevCellBackward(cellIndex);
    }

    final int findPrevCellBackward(int i) {
        int j = i;
        for (int k = 15; k != 0; k--) {
            // Mirror of findNextCellForward, wrapping from 0 to 14.
            if (--j < 0) {
                j = 14;
            }
            if (clubMask[shotType * 15 + j] != 0) {
                return j;
            }
        }

        return -1;
    }

    private final int compareCellDistance(int ci, int ai) {
        // Returns only the sign of the difference in raw reach between the two cells of the
        // current shot type.
        int i = clubDistances[shotType * 15 + ci] - clubDistances[shotType * 15 + ai];
        if (i > 0) {
            return 1;
        }
        if (i != 0) {
            return -1;
        } else {
            return 0;
        }
    }

    final int findShotForDistance(int target) {
        // Returns 0 when the current cell already reaches target; otherwise searchForwardShot may
        // change cellIndex.
        if (powerForDistance(target) >= 0) {
            return 0;
        }
        return searchForwardShot(target);
    }

    private final int searchForwardShot(int target) {
            // Walks to previous usable cells for as long as each one reaches farther than the
            // current one, returning the first positive power; when none fits, cellIndex is
            // restored and -1 returned.
            int cellNum = cellIndex;
            int prev = findPrevCell();
            while (compareCellDistance(cellIndex, prev) < 0) {
                setCellIndex(prev);
                int shotNum = powerForDistance(target);
                if (shotNum > 0) {
                    return shotNum;
                }
                prev = findPrevCell();
            }
            setCellIndex(cellNum);
            return -1;
    }

    final int searchBackwardShot(int target) {
            // Mirror of searchForwardShot towards shorter cells; it restores cellIndex and returns
            // 0 when no cell fits.
            int nd = cellIndex;
            int ns = findNextCell();
            while (compareCellDistance(cellIndex, ns) > 0) {
                setCellIndex(ns);
                int shotNum = powerForDistance(target);
                if (shotNum > 0) {
                    return shotNum;
                }
                ns = findNextCell();
            }
            setCellIndex(nd);
            return 0;
    }

    final int chooseClubForTarget(Vector3D vi) {
        searchFlags = 0;
        int bestCell;
        // On the green only putts are considered, with cell 13 as the default; elsewhere type 0
        // with cell 0.
        if (isOnGreen()) {
            shotType = 5;
            bestCell = 13;
        } else {
            shotType = 0;
            bestCell = 0;
        }
        int dx = (vi.x - getTransX()) / 100;
        int dy = (vi.y - getTransY()) / 100;
        // Distance in the same hundredths-reduced units as clubDistances.
        int distance = Util3D.sqrt(dx * dx + dy * dy);
        int shotpower = 100;
        int tolerance = 100;
        cellIndex = 0;
        // Scans in rising index order, so the last usable cell that reaches the distance wins; if
        // none does, the default cell is kept at power 100.
        while (cellIndex < 15) {
            if (clubMask[shotType * 15 + cellIndex] != 0) {
                int power = powerForDistance(distance);
                if (power >= 0) {
                    bestCell = cellIndex;
                    shotpower = power;
                }
            }
            cellIndex++;
        }
        setCellIndex(bestCell);
        // Returns the reach of the chosen cell at the chosen power, which comes back close to the
        // input distance because powerForDistance inverts powerDistance.
        return powerDistance(shotpower);
    }

    final void setShotType(int i) {
        shotType = i;
        // Keeps the current cell when it is usable for the new type; otherwise moves to the next
        // usable one, or -1 if the row has none.
        if (clubMask[shotType * 15 + cellIndex] != 0) {
            return;
        }
        setCellIndex(findNextCell());
    }

    final void setCellIndex(int i) {
        cellIndex = i;
    }

    private final int powerForDistance(int dist) {
        int cd = getClubDistance();
        if (dist <= cd) {
            // Inverse of powerDistance: dist 50 on a 200 club gives sqrt(2500) = 50; -1 when the
            // cell cannot reach dist.
            return Util3D.sqrt(dist * 10000 / cd);
        }
        return -1;
    }

    private final int cellPowerForDistance(int dist) {
        // Same as powerForDistance but against the lie-adjusted reach.
        int cd = cellDistance(shotType, cellIndex);
        if (dist <= cd) {
            return Util3D.sqrt(dist * 10000 / cd);
        }
        return -1;
    }

    final int nextShotType() {
        // Only computes the neighbour type, cycling through 0 to 5; shotType itself is unchanged.
        int i = shotType + 1;
        if (i >= 6) {
            i = 0;
        }
        return i;
    }

    final int previousShotType() {
        int i = shotType - 1;
        if (i < 0) {
            i = 5;
        }
        return i;
    }

    private final void computeClubDistances() {
        // The helpers called per cell read shotType and cellIndex, so both are driven through
        // every cell and then restored.
        int saveShotType = shotType;
        int saveCell = cellIndex;
        Vector3D vi1 = null;
        Object obj = null;
        Vector3D v3d = new Vector3D();
        PhysicsBody it = new PhysicsBody(0, 0, 0);
        // A fresh test body launched from the origin with this vector; flights end when the body
        // deactivates.
        v3d.set(0, 0, 128);
        shotType = 0;
        while (shotType < 6) {
            cellIndex = 0;
            while (cellIndex < 15) {
                if (clubMask[shotType * 15 + cellIndex] != 0) {
                    it.resetPosition(0, 0, 0);
                    // Full power 100 scaled by this golfer's powerScale level.
                    int power = computeLaunchSpeed(100);
                    it.launch(v3d, power, getLoft(), 0, backspinForSpeed(power), 0, shotType);
                    int stuckCounter = 0;
                    // Putts pass contact flag 4; every other type passes 0.
                    int flags = shotType == 5 ? 4 : 0;
                    while (it.isActive()) {
                        int nextRemaining;
                        // Each frame spends a time budget of 256. Most substeps use it all at
                        // once; only a ground crossing splits it.
                        for (int remaining = 256; remaining != 0; remaining -= nextRemaining) {
                            it.update(remaining);
                            vi1 = it.getPosition();
                            Vector3D vi = it.getPrevPosition();
                            nextRemaining = remaining;
                            if (it.isInCollision()) {
                                // In contact, a y that has not changed for more than five
                                // consecutive substeps stops the flight.
                                if (vi1.y == vi.y) {
                                    stuckCounter++;
                                    if (stuckCounter > 5) {
                                        it.deactivate();
                                        break;
                                    }
                                } else {
                                    stuckCounter = 0;
                                }
                                it.setHeight(0);
                                it.removeNormalComponent(v3d);
                                it.setContact(v3d, flags);
                            } else if (vi1.z < 0) {
                                if (vi1.z - vi.z != 0) {
                                    nextRemaining = remaining * (0 - vi.z << 8) / (vi1.z - vi.z) >> 8;
                                }
                                it.restoreState();
                                it.update(nextRemaining);
                                it.contactAndResolve(v3d, flags);
                            }
                        }

                    }

                    // The cell's reach is where the test ball stopped along y, divided by 100.
                    clubDistances[shotType * 15 + cellIndex] = vi1.y / 100;
                }
                cellIndex++;
            }
            shotType++;
        }
        shotType = saveShotType;
        cellIndex = saveCell;
    }

    final int backspinForSpeed(int power) {
        int base = speedTable[shotType * 15 + cellIndex] & 0xffff;
        // A zero base speed returns 0, so no division by zero happens.
        if (base == 0) {
            return 0;
        } else {
            // Backspin scales with power relative to the table speed: power equal to the base
            // speed gives the table value.
            return (backspinTable[shotType * 15 + cellIndex] & 0xff) * power / base;
        }
    }

    final int getShotCount() {
        return shotCount;
    }

    final void setShotCount(int ni) {
        shotCount = ni;
    }

    final void setFinishAction() {
        switch (shotType) {
            case 1:
            case 2:
                setAction(7);
                break;
            case 5:
                setAction(15);
                break;
            default:
                setAction(24);
                break;
        }
    }

    final boolean isFinishAction() {
        // The three finish actions chosen by setFinishAction.
        return getAction() == 7 || getAction() == 15 || getAction() == 24;
    }

    private final boolean hasClub(int i) {
        return clubMask[shotType * 15 + i] != 0;
    }

    final int countCellsBetween(int idx) {
        // Counts usable cells stepping forward and backward from the current cell until idx; idx
        // must be 0 to 14 or neither loop reaches it, and idx equal to cellIndex returns 0.
        int forward = 0;
        int backward = 0;
        int i = cellIndex;
        while (i != idx) {
            if (hasClub(i++)) {
                forward++;
            }
            if (i >= 15) {
                i = 0;
            }
        }
        i = cellIndex;
        while (i != idx) {
            if (hasClub(i--)) {
                backward++;
            }
            if (i < 0) {
                i = 14;
            }
        }
        // Returns the shorter way: a positive forward count, or the backward count negated; ties
        // go forward.
        if (forward > backward) {
            forward = -backward;
        }
        return forward;
    }

    final int planApproachToHole() {
        // Off the green, -1 from searchShotForHole means no decision yet, reported as 0 so the
        // caller asks again.
        if (!isOnGreen()) {
            plannedPower = searchShotForHole();
            if (plannedPower == -1) {
                return 0;
            } else {
                return 1;
            }
        }
        CourseScene holeState = GolfCanvas.getHole();
        PhysicsBody currentBall = holeState.getBall();
        // On the green the aim point is the cup itself, and the golfer and swing are turned
        // towards it before the putt strength is tuned.
        holeState.holePos.x = holeState.cupPos.x;
        holeState.holePos.y = holeState.cupPos.y;
        holeState.aimTarget.set(currentBall.getPosition());
        holeState.aimTarget.set(currentBall.getPosition());
        aimAtPosition(holeState.cupPos);
        holeState.swing.setAngle(getAngle());
        // Distance in raw ball units, not divided by 100.
        int distanceToHole = Util3D.sqrt((currentBall.getPosition().x - holeState.cupPos.x) * (currentBall.getPosition().x - holeState.cupPos.x) + (currentBall.getPosition().y - holeState.cupPos.y) * (currentBall.getPosition().y - holeState.cupPos.y));
        System.out.println(new StringBuffer().append("distanceToHole = ").append(distanceToHole).toString());
        // clubDistances[89] is putt cell 14 (5 * 15 + 14), scaled by 100 to raw units; shorter
        // putts use cell 14, others cell 13.
        if (distanceToHole < clubDistances[89] * 100) {
            setCellIndex(14);
            plannedPower = estimateShotForCell(distanceToHole, 14);
        } else {
            setCellIndex(13);
            plannedPower = estimateShotForCell(distanceToHole, 13);
        }
        return 1;
    }

    final int estimateShotForCell(int target, int cIndex) {
        CourseScene s = GolfCanvas.getHole();
        // Linear first guess in percent: target 2000 raw units on a putt cell reaching 40 gives
        // 50.
        int currentShotPower = target / clubDistances[75 + cIndex];
        int lastStatus = 0;
        setCellIndex(cIndex); //Update cell index
        int loft = loftTable[shotType * 15 + cIndex] & 0xffff;
        // Up to 30 simulations, each moving the power by one and refining the aim. The first
        // crossing between short (bit 1) and long (bit 2) returns the lowest power that went long;
        // powers reaching 100 are capped at 100.
        for (int i = 0; i < 30; i++) {
            int aimAngle = getAngle();

            int currentStatus = simulateShotPathFast(computeLaunchSpeed(currentShotPower * Util3D.sqrt(s.liePercent() * 100) / 100), loft, aimAngle, s.cupPos.x, s.cupPos.y, target);
            if ((lastStatus & 2) != 0 && (currentStatus & 1) != 0) {
                return currentShotPower + 1;
            }
            if ((lastStatus & 1) != 0 && (currentStatus & 2) != 0) {
                return currentShotPower;
            }
            if ((currentStatus & 1) != 0) {
                currentShotPower++;
            }
            if ((currentStatus & 2) != 0) {
                currentShotPower--;
            }
            if (currentShotPower >= 100) {
                return 100;
            }
            lastStatus = currentStatus;
        }

        return currentShotPower;
    }

    final void resetShotState() {
        // Starts the search with no chosen cell, full candidate power and probeCount at -1, so the
        // first searchShotForHole call works on candidate 0.
        bestCell = -1;
        fallbackCell = -1;
        fallbackPower = -1;
        firstPass = true;
        overshot = false;
        candidatePower = 100;
        probeCount = -1;
        probeStep = -1;
    }

    private final int searchShotForHole() {
            CourseScene s = GolfCanvas.getHole();
            // Each call handles one step. Returning -1 means call again; decrementing probeCount
            // makes the next call repeat the same candidate, and firstPass = false keeps its aim
            // and club.
            shotType = 0;
            probeCount++; //Next position
            probeStep++; //Next step

            if(probeCount<5) { //Ensure we are within array
                int hx = GolfCanvas.getHole().aimXs[probeCount];
                int hy = GolfCanvas.getHole().aimYs[probeCount];
                PhysicsBody currentBall = s.getBall();
                // disH is the candidate's distance from the cup and dC the golfer's distance from
                // the cup, both in units of 100; dC divides by 10 before squaring.
                int distanceToHole = Math.abs(hx - s.cupPos.x);
                int distanceTo2Hole = Math.abs(hy - s.cupPos.y);
                int disH = Util3D.sqrt(distanceToHole * distanceToHole + distanceTo2Hole * distanceTo2Hole) / 100; //Expected Distance to Hole
                int dtc = Math.abs(s.cupPos.x - getTransX());
                int dtc2 = Math.abs(s.cupPos.y - getTransY());
                int dC = Util3D.sqrt((dtc / 10) * (dtc / 10) + (dtc2 / 10) * (dtc2 / 10)) / 10; //Distance from char to Ball
                // A candidate not closer to the cup than the golfer is skipped; probeCount has
                // already advanced, so the next call tries the next one.
                if (disH + 1 > dC) {
                    return -1; //Skip candidates no closer to the target than the char
                }
                // Picks the shot type from dC against 70% of the lie-adjusted reach of type 3 cell
                // 7, type 4 cell 11, then type 1 cell 11; types 3 and 4 aim at the cup instead of
                // the candidate.
                if (dC < cellDistance(3, 7) * 7 / 10) {
                    shotType = 3;
                    hx = s.cupPos.x;
                    hy = s.cupPos.y;
                } else if (dC < cellDistance(4, 11) * 7 / 10) {
                    shotType = 4;
                    hx = s.cupPos.x;
                    hy = s.cupPos.y;
                } else if (dC < cellDistance(1, 11) * 7 / 10) {
                    shotType = 1;
                }

                int dx = (hx - getTransX());
                int dy = (hy - getTransY());
                int dist = (Util3D.sqrt((dx / 10) * (dx / 10) + (dy / 10) * (dy / 10)) / 10); //Distance from char to candidate

                int shotPower = 100;
                // Only on a fresh candidate: turn towards the aim point and pick the last usable
                // cell that reaches it with the lie-adjusted reach.
                if (firstPass) {
                    probeStep = 0;
                    angleCorrection = 0;

                    s.holePos.x = hx;
                    s.holePos.y = hy;
                    s.aimTarget.set(currentBall.getPosition());
                    s.aimTarget.set(currentBall.getPosition());
                    aimAtPosition(s.holePos);
                    s.swing.setAngle(getAngle());
                    overshot = false;

                    candidatePower = 100;
                    for (cellIndex = 0; cellIndex < 15; cellIndex++) {
                        if (clubMask[shotType * 15 + cellIndex] != 0) {
                            int shotPow = cellPowerForDistance(dist);
                            if (shotPow >= 0) {
                                bestCell = cellIndex;
                                candidatePower = shotPow;
                            }
                        }
                    }
                }

                firstPass = true;
                if (bestCell != -1) {
                    int cSA = getAngle();
                    setCellIndex(bestCell);
                    int loft = loftTable[shotType * 15 + bestCell] & 0xffff;
                    int s_startPower = computeLaunchSpeed(
                            candidatePower * Util3D.sqrt(
                                    s.liePercent() * 100) / 100);
                    // Besides returning status bits, the simulation turns the golfer by
                    // angleCorrection.
                    int currentStatus = simulateShotPath(s_startPower, loft, cSA, hx, hy, dist);
                    if ((currentStatus & 2) != 0) {//Ball went beyond the target
                        // Bit 128 on any candidate after the first, or bit 64, stops tuning. The
                        // first such result retries once with the corrected aim; the retry is
                        // accepted after undoing the correction it added.
                        if ((((currentStatus & 128) != 0) && (probeCount != 0)) || ((currentStatus & 64) != 0)) {
                            if (probeStep == 0) {
                                probeCount--;
                                firstPass = false;
                                return -1;
                            } else {
                                setRollAngle(getAngle() - angleCorrection);
                                s.swing.setAngle(getAngle());
                                s.swing.reset();
                                setCellIndex(bestCell);
                                return candidatePower;
                            }
                        } else if (candidatePower > 10) {
                            candidatePower -= 5; //Yield lower power
                            overshot = true;
                            firstPass = false;
                            probeCount--;
                        }
                    }
                    if ((currentStatus & 1) != 0) {//Ball fell short of the target
                        // At 95 or more, or after any overshoot, power tuning stops and a longer
                        // cell is tried.
                        if ((candidatePower >= 95) || overshot) { //Power tuning exhausted, try a different club
                            if (dC < cellDistance(3, 7) * 7 / 10) {
                                shotType = 3;
                                hx = s.cupPos.x;
                                hy = s.cupPos.y;
                            } else if (dC < cellDistance(4, 11) * 7 / 10) {
                                shotType = 4;
                                hx = s.cupPos.x;
                                hy = s.cupPos.y;
                            } else if (dC < cellDistance(1, 11) * 7 / 10) {
                                shotType = 1;
                            }
                            // At or below the threshold cell for the shot type there is nothing
                            // longer to try, so this either stops as above (also on the last
                            // candidate) or falls through to the next candidate.
                            if (((shotType == 0 || shotType == 2) && bestCell <= 0)
                                    || (shotType == 1 && bestCell <= 11)
                                    || (shotType == 3 && bestCell <= 7)
                                    || (shotType == 4 && bestCell <= 11)) {
                                if ((((currentStatus & 128) != 0) && (probeCount != 0)) || ((currentStatus & 64) != 0) || probeCount==4) {
                                    if (probeStep == 0) {
                                        probeCount--;
                                        firstPass = false;
                                        return -1;
                                    } else {
                                        setRollAngle(getAngle() - angleCorrection);
                                        s.swing.setAngle(getAngle());
                                        s.swing.reset();
                                        setCellIndex(bestCell);
                                        return candidatePower;
                                    }
                                }
                            } else {
                                // Steps to the next lower cell index, restarting power at 70.
                                bestCell = bestCell - 1;
                                candidatePower = 70;
                                firstPass = false;
                                probeCount--;
                            }
                        } else {
                            // This branch runs only below 95, so the sum stays under 100 and the
                            // modulo leaves it unchanged.
                            candidatePower = (candidatePower + 5) % 100; //Raise power by 5
                            firstPass = false;
                            probeCount--;
                        }
                    }
                } else {
                //Ensure we always pick a direction
                if(probeCount==4) {
                    // With no cell found by the last candidate, the threshold cell for the shot
                    // type is used at full power.
                    switch(shotType) {
                        case 0:
                            setCellIndex(0);
                            break;
                        case 4:
                        case 1:
                            setCellIndex(11);
                            break;
                        case 3:
                            setCellIndex(7);
                            break;
                        }
                    return 100;
                    }
                }
            } else {
                //Launched when we run out of candidates
                //Ensure we always pick a direction

                if (fallbackCell != -1) {
                    // All five candidates are used up. shotType was reset to 0 at the top of the
                    // call, so without a fallback the switch picks cell 0 at power 100.
                    setCellIndex(fallbackCell);
                    return fallbackPower;
                } else {
                    switch (shotType) {
                        case 0:
                            setCellIndex(0);
                            break;
                        case 4:
                        case 1:
                            setCellIndex(11);
                            break;
                        case 3:
                            setCellIndex(7);
                            break;
                    }
                    return 100;
                }
            }
        
        return -1;
    }

    private final int simulateShotPath(int power, int test_tolerance, int test_yMax, int test_x, int test_y, int test_dist) {
        int settleCounter = 0;
        int vec[] = new int[1];
        CourseScene s = GolfCanvas.getHole();
        int simulationStatus = 0;

        //Extract Data for Isolated Run
        PhysicsBody simBallState = new PhysicsBody(0, 0, 0);
        // Works on a copy of the live ball with the hole's wind, launched along the normal of its
        // resting surface cell, or along launchVector when it has none.
        simBallState.copyFrom(s.getBall());
        simBallState.setWind(s.impulseX, s.impulseY);
        if (simBallState.getSurfaceIndex() < 0) {
            simBallState.launch(s.launchVector, power, test_tolerance, test_yMax, backspinForSpeed(power), 0, getShotType());
        } else {
            simBallState.launch(s.getCellNormal(simBallState.getSurfaceIndex()), power, test_tolerance, test_yMax, backspinForSpeed(power), 0, getShotType());
        }
        while (true) {
            // Frames of 256 time units; rollBall in contact and traceBall in flight each return
            // the time they used and write a code into vec[0].
            for (int remaining = 256; remaining != 0; ) {
                simBallState.update(remaining);
                int delta = 0;
                vec[0] = delta;
                if (simBallState.isInCollision()) {
                    delta = s.rollBall(simBallState, remaining, vec);
                } else {
                    delta = s.traceBall(simBallState, remaining, vec);
                }
                // Codes -10000 and -20000 end the run early with bit 4 or 8, judging only short or
                // long against the golfer's position and returning before any aim correction.
                if (vec[0] == -10000 || vec[0] == -20000) {
                    if (vec[0] == -10000) {
                        simulationStatus |= 4;
                    } else {
                        simulationStatus |= 8;
                    }
                    //Flight ended early: only mark whether the ball got beyond the target
                    int dx = Math.abs(simBallState.getPosition().x - getTransX());
                    int dy = Math.abs(simBallState.getPosition().y - getTransY());
                    if (Util3D.sqrt(dx * dx + dy * dy) / 100 > test_dist) {
                        simulationStatus |= 0x2;
                    } else {
                        simulationStatus |= 0x1;
                    }
                    return simulationStatus;
                }
                remaining -= delta;
            }

            if (simBallState.isBarelyMoving()) {
                settleCounter++;
            } else {
                settleCounter = 0;
            }

            // The ball counts as settled after more than five consecutive barely-moving frames.
            if (settleCounter > 5) {
                break;
            }
        }

               angleCorrection = angleDifference(getTransX(), getTransY(), test_x, test_y, simBallState.getPosition().x, simBallState.getPosition().y); //How far off was our shot?           
               // A worked clamp: a correction of -57 becomes signOf(-57) * 40 = -40.
               angleCorrection = (Math.abs(angleCorrection) > 40) ? signOf(angleCorrection) * 40 : angleCorrection; //Clamp to +/- 40
            
               setRollAngle(getAngle() + angleCorrection); //Adjust angle to aim for hole
                s.swing.setAngle(getAngle());
                s.swing.reset();

                //Determine End Distance 2 Hole
                int dx = Math.abs(simBallState.getPosition().x - test_x);
                int dy = Math.abs(simBallState.getPosition().y - test_y);
                int holeDistance = Util3D.sqrt(dx * dx + dy * dy) / 100;
                //Get surface from shot
                switch (s.surfaceSlot(simBallState.getSurfaceIndex())) {
                    case 0:
                        simulationStatus |= 0x80;
                        break;
                    case 3:
                        simulationStatus |= 0x10;
                        break;
                    case 4:
                        simulationStatus |= 0x40;
                        break;
                    case 5:
                        simulationStatus |= 0x20;
                        break;
                }

                dx = Math.abs(simBallState.getPosition().x - getTransX());
                dy = Math.abs(simBallState.getPosition().y - getTransY());
                int ballDist = Util3D.sqrt(dx * dx + dy * dy) / 100;
                // test_dist is in units of 100, matching ballDist here.
                if (ballDist > test_dist) {
                    simulationStatus |= 0x2; //Ball is beyond our target
                } else {
                    simulationStatus |= 0x1; //Ball is short of our target
                }         

         return simulationStatus;
     }

    private final int simulateShotPathFast(int power, int test_tolerance, int test_yMax, int test_x, int test_y, int test_dist) {
        int settleCounter = 0;
        int vec[] = new int[1];
        CourseScene s = GolfCanvas.getHole();
        int simulationStatus = 0;

        //Extract Data for Isolated Run
        PhysicsBody simBallState = new PhysicsBody(0, 0, 0);
        simBallState.copyFrom(s.getBall());
        simBallState.setWind(s.impulseX, s.impulseY);
          if (simBallState.getSurfaceIndex() < 0) {
            simBallState.launch(s.launchVector, power, test_tolerance, test_yMax, backspinForSpeed(power), 0, getShotType());
        } else {
            simBallState.launch(s.getCellNormal(simBallState.getSurfaceIndex()), power, test_tolerance, test_yMax, backspinForSpeed(power), 0, getShotType());
        }
        while (true) {
            // Unlike simulateShotPath, every substep goes through rollBall, there is no early
            // exit, no clamp and no surface bits.
            for (int remaining = 256; remaining != 0; ) {
                simBallState.update(remaining);
                int delta = 0;
                vec[0] = delta;
                delta = s.rollBall(simBallState, remaining, vec);
                remaining -= delta;
            }
            if (simBallState.isBarelyMoving()) {
                settleCounter++;
            } else {
                settleCounter = 0;
            }
            if (settleCounter > 5) {
                break;
            }
        }

           // The unclamped correction is applied to the golfer and the swing each call, so
           // repeated calls keep refining the aim.
           int correction = angleDifference(getTransX(), getTransY(), test_x, test_y, simBallState.getPosition().x, simBallState.getPosition().y); //How far off was our shot?                                      
           setRollAngle(getAngle() + correction); //Adjust angle to aim for hole
           s.swing.setAngle(getAngle());
           s.swing.reset();

            //Determine End Distance 2 Hole
            int dx = Math.abs(simBallState.getPosition().x - test_x);
            int dy = Math.abs(simBallState.getPosition().y - test_y);
            int holeDistance = Util3D.sqrt(dx * dx + dy * dy) / 100;

            dx = Math.abs(simBallState.getPosition().x - getTransX());
            dy = Math.abs(simBallState.getPosition().y - getTransY());
            // Not divided by 100, so test_dist must be in raw units, as estimateShotForCell passes
            // it.
            int ballDist = Util3D.sqrt(dx * dx + dy * dy);
            if (ballDist > test_dist) {
                simulationStatus |= 0x2; //Ball is beyond our target
            } else {
                simulationStatus |= 0x1; //Ball is short of our target
            }

        return simulationStatus;
    }

    private static final int angleDifference(int x, int y, int hb_x, int hb_y, int bx, int by) {
        // Bearing from (x, y) to the intended point minus the bearing to where the ball ended, in
        // angleTo's units.
        return CourseScene.angleTo(hb_x - x, hb_y - y) - CourseScene.angleTo(bx - x, by - y);
    }

    final int cellDelta(int idx) {
        return swingCounter - idx;
    }

    final int cellDeltaSlot(int idx) {
        // A swing count of 1 always gives slot 0.
        if (swingCounter == 1) {
            return 0;
        }
        int offset = cellDelta(idx);
        // Every branch equals offset + 4: -3 gives 1, 3 gives 7 and 5 gives 9, while offsets below
        // -4 give negative slots.
        switch (offset) {
            case -3:
                return 1;
            case -2:
                return 2;
            case -1:
                return 3;
            case 0:
                return 4;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
        }
        return 8 + offset - 4;
    }

    final int cellDeltaToAdvance(int idx) {
        // Slots 0 to 2 give 1 and slot 3 gives 2; every other slot, negatives included, gives 8.
        switch (cellDeltaSlot(idx)) {
            case 0:
            case 1:
            case 2:
                return 1;
            case 3:
                return 2;
        }
        return 8;
    }

    private static int signOf(int k) {
        // Zero counts as negative; the clamp in simulateShotPath only calls it for magnitudes
        // above 40.
        return k <= 0 ? -1 : 1;
    }

    final int maxAvailableDistance() {
        // Returns the reach of the lowest-index usable cell of the current type, or 0 when the row
        // is empty.
        for (int i = 0; i < 15; i++) {
            if (hasClub(i)) {
                return clubDistances[shotType * 15 + i];
            }
        }
        return 0;
    }

    final void aimAtPosition(Vector3D aim) {
            Vector3D vi1 = CourseScene.currentBall.getPosition();
            // Bearing from the live ball to the aim point, offset by -1024 before it becomes the
            // roll angle.
            setRollAngle(CourseScene.angleTo(aim.x - vi1.x, aim.y - vi1.y) - 1024);
    }

}
