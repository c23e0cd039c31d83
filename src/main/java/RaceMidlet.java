import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// starts the race: creates the Engine canvas (which starts its loop thread) and shows it
public final class RaceMidlet extends MIDlet {
    public void startApp() {
        // startApp runs again after a pause, so the canvas is made only once and then shown again.
        if (Engine.canvas == null) {
            new Engine(this);
        }
        Display.getDisplay(this).setCurrent(Engine.canvas);
    }

    public void pauseApp() {
        Engine.canvas.changeState(1);
    }

    public void destroyApp(boolean unconditional) {
        if (Engine.canvas != null) {
            Engine.canvas.changeState(3);
        }
    }
}
