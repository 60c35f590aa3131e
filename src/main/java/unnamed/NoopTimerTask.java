/*
 * Timer task with an empty run, so scheduling it does nothing.
 */
package unnamed;

import java.util.TimerTask;

final class NoopTimerTask extends TimerTask {

    NoopTimerTask(ReaderCanvas readerCanvas) {
    }

    public final void run() {
    }
}
