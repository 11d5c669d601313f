/**
 * Fixed-point value moved towards a target linearly or along a cubic curve
 */
class Interpolator {
  /**
   * Current value with 10 fractional bits; getValue and getTarget drop those bits.
   */
  int pos;

  private int flags;

  private boolean active;
  private int startValue;
  private int targetValue;
  private int velocity;
  private int prevStart;
  private int prevTarget;
  private int base;
  private int linear;
  private int quadratic;
  private int cubic;
  private int time;
  private int timeStep;

  final int getTarget(){
    return targetValue >> 10;
  }

  final int getValue(){
    return pos >> 10;
  }

  /**
   * Returns whether motion continues. Type bit 4 freezes the value, bit 1 selects linear motion
   * and bit 2 selects cubic motion.
   */
  final boolean update(){
    if ((flags & 4) != 0) return false;
    if ((flags & 1) != 0){ // linear
      if (active){
        // Snaps to the target when less than one step remains, so linear motion cannot overshoot.
        if (Math.abs(pos - targetValue) < Math.abs(velocity)) {
          pos = targetValue;
        } else {
          pos += velocity;
        }
        if (pos == targetValue) active = false;
      }
      return active;
    }else if ((flags & 2) != 0){ // cubic
      if (active){
        time += timeStep;
        if (time > 1024) time = 1024;
        if (time == 1024){
          pos = targetValue;
          active = false;
        }else{
          int sq = time * time >> 10;
          int cu = time * sq >> 10;
          // At time 1024 the three coefficients sum to target minus start, so the curve ends on
          // the target; that case is assigned directly instead.
          pos = base + time * linear + sq * quadratic + cu * cubic;
        }
      }
      return active;
    }
    return active;
  }

  final void start(int target, int type, int param){
    // A type with bit 4 set jumps straight to the target.
    active = (type & 4) == 0;
    if (!active) pos = target << 10;
    prevStart = startValue;
    startValue = pos;
    targetValue = target << 10;
    prevTarget = targetValue;
    flags = type;
    if ((type & 1) != 0){ // linear
      if (param == 0) param = 64;
      // param is how much of 1024 each update covers: 64 gives 16 steps, each a sixteenth of the
      // distance.
      int step = 1024 / param;
      velocity = (targetValue - startValue) / step;
    }else if ((type & 2) != 0){ // cubic
      base = startValue;
      linear = (-prevStart+targetValue) / 2;
      quadratic = ((prevStart << 1) - 5 * startValue + (targetValue << 2) - prevTarget) / 2;
      cubic = (-prevStart + 3 * startValue - 3 * targetValue + prevTarget) / 2;
      // The coefficients are pre-shifted by 10, so multiplying them by a time in 0..1024 lands
      // back in pos units.
      linear >>= 10;
      quadratic >>= 10;
      cubic >>= 10;
      time = 0;
      timeStep = param;
    }
  }
}
