/*
 * Drives an actor from key input through the Behavior callbacks. handleInput turns key state into
 * a facing and a moving flag, and onCollide hands a collision type to game.useItem. onIdle fires a
 * tile event at the actor's tile, or else updates the fight. The acted flag links them:
 * handleInput clears it when a move starts, and onIdle, onTick and onCollide each set it, so
 * onIdle's check runs at most once after each move starts.
 */
package unnamed;

import Engine.Midlet;

public final class ActionState
extends Behavior {
    public ActionState(GameScreen game) {
        super(game);
    }

    public final boolean onTick(Actor actor) {
        try {
            // Setting acted keeps a later onIdle from running its checks, and clearing blocked
            // drops any pending turn-round.
            actor.blocked = false;
            actor.acted = true;
            this.game.reset();
        } catch (Exception e) {
            ErrorLog.Fake(e);
        }
        return super.onTick(actor);
    }

    public final void handleInput(Actor actor) {
        if (actor.disabled) {
            return;
        }
        // Input is ignored while the game is busy or still counting down waitTicks, so the facing
        // cannot change during a wait.
        if (this.game.busy) {
            return;
        }
        if (this.game.waitTicks != 0) {
            return;
        }
        if (actor.blocked) {
            // A blocked actor turns round instead of reading keys: (direction + 2) % 4 maps 0 to 2
            // and 3 to 1.
            actor.moving = 1;
            actor.direction = (byte)((actor.direction + 2) % 4);
            actor.blocked = false;
        } else {
            if (!actor.controllable) {
                return;
            }
            actor.moving = 1;
            // Key 5 opens state 1 only when phase is 0, and the key state is cleared so the same
            // press is not read again on the next tick.
            if (KeyState.keyPressed(5, false) && actor.phase == 0) {
                actor.moving = 0;
                KeyState.clear();
                this.game.changeState(1, 0);
            } else if (KeyState.keyPressed(0, false)) {
                actor.direction = 0;
            } else if (KeyState.keyPressed(1, false)) {
                actor.direction = 1;
            } else if (KeyState.keyPressed(2, false)) {
                actor.direction = 2;
            } else if (KeyState.keyPressed(3, false)) {
                actor.direction = 3;
            } else {
                actor.moving = 0;
            }
        }
        // When no move was chosen the actor idles; key 6 then sets cheatState to 1 only if all
        // four later checks pass, and the keys are cleared either way.
        if (actor.moving == 0) {
            actor.setState((byte)0);
            if (this.game.canvas.scene.cheatState == 0 && KeyState.keyPressed(6, false)) {
                KeyState.clear();
                if (actor.phase != 0) return;
                if (GameUtil.cheatImage == null) return;
                if (!GameUtil.smsEnabled) return;
                if (Midlet.getProperty("SMS-Cheat-Code1") == null) {
                    return;
                }
                this.game.canvas.scene.cheatState = 1;
                return;
            }
        } else {
            // Starting a move clears acted, which lets the next onIdle check the tile once.
            actor.setState((byte)1);
            actor.setFacing(actor.direction);
            actor.acted = false;
        }
    }

    public final boolean onCollide(Actor actor, int type) {
        actor.acted = true;
        actor.setState((byte)0);
        // A negative type skips useItem; otherwise the reversed direction is passed, e.g.
        // direction 0 passes 2, and the method returns false in every case.
        if (type >= 0) {
            this.game.useItem(type, (actor.direction + 2) % 4);
        }
        return false;
    }

    public final void onIdle(Actor actor) {
        if (actor.acted) {
            return;
        }
        actor.acted = true;
        // A triggered event takes precedence: the keys are cleared and the fight update is skipped
        // for this step.
        if (this.game.triggerEvent(actor.tileX, actor.tileY)) {
            KeyState.clear();
            return;
        }
        this.game.updateFight();
    }
}
