package unnamed;

// "serial": follows the actor's path, a RoundRobinQueue of {direction, tiles} steps taken in a
// loop while the player may act; 0 tiles only turns. A step whose way is taken waits until it is free.
public final class SerialBehavior extends Behavior {
    public SerialBehavior(GameScreen game) {
        super(game);
    }

    public final void handleInput(Actor actor) {
        super.handleInput(actor);
        // A new step starts only once the actor has stopped, has a path and the player may act.
        if (actor.moving != 0 || actor.path == null || !actor.controllable)
            return;
        if (actor.pathLeft <= 0) {
            // The next entry is taken only after the current step's tiles are used up. Its strings
            // are parsed as the direction and the tile count.
            String[] step = (String[]) actor.path.next();
            actor.direction = (byte) Integer.parseInt(step[0]);
            actor.pathLeft = Integer.parseInt(step[1]);
        }
        if (actor.pathLeft > 0) {
            actor.moving = 1;
            actor.setState((byte) 1);
        }
    }

    public final void onIdle(Actor actor) {
        // Each call uses up one tile of the current step. At 0 or below, the next handleInput
        // takes a new step.
        actor.pathLeft--;
    }
}
