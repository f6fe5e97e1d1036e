/*
 * MIDlet entry point: on its first start it builds a GameCanvas and starts its thread, and on
 * later starts it re-shows the canvas.
 */
package salvation;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class Salvation extends MIDlet {
    public GameCanvas canvas;
    public static int launchCount = 0;
    public final void startApp() {
        // The static count tells the first start apart from a restart after pauseApp.
        if (launchCount == 0){
            new GameCanvas(this,0).startThread();
            launchCount++;
        }else{
            showCanvas();
        }
    }
    public final void pauseApp() {
        GameCanvas.instance.hideNotify();
    }
    public final void destroyApp(boolean unconditional) {}
    public void createCanvas() {
        canvas = new GameCanvas(this);
    }
    public void showCanvas() {
        GameCanvas.instance.showNotify();
        // The canvas field stays null until createCanvas runs.
        Display.getDisplay(this).setCurrent(canvas);
    }
    public void initialize() {
        this.createCanvas();
    }
    public void resume() {
       this.showCanvas();
    }
}
