package unnamed;

// How a map actor moves; one shared instance per name ("still" is this base, see
// GameScreen's init). Actor.update calls handleInput while the actor stands on a tile,
// onCollide when the tile ahead is taken and onIdle when a step ends.
public class Behavior {
    public GameScreen game;

    public Behavior(GameScreen game) {
        this.game = game;
    }

    // Called after the actor was placed: it stands on the tile its pixel position gives.
    public boolean onTick(Actor actor) {
        // Integer division, so x 40 with gridWidth 16 gives tile 2.
        actor.tileX = actor.x / GameUtil.gridWidth;
        actor.tileY = actor.y / GameUtil.gridWidth;
        actor.phase = 0;
        actor.moving = 0;
        actor.setState((byte) 0);
        return true;
    }

    // Stands still, except that a blocked actor ("backward") turns round and steps once.
    public void handleInput(Actor actor) {
        if (actor.blocked) {
            actor.moving = 1;
            // (d + 2) % 4 is the opposite direction: 3 (left) becomes 1 (right).
            actor.direction = (byte) ((actor.direction + 2) % 4);
            // Cleared at once, so the turn covers a single step.
            actor.blocked = false;
            actor.setState((byte) 1);
        } else {
            actor.setState((byte) 0);
        }
    }

    // other: id of the actor in the way, or -2 for a wall or the map edge. True keeps moving set.
    public boolean onCollide(Actor actor, int other) {
        actor.setState((byte) 0);
        // False makes Actor.update clear moving, so the actor stays on its tile.
        return false;
    }

    public void onIdle(Actor actor) {
    }
}
