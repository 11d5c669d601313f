/*
 * Draws the in-game heads-up display of a golf course scene as 23 Sprite2 panels, one per bit of a
 * visibility mask. setFlags changes the mask and marks any panel whose visibility flipped as
 * dirty. paintHud then paints every panel that is visible or dirty, clears its dirty state, and
 * finishes with the message box. Several panels read live state from the shared CourseScene and
 * the static banner atlas. The club wheel keeps an Interpolator angle that eases toward the
 * selected club. The swing meter state is built up by recordSwing and cleared by resetSwing.
 */
import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class GameHud {
  /**
   * Ring of 15 wheel slots holding cell indices. resetClubWheel fills only slots 0, 1, 2, 13 and
   * 14, that is the current cell and two neighbours on each side.
   */
  int[] wheelCells = new int[15];
  int lastCell;
  private CourseScene scene;
  private Sprite2[] sprites;
  /**
   * Bit i controls sprites[i], so bit 22 (4194304) is the message box.
   */
  private int flags;
  private boolean enabled;
  Interpolator wheelAngle = new Interpolator();
  int wheelCell;
  private int swingIndex;
  private int stepCount;
  /**
   * Per-direction wobble offsets of the meter dots, kept within -3..3 by paintHud.
   */
  private int[] dotX = new int[4];
  private int[] dotY = new int[4];
  /**
   * Unit steps for directions 0..3: right, up (screen y decreases), left, down.
   */
  private static int[] stepDx = { 1, 0, -1, 0 };
  private static int[] stepDy = { 0, -1, 0, 1 };
  static Banner banner;
  private String[] lines;
  private int textHeight;
  private int textWidth;
  /**
   * Counts down once per paintMessage call while the message flashes, starting from 12.
   */
  private int blinkTimer;
  private int align;
  private int messageId;
  private Font font;

  final void setEnabled(boolean on) { enabled = on; }
  final int getVisibleFlags() { return flags; }

  GameHud(CourseScene scene) {
    this.scene = scene;
    sprites = new Sprite2[23];
    for (int i = 0; i < 23; i++) {
      sprites[i] = new Sprite2(this);
    }
    sprites[0].setupClubPanel();
    sprites[1].setupPercentPanel();
    sprites[2].setupWindPanel();
    sprites[3].setupHolePanel();
    sprites[4].setupDistancePanel();
    sprites[6].setupShotPanel();
    sprites[5].setupSwingPanel();
    sprites[7].setupHintPanel();
    sprites[8].setupScrollPanel();
    sprites[9].setupTextRow();
    sprites[10].setupTextRow();
    sprites[11].setupLabelRow();
    sprites[12].setupLabelRow();
    sprites[13].setupLabelRow();
    sprites[14].setupLabelRow();
    sprites[15].setupLabelRow();
    sprites[16].setupLabelRow();
    sprites[17].setupLabelRow();
    sprites[18].setupLabelRow();
    sprites[19].setupLabelRow();
    sprites[20].setupLabelRow();
    sprites[21].setupMeterPanel();
    sprites[22].setupMessageBox();
  }

  final boolean hasFlag(int flag) {
    return (flags & flag) != 0;
  }

  /**
   * Mode 0 replaces the mask, 1 ORs bits in and 2 clears them. Any other mode leaves the mask
   * alone but still resyncs the sprites. Only panels whose visibility actually changes are marked
   * dirty, so repeated calls with the same bits cause no repaint.
   */
  final void setFlags(int flags, int mode) {
    int mask = 1;
    switch (mode) {
    case 0:
      this.flags = flags;
      break;
    case 1:
      this.flags |= flags;
      break;
    case 2:
      this.flags &= ~flags;
      break;
    }
    for (int i = 0; i < 23; i++) {
      boolean visible = (this.flags & mask) != 0;
      if (sprites[i].visible ^ visible) {
        sprites[i].visible = visible;
        sprites[i].dirty = true;
      }
      mask <<= 1;
    }
  }

  /**
   * A panel is painted while visible, or once more after being hidden because it is still dirty.
   * Painting always clears dirty. The swing control is switched off first and only panels 5 and 7,
   * or panel 6 outside the listed phases, turn it back on, so it stays enabled only while one of
   * those panels is showing.
   */
  final void paintHud(Graphics g) {
    GolfPlayer player = scene.getCurrentPlayer();
    PhysicsBody ball = CourseScene.currentBall;
    int surface = scene.surfaceSlot(ball.getSurfaceIndex());
    // The clip is reset to the full 176x220 screen, because banner drawing may narrow it.
    g.setClip(0, 0, 176, 220);
    g.setFont(GolfCanvas.fontBoldSmall);
    scene.swing.setEnabled(false);
    Sprite2 sprite = sprites[8];
    if ((sprite.visible || sprite.dirty) && sprite.y > 10) {
      sprite.clearDirty();
    }
    sprite = sprites[5];
    if ((sprite.visible || sprite.dirty) && enabled) {
      scene.swing.setEnabled(true);
      sprite.clearDirty();
    }
    sprite = sprites[6];
    if ((sprite.visible || sprite.dirty) && enabled) {
      int distance;
      int percent;
      switch (scene.phase) {
      case 1:
      case 9:
      case 17:
      case 18:
      case 23:
        // Shot power is in hundredths of a yard. For example, power 15000 with a 200-yard club
        // shows 150 and 75%.
        distance = scene.shotPower / 100;
        percent = scene.shotPower / scene.currentPlayer.getClubDistance();
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(distance).append(" ").append(GolfCanvas.getString(95)).toString(), sprite.x, sprite.y - 66, 17);
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(player.getCellName()).append(" (").append(percent).append("%").append(")").toString(), sprite.x, sprite.y - 51, 17);
        break;
      default:
        scene.swing.setEnabled(true);
        break;
      }
      sprite.clearDirty();
    }
    sprite = sprites[1];
    if (sprite.visible || sprite.dirty) {
      banner.draw(g, 22, sprite.x, sprite.y, 0, 0, 0);
      g.setClip(0, 0, 176, 220);
      // The lie image is the frame after index 0 selected by the ball's surface slot, drawn over
      // the frame-22 background.
      banner.draw(g, 0 + surface, sprite.x, sprite.y, 0, 0, 0);
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(scene.liePercent()).append("%").toString(), sprite.x + 133, sprite.y + 203, 17);
      sprite.clearDirty();
    }
    sprite = sprites[0];
    if ((sprite.visible || sprite.dirty) && scene.currentPlayer.inPlay) {
      banner.draw(g, 21, sprite.x, sprite.y, 0, 0, 0);
      drawClubWheel(g);
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, GolfCanvas.getString(110 + player.getCellIndex()), sprite.x + 88, sprite.y + 188, 17);
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(player.getClubDistance()).append(" yds").toString(), sprite.x + 74, sprite.y + 203, 24);
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, player.getShotTypeName(), sprite.x + 94, sprite.y + 203, 17);
      sprite.clearDirty();
    }
    sprite = sprites[3];
    if (sprite.visible || sprite.dirty) {
      if (GolfCanvas.gameType == 5) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(GolfCanvas.getString(289)).append(GolfCanvas.holeIndex + 1).toString(), sprite.x + 3, sprite.y + 3, 20);
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, GolfCanvas.getString(290 + GolfCanvas.holeIndex), sprite.x + 3, sprite.y + 16, 20);
      } else {
        if (!player.inPlay && scene.spinnerActive) {
          // Eight spinner frames (46..53), advanced by one on every paint and wrapped back to 0
          // after 7.
          banner.draw(g, 46 + CourseScene.spinnerFrame, 11, 209, 0, 0, 0);
          CourseScene.spinnerFrame++;
          if (CourseScene.spinnerFrame > 7) {
            CourseScene.spinnerFrame = 0;
          }
        }
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(GolfCanvas.getString(340)).append(player.getSwingCount() + 1).append(" ").append(GolfCanvas.getString(150)).append(" ").append(scene.holeLabel).toString(), sprite.x + 3, sprite.y + 3, 20);
      }
      sprite.clearDirty();
    }
    sprite = sprites[2];
    if (sprite.visible || sprite.dirty) {
      scene.weather.update(sprite.x + 157);
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(scene.windSpeed).append(" ").append(GolfCanvas.getString(94)).toString(), sprite.x + 176 - 3, sprite.y + 3, 24);
      sprite.clearDirty();
    }
    sprite = sprites[4];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(GolfCanvas.getString(336)).append(ball.distanceTo(player.getTargetX(), player.getTargetY())).append(" yds").toString(), sprite.x + 176 - 3, sprite.y + 3, 24);
      sprite.clearDirty();
    }
    sprite = sprites[9];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.infoLine, sprite.x + 171, sprite.y + 203, 40);
      sprite.clearDirty();
    }
    sprite = sprites[10];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.currentPlayer.getName(), sprite.x + 171, sprite.y + 203, 40);
      sprite.clearDirty();
    }
    sprite = sprites[11];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, GolfCanvas.getString(90), sprite.x + 176, sprite.y + 50, 40);
      sprite.clearDirty();
    }
    sprite = sprites[12];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, new StringBuffer().append(GolfCanvas.getString(45)).append(" ").append(GolfCanvas.holeIndex + 1).toString(), sprite.x + 176, sprite.y + 65, 40);
      sprite.clearDirty();
    }
    sprite = sprites[13];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.holeTitle, sprite.x + 176, sprite.y + 80, 40);
      sprite.clearDirty();
    }
    sprite = sprites[14];
    if (sprite.visible || sprite.dirty) {
      GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.players[0].getName(), sprite.x + 176, sprite.y + 95, 40);
      sprite.clearDirty();
    }
    // The second player's row is skipped entirely in single-player games, so its dirty flag is not
    // cleared here.
    if (scene.playerCount > 1) {
      sprite = sprites[15];
      if (sprite.visible || sprite.dirty) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.players[1].getName(), sprite.x + 176, sprite.y + 110, 40);
        sprite.clearDirty();
      }
    }
    sprite = sprites[16];
    if (sprite.visible || sprite.dirty) {
      // The row's dirty flag is cleared even when there is no message for it, so an empty row is
      // never drawn.
      if (scene.messageCount > 0) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.messages[0], sprite.x + 176, sprite.y + 60, 40);
      }
      sprite.clearDirty();
    }
    sprite = sprites[17];
    if (sprite.visible || sprite.dirty) {
      if (scene.messageCount > 1) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.messages[1], sprite.x + 176, sprite.y + 75, 40);
      }
      sprite.clearDirty();
    }
    sprite = sprites[18];
    if (sprite.visible || sprite.dirty) {
      if (scene.messageCount > 2) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.messages[2], sprite.x + 176, sprite.y + 90, 40);
      }
      sprite.clearDirty();
    }
    sprite = sprites[19];
    if (sprite.visible || sprite.dirty) {
      if (scene.messageCount > 3) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.messages[3], sprite.x + 176, sprite.y + 105, 40);
      }
      sprite.clearDirty();
    }
    sprite = sprites[20];
    if (sprite.visible || sprite.dirty) {
      if (scene.messageCount > 4) {
        GolfCanvas.drawOutlinedText(g, 16777215, 2694300, scene.messages[4], sprite.x + 176, sprite.y + 120, 40);
      }
      sprite.clearDirty();
    }
    sprite = sprites[21];
    if (sprite.visible || sprite.dirty) {
      banner.draw(g, 24, sprite.x, sprite.y, 0, 0, 0);
      // A negative swingIndex (-100 after resetSwing) gives no matching direction. Otherwise two
      // adjacent directions light up. For example, index 7 gives winner 3 and loser (3+1)&3 = 0,
      // while an even index such as 4 lights only direction 2.
      int winner = swingIndex >> 1;
      int loser = winner < 0 ? winner : winner + (swingIndex & 1) & 3;
      for (int i = 0; i < 4; i++) {
        if (i == winner || i == loser) {
          // The step grows with stepCount: 1 for counts 0..2 and 2 for counts 3..6.
          int max = (stepCount + 1 >> 2) + 1;
          dotX[i] += max * stepDx[i];
          // Keeps the sign but wraps the magnitude into 0..3. For example, 3 + 2 = 5 becomes 1.
          dotX[i] = (dotX[i] < 0 ? -1 : 1) * (Math.abs(dotX[i]) & 3);
          dotY[i] += max * stepDy[i];
          dotY[i] = (dotY[i] < 0 ? -1 : 1) * (Math.abs(dotY[i]) & 3);
          banner.draw(g, i + 29, sprite.x, sprite.y, 0, 0, 0);
          banner.draw(g, i + 37, sprite.x + dotX[i], sprite.y + dotY[i], 0, 0, 0);
        } else {
          banner.draw(g, i + 25, sprite.x, sprite.y, 0, 0, 0);
          banner.draw(g, i + 33, sprite.x, sprite.y, 0, 0, 0);
        }
      }
      GolfCanvas.drawOutlinedText(g, 16777215, 0, GolfCanvas.getString(224), sprite.x + 157, sprite.y + 167, 17);
      sprite.clearDirty();
    }
    sprite = sprites[7];
    if ((sprite.visible || sprite.dirty) && enabled) {
      scene.swing.setEnabled(true);
      sprite.clearDirty();
    }
    paintMessage(g);
  }

  final void paintMessage(Graphics g) {
    Sprite2 sprite = sprites[22];
    if (sprite.visible || sprite.dirty) {
      // The box is filled first. For alignments 4 and 8 a corner frame is drawn at the right or
      // left bottom edge, and a divider line is drawn along the bottom.
      GolfCanvas.fillBlock(g, sprite.x, sprite.y, textWidth, textHeight, 2030043136);
      switch (align) {
      case 4:
        banner.draw(g, 42, sprite.x + textWidth, sprite.y + textHeight, 3, 0, 0);
        break;
      case 8:
        banner.draw(g, 42, sprite.x, sprite.y + textHeight, 2, 0, 0);
        break;
      }
      g.setColor(-10404);
      g.drawLine(sprite.x, sprite.y + textHeight, sprite.x + textWidth - 1, sprite.y + textHeight);
      g.setFont(font);
      if (blinkTimer > 0) {
        blinkTimer--;
      }
      // During a blink, bit 1 of the timer alternates every two paints. When it is set the text
      // keeps the line colour instead of white, which makes it flash.
      if ((blinkTimer & 2) < 2) {
        g.setColor(16777215);
      }
      for (int i = 0, y = sprite.y + 2; i < lines.length; i++, y += font.getHeight()) {
        // Each line is centred horizontally in the box (HCENTER|TOP) and stacked by the font
        // height, starting 2 pixels below the top.
        g.drawString(lines[i], sprite.x + (textWidth >> 1), y, 17);
      }
      sprite.clearDirty();
    }
  }

  /**
   * Snaps the swing, shot and hint panels (5, 6, 7) to one point and sets each one's velocity to
   * its offset from its home position. Their dirty flags are cleared, so nothing is repainted
   * until the visibility mask or a later paint changes them.
   */
  final void placeSprites(int x, int y) {
    Sprite2 sprite = sprites[5];
    sprite.startX = x;
    sprite.startY = y;
    sprite.x = x;
    sprite.y = y;
    sprite.velX = x - sprite.homeX;
    sprite.velY = y - sprite.homeY;
    sprite.dirty = false;
    sprite = sprites[6];
    sprite.startX = x;
    sprite.startY = y;
    sprite.x = x;
    sprite.y = y;
    sprite.velX = x - sprite.homeX;
    sprite.velY = y - sprite.homeY;
    sprite.dirty = false;
    sprite = sprites[7];
    sprite.startX = x;
    sprite.startY = y;
    sprite.x = x;
    sprite.y = y;
    sprite.velX = x - sprite.homeX;
    sprite.velY = y - sprite.homeY;
    sprite.dirty = false;
  }

  final void resetClubWheel() {
    GolfPlayer player = scene.currentPlayer;
    lastCell = player.getCellIndex();
    wheelCell = lastCell;
    // The wheel angle is reset to zero, so the current cell sits at the front of the wheel.
    wheelAngle.start(0, 4, 0);
    wheelCells[0] = lastCell;
    wheelCells[1] = player.findNextCellForward(wheelCells[0]);
    wheelCells[2] = player.findNextCellForward(wheelCells[1]);
    wheelCells[14] = player.findPrevCellBackward(wheelCells[0]);
    wheelCells[13] = player.findPrevCellBackward(wheelCells[14]);
  }

  /**
   * Uses 4096 units per circle, with each of the 15 cells spaced 273 units apart (15*273 = 4095).
   * When the selected cell changes, the target angle moves by 273 per cell between them. The
   * target is then wrapped to whichever equivalent angle is nearer the current value, so the wheel
   * turns the short way.
   */
  private final void drawClubWheel(Graphics g) {
    GolfPlayer p = scene.currentPlayer;
    if (lastCell != p.getCellIndex()) {
      int gap = wheelAngle.getTarget() - 273 * p.countCellsBetween(lastCell);
      lastCell = p.getCellIndex();
      int val = wheelAngle.getValue();
      int g2 = gap;
      // bring the target just above and just below the current angle, then take the nearer one
      for (; gap > val; gap -= 4096) ;
      while (gap < val) {
        gap += 4096;
      }
      int d1 = gap - val;
      while (g2 < val) {
        g2 += 4096;
      }
      while (g2 > val) {
        g2 -= 4096;
      }
      int d2 = val - g2;
      if (d1 > d2) {
        gap = g2;
      }
      wheelAngle.start(gap, 1, 128);
    }
    wheelAngle.update();
    int val = wheelAngle.getValue();
    int cell = wheelCell;
    // Whole steps of 273 are counted, truncated toward zero. These decide how many cells the wheel
    // has turned past wheelCell in either direction.
    int steps = val / 273;
    boolean reverse = val < 0;
    if (reverse) {
      for (int i = 0, n = -steps; i < n; i++) cell = p.findPrevCellBackward(cell);
    } else {
      for (int i = 0; i < steps; i++) cell = p.findNextCellForward(cell);
    }
    int count = 0;
    int[] angles = new int[3];
    if (reverse) {
      // The angle is normalised into about -2048..2048. The 15 slot angles are then walked, and
      // only those within 268 units of the front (0) are kept as visible.
      for (;val < -2048; val += 4096) ;
      for (int i = 0; i < 15; i++, val += 273) {
        if (val > 2048) val -= 4096;
        if (val > -273 + 5 && val < 273 - 5) { angles[count++] = val; }
      }
    } else {
      for (;val > 2048; val -= 4096) ;
      for (int i = 0; i < 15; i++, val -= 273) {
        if (val < -2048) val += 4096;
        if (val > -273 + 5 && val < 273 - 5) { angles[count++] = val; }
      }
    }
    boolean moved;
    // A bubble sort orders the visible angles: descending when turning forward and ascending in
    // reverse, so cells are drawn in wheel order.
    do {
      moved = false;
      for (int i = 0; i < count - 1; i++) {
        if (reverse && angles[i] > angles[i + 1] || !reverse && angles[i] < angles[i + 1]) {
          int v = angles[i];
          angles[i] = angles[i + 1];
          angles[i + 1] = v;
          moved = true;
        }
      }
    } while (moved);
    for (int i = 0; i < count; i++) {
      // The front of the wheel (angle 0) lands at (0, 0). The x radius of 500 centred at -500 and
      // the y radius of 80 flatten the circle into a wide ellipse. Util3D sin and cos return
      // values scaled by 4096, hence the shift by 12.
      int x = -500 + (500 * Util3D.cos(angles[i]) >> 12);
      int y = 0 + (80 * Util3D.sin(angles[i]) >> 12);
      banner.draw(g, 6 + cell, x, y, 0, 0, 0);
      cell = reverse ? p.findPrevCellBackward(cell) : p.findNextCellForward(cell);
    }
  }

  final void resetSwing() {
    stepCount = 0;
    // A negative sentinel means no direction has been recorded yet.
    swingIndex = -100;
    for (int i = 0; i < 4; i++) {
      dotX[i] = 0;
      dotY[i] = 0;
    }
  }

  /**
   * The first call fixes the direction. Each repeat of the same direction counts up to at most 6,
   * and any different direction clears everything instead of switching to it.
   */
  final void recordSwing(int index) {
    if (swingIndex < 0) {
      swingIndex = index;
      stepCount++;
    } else if (index != swingIndex) {
      resetSwing();
    } else if (stepCount < 6) {
      stepCount++;
    }
  }

  final int getSwingAngle() {
    if (swingIndex < 0) return 0;
    // Eight directions of 512 units each make a full 4096-unit circle. For example, index 3 gives
    // 1536.
    return swingIndex * 512;
  }

  final int getStepCount() {
    if (stepCount < 0) return 0;
    return stepCount;
  }

  final void setMessage(int index, int y, Font font, int anchor) {
    messageId = index;
    layoutMessage(GolfCanvas.getString(index), y, font, anchor);
  }

  /**
   * Splits the message on newlines. The box is the widest line plus 8 pixels wide and 4 pixels
   * plus one font height per line tall, and any running blink is stopped.
   */
  private final void layoutMessage(String msg, int y, Font font, int anchor) {
    Sprite2 sprite = sprites[22];
    char[] chars = msg.toCharArray();
    int newlines = 1;
    for (int i = 0; i < msg.length(); i++) {
      if (chars[i] == '\n') newlines++;
    }
    this.font = font;
    textWidth = 0;
    textHeight = 4 + newlines * this.font.getHeight();
    blinkTimer = 0;
    this.align = anchor;
    this.lines = new String[newlines];
    int lastNL = 0;
    for (int i = 0; i < newlines; i++) {
      int nl = msg.indexOf('\n', lastNL);
      if (nl < 0) nl = msg.length();
      lines[i] = new String(chars, lastNL, nl - lastNL);
      lastNL = nl + 1;
      int w = this.font.stringWidth(lines[i]);
      if (w > textWidth) textWidth = w;
    }
    textWidth += 8;
    switch (anchor) {
    case 4:
      // The box sits five velocity steps off-screen, so five steps bring it to its start. For
      // example, width 100 gives velX 21 and homeX -105, which reaches 0 after five steps. With
      // anchor 8 it is homeX 181, which reaches startX 76.
      sprite.velX = textWidth / 5 + 1;
      sprite.homeX = -sprite.velX * 5;
      sprite.startX = 0;
      break;
    case 8:
      sprite.velX = -(textWidth / 5) - 1;
      sprite.homeX = 176 - textWidth - sprite.velX * 5;
      sprite.startX = 176 - textWidth;
    }
    // For anchors other than 4 and 8, homeX keeps whatever value the previous message left.
    sprite.x = sprite.homeX;
    sprite.velY = 0;
    sprite.homeY = y;
    sprite.startY = y;
    sprite.y = sprite.homeY;
    // Shows the message box by ORing in bit 22.
    setFlags(4194304, 1);
  }

  final void startBlink() {
    // A blink already running is not restarted.
    if (blinkTimer == 0) blinkTimer = 12;
  }

  final boolean isMessageShown() {
    Sprite2 s = sprites[22];
    // A hidden box that is still dirty counts as shown until it has been painted one more time.
    return s.visible || s.dirty;
  }

  final int getMessageId() { return messageId; }
}
