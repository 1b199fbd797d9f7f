package unnamed;

// "auto": wanders one tile at a time in random directions while the player may act.
public final class AutoBehavior extends Behavior {
    public AutoBehavior(GameScreen game) {
        super(game);
    }

    public final void handleInput(Actor actor) {
        super.handleInput(actor);
        if (actor.moving != 0 || !actor.controllable)
            return;
        // About one tick in 16 starts a step in one of the four directions.
        if (GameUtil.randomInt(16) == 0) {
            actor.direction = (byte) GameUtil.randomInt(4);
            actor.moving = 1;
            actor.setState((byte) 1);
        }
    }
}
