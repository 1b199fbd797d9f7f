package unnamed;

public final class SlideTransition {
  public Game game;
  public boolean active;
  int type;
  int elapsed;
  public int savedSlot = -1;
  public int savedIndex = -1;
  int[] step = {10, 10, 14, 14, 32, 1, 1, 0};
  int from;
  int to;
  int offset;
  int progress;
  int direction;

  public SlideTransition(Game game) {
    this.game = game;
    this.elapsed = 0;
    this.offset = 0;
    this.type = -1;
  }

  public final void start(int type, int x, int y) {
    // A transition already running is never restarted; the screen counters are raised only when
    // one starts.
    if (this.active) return;

    // A type equal to the step length still passes this check and reaches the default branch.
    if (type > this.step.length) return;
    this.active = true;
    this.game.currentScreen.transitionCount++;
    this.game.currentScreen.debugMode++;
    this.elapsed = 0;
    this.type = type;
    switch (type) {
      case 0:
        this.from = x;
        this.to = y;
        this.offset = 320;
        return;
      case 1:
        this.from = x;
        this.to = y;
        this.offset = 0;
        return;
      case 2:
        this.from = 0;
        this.to = 0;
        return;
      case 3:
        this.from = 0;
        this.to = 320;
        return;
      case 4:
        // Stores the current track so it can be resumed after this transition's sound.
        this.savedSlot = this.game.buttons.slot;
        this.savedIndex = this.game.buttons.index;
        this.game.buttons.play(2, 1);
        break;
      case 5:
        this.from = x;
        // Half the grid rows of a 320-pixel screen less one, at least 2, rounded down to an even
        // count and turned into pixels; a width of 16 gives 9, then 8, then 128.
        this.to = (320 / GameUtil.gridWidth / 2 - 1);
        if (this.to <= 1) this.to = 2;
        this.to = (this.to / 2 * GameUtil.gridWidth);
        if (this.from == 1) {
          this.offset = 0;
        } else {
          this.offset = this.to;
          this.game.parser.parserFlag = false;
        } 
        return;
      case 7:
        if (this.game.parser.parserBusy && GameUtil.spawnCount == x) break;

        this.offset = y;
        this.progress = 0;
        // Moving below hitCount counts down from it; otherwise counts up from spawnCount and
        // hitCount takes the target at once.
        if (x < GameUtil.hitCount) {
          this.from = GameUtil.hitCount;
          this.to = x;
          this.direction = 0;
        } else {
          this.from = GameUtil.spawnCount;
          this.to = x;
          this.direction = 1;
          GameUtil.hitCount = x;
        }
        this.game.parser.parserBusy = false;
        return;
      default:
        break;
    }
  }
}
