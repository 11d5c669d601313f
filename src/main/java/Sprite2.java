/**
 * HUD panel that slides between its home (off screen) and its start (shown) position
 */
class Sprite2 {
  boolean visible;
  boolean dirty;
  int x;
  int y;
  int homeX;
  int homeY;
  int startX;
  int startY;
  int velX;
  int velY;

  Sprite2(GameHud hud) {
  }

  // five steps from home to start
  private final void place(int hx, int hy, int sx, int sy) {
    homeX = hx;
    homeY = hy;
    startX = sx;
    startY = sy;
    velX = (sx - hx) / 5;
    velY = (sy - hy) / 5;
    x = hx;
    y = hy;
  }

  final void setupClubPanel() { place(0, 60, 0, 0); }
  final void setupPercentPanel() { place(0, 60, 0, 0); }
  final void setupWindPanel() { place(0, -40, 0, 0); }
  final void setupHolePanel() { place(0, -40, 0, 0); }
  final void setupDistancePanel() { place(0, -40, 0, 14); }
  final void setupShotPanel() { place(88, 260, 88, 110); }
  final void setupSwingPanel() { place(88, 260, 88, 110); }
  final void setupHintPanel() { place(88, 260, 88, 110); }
  final void setupScrollPanel() { place(0, 120, 0, 20); }
  final void setupTextRow() { place(180, 0, 0, 0); }
  final void setupLabelRow() { place(180, 0, 0, 0); }
  final void setupMeterPanel() { place(-180, 0, 0, 0); }
  final void setupMessageBox() { place(-180, 0, 0, 0); }

  // one step towards where the panel goes; it stays dirty until it gets there
  final void clearDirty() {
    int tx = visible ? startX : homeX;
    int ty = visible ? startY : homeY;
    x = approach(x, tx, velX);
    y = approach(y, ty, velY);
    dirty = x != tx || y != ty;
  }

  private static int approach(int value, int target, int step) {
    step = Math.abs(step);
    if (step == 0 || Math.abs(target - value) <= step) return target;
    return value + (target > value ? step : -step);
  }
}
