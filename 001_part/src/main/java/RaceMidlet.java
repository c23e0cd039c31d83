import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// starts the race: creates the Engine canvas and shows it
public final class RaceMidlet extends MIDlet {
    public void startApp() {
        if (Engine.canvas == null) {
            Display.getDisplay(this).setCurrent(new Engine(this));
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (Engine.canvas != null) {
            Engine.canvas.changeState(3);
        }
    }
}
