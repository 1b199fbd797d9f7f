package unnamed;

// Canvas refresh thread — continuously repaints the game canvas
final class RefreshThread extends Thread {
	private final ErrorLog owner;
	
	RefreshThread(ErrorLog owner) {
		this.owner = owner;
	}
	
	/**
	 * Polls every 100 ms while running. It repaints only when isLoading returns true, and
	 * exceptions do not end the loop.
	 */
	public final void run() {
		while(ErrorLog.isRunning(this.owner)) {
			try {
				if(ErrorLog.isLoading(this.owner)) {
					this.owner.repaint();
					this.owner.serviceRepaints();
				}
				Thread.sleep(100L);
				Thread.yield();
			} catch (Exception ex) {}
		}
	}
}
