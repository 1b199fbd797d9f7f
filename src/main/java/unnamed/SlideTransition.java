/*
 * Runs screen transition effects: start() picks an effect type and sets its target values, marks
 * the transition as animating and raises the game screen's lock and block counters. A new start is
 * refused while one is already animating.
 */
package unnamed;

public final class SlideTransition {
  public ErrorLog owner;
  public boolean animating;
  int animationType;
  int elapsed;
  public int savedSlot = -1;
  public int savedIndex = -1;
  /**
   * One entry per effect type; its length limits the types start() accepts.
   */
  int[] durations = {10, 10, 14, 14, 32, 1, 1, 0};
  int targetX;
  int targetY;
  int offset;
  int step;
  int direction;

  public SlideTransition(ErrorLog owner) {
    this.owner = owner;
    this.elapsed = 0;
    this.offset = 0;
    this.animationType = -1;
  }

  /**
   * Depending on type, x and y set a target point, a mode flag (type 5) or a light level and
   * offset (type 7).
   */
  public final void start(int type, int x, int y) {
    if (this.animating) return;

    if (type >= this.durations.length) return;
    this.animating = true;
    this.owner.gameScreen.lockCount++;
    this.owner.gameScreen.blockCount++;
    this.elapsed = 0;
    this.animationType = type;
    switch (type) {
      case 0:
        this.targetX = x;
        this.targetY = y;
        this.offset = 320;
        return;
      case 1:
        this.targetX = x;
        this.targetY = y;
        this.offset = 0;
        return;
      case 2:
        this.targetX = 0;
        this.targetY = 0;
        return;
      case 3:
        this.targetX = 0;
        this.targetY = 320;
        return;
      case 4:
        this.savedSlot = this.owner.sound.slot;
        this.savedIndex = this.owner.sound.index;
        // Remembers the current track before switching playback to slot 2, index 1.
        this.owner.sound.playAt(2, 1);
        break;
      case 5:
        this.targetX = x;
        // Half the screen height in grid cells, minus one, floored at 2 and rounded down to an
        // even count; with gridWidth 16: 320/16/2-1 = 9, 9/2*16 = 64.
        this.targetY = (320 / GameUtil.gridWidth / 2 - 1);
        if (this.targetY <= 1) this.targetY = 2;
        this.targetY = (this.targetY / 2 * GameUtil.gridWidth);
        // x equal to 1 starts the offset at 0; any other value starts it at the target and marks
        // the curtain open.
        if (this.targetX == 1) {
          this.offset = 0;
        } else {
          this.offset = this.targetY;
          this.owner.scene.curtainClosed = false;
        } 
        return;
      case 7:
        // Nothing is set up when the light is already on at the requested level.
        if (this.owner.scene.lightOn && GameUtil.lightLevel == x) break;

        this.offset = y;
        this.step = 0;
        // Moving below hitCount counts down from it; otherwise counts up from lightLevel and
        // hitCount takes the target at once.
        if (x < GameUtil.hitCount) {
          this.targetX = GameUtil.hitCount;
          this.targetY = x;
          this.direction = 0;
        } else {
          this.targetX = GameUtil.lightLevel;
          this.targetY = x;
          this.direction = 1;
          GameUtil.hitCount = x;
        }
        this.owner.scene.lightOn = false;
        return;
      default:
        break;
    }
  }
}
