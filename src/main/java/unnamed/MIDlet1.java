/*
 * MIDP entry point: it keeps itself and the Displayable1 canvas in static fields. The first
 * startApp creates Common, which loads the strings table, and only then the canvas. Later startApp
 * calls just clear paused. invokeLater queues run on the display thread, and run quits the app.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet implements Runnable {
    public MIDlet1() {
        System.gc();
        midlet=this;
    }

    public void startApp() {
        // If App is Paused, make it Active
        if (paused) {
            paused=false;
        } else {
            hxshared.gcIfLowMemory();
            Common.setBacklight(true);
            common=new Common();

            hxshared.gcIfLowMemory();
            canvas=new Displayable1();
        }
    }

    public void pauseApp() {
        paused=true;
        canvas.stopSlide();
    }

    public void destroyApp(boolean unconditional) {
        canvas.release();
        Display.getDisplay(this).setCurrent(null);
        canvas=null;
    }

    public static void quit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        midlet=null;
    }

    public static MIDlet1 midlet;
    public static Displayable1 canvas;
    public static TCPMan connection;

    public static Common common;
    public boolean paused=false;

    /**
     * callSerially later calls run on the UI thread, which quits the app.
     */
    public static void invokeLater() {
        Display.getDisplay(midlet).callSerially(midlet);
    }
    public void run() {
        quit();
    }
}
