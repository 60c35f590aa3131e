/*
 * A timer task that asks the calendar screen to refresh its menu each time it runs.
 */
package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {
	private final JewishCalendarScreen screen;

	TickTask(MainMIDLet midLet, JewishCalendarScreen screen) {
	    this.screen = screen;
	    }

	public final void run() {
	        screen.refreshMenu();
	    }
}
