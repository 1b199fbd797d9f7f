package unnamed;

import java.util.TimerTask;

// Paint timer task — repaints the game screen periodically
final class RepaintTask extends TimerTask {
	private final ErrorLog owner;
	
	RepaintTask(ErrorLog owner) {
		this.owner = owner;
	}
	
	/**
	 * State 0 starts the game once, using 1 while opening and 2 after. Work runs only in states 2, 3
	 * and 4, while active and not paused.
	 */
	public final void run() {
		try {
			if(ErrorLog.getState(this.owner) == 0) {
				ErrorLog.setState(this.owner, (byte)1);
				ErrorLog.startGame(this.owner);
				ErrorLog.setState(this.owner, (byte)2);
				return;
			}
			if(ErrorLog.getState(this.owner) == 2 || ErrorLog.getState(this.owner) == 4 || ErrorLog.getState(this.owner) == 3) {
				if(!ErrorLog.isShown(this.owner)) {
					return;
				}
				if(ErrorLog.isPaused(this.owner)) {
					return;
				}
				if(ErrorLog.getScreen(this.owner) != null && !ErrorLog.isBusy(this.owner) && ErrorLog.getState(this.owner) != 3) {
					// A pending key is handled instead of drawing a frame this tick.
					if(ErrorLog.getPendingKey(this.owner) != 0) {
						ErrorLog.handlePending(this.owner, ErrorLog.getPendingKey(this.owner));
						ErrorLog.setPendingKey(this.owner, (byte)0);
						return;
					}
					ErrorLog.setInFrame(this.owner, true);
					ErrorLog.setTime(this.owner, System.currentTimeMillis());
					ErrorLog.updateScreen(this.owner);
					// Repaints only when isLoading returns false.
					if(!ErrorLog.isLoading(this.owner)) {
						this.owner.repaint();
						this.owner.serviceRepaints();
					}
					ErrorLog.setInFrame(this.owner, false);
					ErrorLog.endFrame(this.owner);
					// Roughly once a second, resets the counter and collects garbage.
					if(ErrorLog.currentTime(this.owner) - ErrorLog.getLastTime(this.owner) > 1000L) {
						ErrorLog.resetTime(this.owner, 0L);
						ErrorLog.setLastTime(this.owner, ErrorLog.currentTime(this.owner));
						ErrorLog.collectGarbage(this.owner);
					}
				}
				else {
					this.owner.repaint();
					this.owner.serviceRepaints();
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
