/*
 * MIDlet that, on construction, shows a calendar screen on an image-scaling canvas and schedules a
 * one-shot TickTask after 4000 ms; its lifecycle methods do nothing.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

public class MainMIDLet extends MIDlet {

    public MainMIDLet() {
        JewishCalendarScreen screen = new JewishCalendarScreen(this);
        screen.show(new ImageScaleCanvas(screen));
        Timer timer = new Timer();
        TickTask task = new TickTask(this, screen);
        timer.schedule(task, 4000);
    }

    protected void destroyApp(boolean arg0) {
        
    }

    protected void pauseApp() {
        
    }

    protected void startApp() {
        
    }

}
