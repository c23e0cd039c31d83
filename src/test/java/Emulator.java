/*
 * Wraps MicroEmulator's headless runner as a static harness that every test class shares. start
 * launches the runner on the system class loader with a resizable 320x240 device, so the tests can
 * reach the game's static fields directly; later calls only wait. Keys go to the current display
 * as press and release events, waitFor polls a condition every 20 ms, and field reads private
 * fields by reflection.
 */
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts a MIDlet in MicroEmulator's headless runner, in this class loader, and sends it keys.
public final class Emulator {
    /**
     * These negative codes are passed unchanged to the display's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Static, and only written inside the synchronized start, so one runner serves every test
     * class. A later start with another MIDlet name does not launch it.
     */
    private static boolean started;

    public static synchronized void start(String midletClass) {
        if (!started) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", midletClass});
            started = true;
        }
        // Waits up to ten seconds for a current MIDlet with a screen. The result is ignored, so
        // callers check the state themselves.
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null;
            }
        }, 10000);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // presses and holds a key for the given time, then releases it
    public static void press(int keyCode, long holdMillis) {
        display().keyPressed(keyCode);
        sleep(holdMillis);
        display().keyReleased(keyCode);
        // The 150 ms after the release lets the game see the key go up before the next press.
        sleep(150);
    }

    public interface Condition {
        boolean holds();
    }

    public static boolean waitFor(Condition condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            // The deadline is checked only after a failed check, so a condition that already holds
            // returns true even with a zero timeout.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    // reads a field that the game keeps to itself
    public static Object field(Object target, String name) {
        try {
            // A Class target means a static field, read with a null instance; otherwise the
            // object's runtime class is searched. getDeclaredField does not find inherited fields.
            Class type = target instanceof Class ? (Class) target : target.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            // Any lookup or access failure fails the calling test with the cause attached.
            throw new AssertionError(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the sleep ends early but the thread still shows it
            // was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
