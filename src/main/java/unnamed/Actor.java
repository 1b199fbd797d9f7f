package unnamed;

// A sprite on the map. It walks tile by tile; direction 0 up, 1 right, 2 down, 3 left.
public final class Actor {
    static final int[] DX = {0, 1, 0, -1};
    static final int[] DY = {-1, 0, 1, 0};

    public int id;
    public String speaker;
    public int x;
    public int y;
    public int tileX;
    public int tileY;
    public short spawnX;
    public short spawnY;
    public byte direction;
    /**
     * Non-zero asks for a one-tile step this tick. Behavior.handleInput sets it, and update clears
     * it before every new decision.
     */
    public int moving;
    // pixels left of the step under way; 0 when the actor stands on its tile
    public int phase;
    /**
     * Read once by Behavior.handleInput, which turns the actor round and then clears it.
     */
    public boolean blocked;
    public boolean acted;
    public boolean controllable = true;
    public boolean disabled;
    public boolean visible = true;
    // drawing order: a higher value is drawn over a lower one
    public byte priority;
    // pixels walked per tick
    private int speed;
    // ticks per animation frame
    private int frameDelay;
    public String spriteName;
    // the sprite frame height, the strip-height argument of ResourceCache.load
    public int width;
    public Behavior state;
    public Object[] choices;
    public RoundRobinQueue path;
    public int pathLeft;
    // animation: status is the row (0 standing, 1 walking), animFrame the frame in it,
    // animStep the ticks shown so far
    public byte status;
    public int animFrame;
    public int animStep;
    private TileLayoutTable picture;
    private int mapWidth;
    private int mapHeight;
    private byte[] passable;

    public Actor(int id, String name, int tileX, int tileY, byte dir, byte priority, byte speed, byte frameDelay,
            TileLayoutTable picture, String spriteName, Behavior state, RoundRobinQueue path, byte unused,
            Object[] script, byte size) {
        this.id = id;
        this.speaker = name;
        this.tileX = tileX;
        this.tileY = tileY;
        // Pixels start on the tile, and gridWidth serves for both axes: tile (3, 2) with gridWidth
        // 16 is (48, 32).
        this.x = tileX * GameUtil.gridWidth;
        this.y = tileY * GameUtil.gridWidth;
        this.direction = dir;
        this.priority = priority;
        this.speed = speed;
        this.frameDelay = frameDelay;
        this.picture = picture;
        this.spriteName = spriteName;
        this.state = state;
        this.path = path;
        this.choices = script;
        // Read unsigned, so a size byte of -56 gives 200.
        this.width = size & 0xFF;
    }

    // pass: the scene's third layer; a non-zero cell cannot be entered
    public final void setup(int w, int h, byte[] pass) {
        mapWidth = w;
        mapHeight = h;
        passable = pass;
    }

    public final void reset() {
        moving = 0;
        phase = 0;
        pathLeft = 0;
        x = tileX * GameUtil.gridWidth;
        y = tileY * GameUtil.gridWidth;
        setState((byte) 0);
    }

    // Faces d. Reached from GameScreen.useItem (useInProgress set) it also queues the actor's
    // event script.
    public final void select(int d) {
        direction = (byte) d;
        if (state.game.useInProgress)
            state.game.queueCommands(choices, false);
    }

    public final void setFacing(int d) {
        direction = (byte) d;
    }

    public final void setState(byte s) {
        // The animation restarts only when the row changes. Setting the same row every tick leaves
        // it running.
        if (status != s) {
            status = s;
            animFrame = 0;
            animStep = 0;
        }
    }

    public final void setState(Behavior b) {
        state = b;
    }

    public final void setPath(RoundRobinQueue q) {
        path = q;
        pathLeft = 0;
    }

    public final void setPicture(TileLayoutTable p) {
        picture = p;
    }

    // -1 when tile (tx, ty) is free, the id of the visible actor on it, or -2 for a wall.
    public final int blockerAt(Scene scene, int tx, int ty) {
        // Off the map, or on a non-zero cell of the row-major layer, counts as a wall.
        if (tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight || passable[ty * mapWidth + tx] != 0)
            return -2;
        for (int i = 0; i < scene.actors.size(); i++) {
            Actor a = (Actor) scene.actors.elementAt(i);
            // The actor itself and invisible actors never block.
            if (a != this && a.visible && a.tileX == tx && a.tileY == ty)
                return a.id;
        }
        return -1;
    }

    public final void update(Scene scene) {
        // A new step is chosen only when the actor stands exactly on its tile.
        if (phase == 0) {
            moving = 0;
            state.handleInput(this);
            if (moving != 0) {
                // direction must be 0 to 3 to index DX and DY.
                int nx = tileX + DX[direction];
                int ny = tileY + DY[direction];
                int other = blockerAt(scene, nx, ny);
                if (other == -1) {
                    // The target tile is claimed before any pixel moves, so blockerAt already sees
                    // it as taken for the rest of the step.
                    tileX = nx;
                    tileY = ny;
                    phase = GameUtil.gridWidth;
                } else if (!state.onCollide(this, other)) {
                    moving = 0;
                }
            }
        }
        if (phase > 0) {
            // The last move is cut to what is left: speed 3 and gridWidth 16 walk 3, 3, 3, 3, 3,
            // 1.
            int d = speed < phase ? speed : phase;
            x += DX[direction] * d;
            y += DY[direction] * d;
            phase -= d;
            // onIdle runs once per finished step, on the tick the actor lands.
            if (phase == 0)
                state.onIdle(this);
        }
        if (++animStep >= frameDelay) {
            animStep = 0;
            animFrame++;
        }
    }

    // The sprite frame for the facing and the animation row (row 0 when the layout lacks it).
    public final int frame() {
        if (picture == null)
            return 0;
        short[] f = picture.get(direction, status);
        if (f == null)
            f = picture.get(direction, 0);
        // f[3] is the first frame and f[2] the frame count, so the walk loops. For count 4, first
        // 8 and animFrame 6 this gives 10. Row 0 must exist and the count must not be 0.
        return f[3] + animFrame % f[2];
    }
}
