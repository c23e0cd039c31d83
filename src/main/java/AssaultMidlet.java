/*
 * Runs the game as a MIDlet. On the first start it gets the display, builds the GameScreen, loads
 * scene resources and shows the canvas; if loading fails, it exits. A static instance lets other
 * code end the app through exitAssaultMidlet, which stops the canvas before notifying the
 * platform. getValue and setValue keep small settings, each in its own record store named by the
 * key and holding one single-byte record.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AssaultMidlet extends MIDlet implements CommandListener {
    private Display display;
    private GameScreen gameCanvas;
    private static AssaultMidlet instance;

    public AssaultMidlet() {
        instance = this;
    }

    public void startApp() {
        // display is null only on the first call, so a resume after pause does not rebuild the
        // canvas or reload resources.
        if (this.display == null) {
            this.display = Display.getDisplay(this);

            this.gameCanvas = new GameScreen();
            try {
                GameScreen.initScenes();
            } catch (IOException e) {
                System.out.println("Failed to load resources.");
                exitAssaultMidlet();
                return;
            }
            this.gameCanvas.start();
            this.display.setCurrent(this.gameCanvas);
        }
    }

    public Display getDisplay() {
        return display;
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.gameCanvas.stop();
    }

    public void commandAction(Command c, Displayable s) {
    }

    public static void exitAssaultMidlet() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static int getValue(String key, int defValue) {
        RecordStore appData = null;
        int retValue = defValue;
        try {
            appData = RecordStore.openRecordStore(key, true);
            int numRecords = appData.getNumRecords();

            if (numRecords > 0) {
                byte[] bytes = appData.getRecord(1);
                // The byte is sign-extended, so stored values read back in the range -128 to 127;
                // a stored -1 reads back as -1.
                retValue = bytes[0];
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // If the open failed, appData is still null and this call throws; the inner catch
                // swallows that, and defValue is returned.
                appData.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

        return retValue;
    }

    public static void setValue(String key, int value) {
        RecordStore appData = null;
        try {
            // Only the top is clamped; the byte cast keeps the low 8 bits, so 127 is the largest
            // value that reads back unchanged.
            if (value > 127) {
                value = 127;
            }

            appData = RecordStore.openRecordStore(key, true);
            byte[] bytes = new byte[1];
            bytes[0] = (byte) value;

            int numRecords = appData.getNumRecords();
            if (numRecords > 0) {
                // Record stores hand out id 1 to their first record, so this overwrites the value
                // that addRecord wrote on the first save.
                appData.setRecord(1, bytes, 0, 1);
            } else {
                appData.addRecord(bytes, 0, 1);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                appData.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

}
