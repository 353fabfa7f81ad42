package unnamed.harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots the game MIDlet inside MicroEmulator, in the test's own JVM, headless (java.awt.headless=true),
 * on the resizable device at 240x320, with the properties of game.jad and an in-memory record store.
 *
 * The game's classes are loaded by MicroEmulator's MIDlet class loader (which also resolves the game's
 * resource names, "?225?" under java/lang/), so they are not the classes a test sees when it names them:
 * never write unnamed.GameScreen2 or unnamed.UpgradeStore in a test. Reach the game through this class (by name,
 * with reflection): {@link #get}, {@link #set}, {@link #call}, {@link #callStatic}, {@link #getStatic}.
 *
 * One emulator per JVM (surefire forks a fresh JVM per test class). {@link #restart} stops the MIDlet
 * (destroyApp: the game saves) and starts a new instance, with fresh classes and the same record store,
 * as a user restarting the application.
 */
public final class Game {
    // MIDP key codes (KeyState.keyToIndex)
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
            KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, KEY_STAR = 42, KEY_POUND = 35;
    /**
     * These negative codes go to keyDown and keyUp exactly as given, with no translation here.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;

    public static final int WIDTH = 240, HEIGHT = 320;

    private static Game current;

    private final Common emulator;
    private final String jad;
    private MIDlet midlet;
    private Canvas screen;

    private Game(Common emulator, String jad) {
        this.emulator = emulator;
        this.jad = jad;
    }

    /** Boots the game with game.jad as it ships. */
    public static Game boot() {
        return boot(new String[0]);
    }

    /**
     * Boots the game with game.jad's properties, changed by "Name: value" lines, e.g.
     * boot("OPERATORCOMMUNITY: IPC"). Waits until the MIDlet has made its GameScreen2.
     */
    public static synchronized Game boot(String... properties) {
        // current is set only after start succeeds, so a boot that threw can be tried again in the
        // same JVM.
        if (current != null) {
            throw new IllegalStateException("one emulator per JVM: use restart()");
        }
        // This must be set before any AWT toolkit is created, which means before new Headless().
        System.setProperty("java.awt.headless", "true");
        try {
            String jad = writeJad(properties);
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, which is reached by reflection.
            Common emulator = (Common) field(Headless.class, "emulator").get(headless);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            args.add("--device");
            args.add("org/microemu/device/resizable/device.xml");
            args.add("--resizableDevice");
            args.add(String.valueOf(WIDTH));
            args.add(String.valueOf(HEIGHT));
            args.add("unnamed.GameMidlet");
            args.add("--propertiesjad");
            args.add(jad);
            DeviceEntry device = new DeviceEntry("Resizable device", null,
                    "org/microemu/device/resizable/device.xml", true, false);
            emulator.initParams(args, device, J2SEDevice.class); // (as Headless.main: its answer says nothing here)
            Game game = new Game(emulator, jad);
            game.start();
            current = game;
            return game;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start() {
        this.emulator.initMIDlet(true);
        this.midlet = MIDletBridge.getCurrentMIDlet();
        // The class is compared by name because the game's GameMidlet comes from the MIDlet class
        // loader, so a class literal here would never match.
        if (this.midlet == null || !this.midlet.getClass().getName().equals("unnamed.GameMidlet")) {
            throw new IllegalStateException("the MIDlet did not start: " + this.midlet);
        }
        // This is reset first so that after restart() the old instance's canvas is never returned.
        // A current Displayable that is not a Canvas throws ClassCastException, which waitFor
        // swallows and retries until the 10 s run out.
        this.screen = null;
        if (!waitFor(() -> (this.screen = (Canvas) Display.getDisplay(this.midlet).getCurrent()) != null, 10000)) {
            throw new IllegalStateException("the MIDlet showed no GameScreen2");
        }
    }

    /** Stops the running MIDlet as the phone would (destroyApp: the game saves), then starts it again. */
    public void restart() {
        // The same Common and the same "memory" record store are reused, so saved records survive
        // the restart.
        this.stop();
        this.start();
    }

    /** destroyApp(true), as when the phone ends the application. */
    public void stop() {
        try {
            MIDletAccess access = MIDletBridge.getMIDletAccess(this.midlet);
            access.destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(this.midlet));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String writeJad(String[] changes) throws IOException {
        // The system property game.jad overrides the path. The default is relative to the working
        // directory.
        String base = System.getProperty("game.jad", "game.jad");
        List<String> lines = new ArrayList<String>(Files.readAllLines(new File(base).toPath()));
        for (String change : changes) {
            // The text is split at the first ':', so a value may itself contain colons. A change
            // with no ':' throws StringIndexOutOfBoundsException.
            String name = change.substring(0, change.indexOf(':')).trim();
            String value = change.substring(change.indexOf(':') + 1).trim();
            // The loop runs backwards so removals do not skip lines. Every line starting with
            // "name:" goes, including one added by an earlier change, so the last change for a
            // name wins. The match is case-sensitive and exact, and a leading space defeats it.
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (lines.get(i).startsWith(name + ":")) {
                    lines.remove(i);
                }
            }
            // A changed property always moves to the end of the file.
            lines.add(name + ": " + value);
        }
        Path jad = Files.createTempFile("game", ".jad");
        jad.toFile().deleteOnExit();
        FileWriter out = new FileWriter(jad.toFile());
        for (String line : lines) {
            // Lines end in "\n" on every platform.
            out.write(line + "\n");
        }
        out.close();
        return jad.toString();
    }

    // ------------------------------------------------------------------ the game's objects

    /** The running GameMidlet (in the MIDlet class loader). */
    public MIDlet midlet() {
        return this.midlet;
    }

    /** The running GameScreen2, the screen the MIDlet shows: the whole game (one GameCanvas). */
    public Canvas screen() {
        return this.screen;
    }

    /** A game class as the game sees it, by simple name ("UpgradeStore", "Network", ...). */
    public Class<?> gameClass(String simpleName) {
        try {
            // After restart() the MIDlet has a new class loader. Class objects and game objects
            // taken before the restart belong to the old instance.
            return Class.forName("unnamed." + simpleName, true, this.midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(simpleName, e);
        }
    }

    /** A field of GameScreen2 (declared anywhere along the chain, private or not). */
    public Object get(String name) {
        return get(screen(), name);
    }

    public int getInt(String name) {
        // Any Number field works, and a long is truncated to int. A boolean field throws
        // ClassCastException.
        return ((Number) get(name)).intValue();
    }

    public void set(String name, Object value) {
        set(screen(), name, value);
    }

    /** A method of GameScreen2 by name (and argument count), e.g. call("currentState"). */
    public Object call(String name, Object... args) {
        return call(screen(), name, args);
    }

    public Object getStatic(String className, String name) {
        try {
            return field(gameClass(className), name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(className + "." + name, e);
        }
    }

    public Object callStatic(String className, String name, Object... args) {
        return invoke(gameClass(className), null, name, args);
    }

    public static Object get(Object target, String name) {
        try {
            // The lookup starts at the target's runtime class, so a field shadowed in a subclass
            // hides the superclass field of the same name.
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            // Field.set unwraps boxed values for primitive fields and allows widening, so an
            // Integer can go into a long field.
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first fitting method wins, subclass first. Within one class
                // getDeclaredMethods has no fixed order, so two same-arity overloads that both fit
                // may be picked either way. With a null target only static methods match.
                if (m.getName().equals(name) && m.getParameterCount() == args.length
                        && (target != null || Modifier.isStatic(m.getModifiers())) && fits(m, args)) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // The cause is unwrapped so the test sees the game's own exception.
                        // Checked causes are wrapped in IllegalStateException.
                        Throwable cause = e.getCause();
                        if (cause instanceof RuntimeException) {
                            throw (RuntimeException) cause;
                        }
                        if (cause instanceof Error) {
                            throw (Error) cause;
                        }
                        throw new IllegalStateException(cause);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + type.getName() + "." + name + " for " + args.length + " args");
    }

    private static boolean fits(Method m, Object[] args) {
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Class<?> t = types[i];
            // null fits any reference parameter but never a primitive one.
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (t.isPrimitive()) {
                Class<?> a = args[i].getClass();
                // Only the exact wrapper fits, with no widening. An Integer does not fit a long
                // parameter, although Method.invoke itself would accept it.
                if (!(t == int.class && a == Integer.class || t == boolean.class && a == Boolean.class
                        || t == long.class && a == Long.class || t == byte.class && a == Byte.class
                        || t == short.class && a == Short.class || t == char.class && a == Character.class
                        || t == float.class && a == Float.class || t == double.class && a == Double.class)) {
                    return false;
                }
            } else if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ state

    /** The game's screen state (top of GameScreen2's state stack: 6/7 menu pages, 9 play, 10 stage loading). */
    public int state() {
        return ((Number) call("currentState")).intValue();
    }

    /** The menu page shown (MenuState.currentMenuId). */
    public int menuId() {
        return getInt("currentMenuId");
    }

    /** Waits until the condition holds, checking every 20 ms; false if it did not within ms. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                // A condition that always throws just times out with false. Errors, such as
                // AssertionError, still propagate.
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException notYet) {
                // the game may be between states (a field not set yet): try again
            }
            // The check comes after the condition, so the condition runs at least once even with
            // ms = 0. The real wait can exceed ms by one 20 ms poll plus one evaluation.
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep(20);
        }
    }

    public boolean waitState(int state, long ms) {
        return waitFor(() -> state() == state, ms);
    }

    /** Waits until menu state 6/7 shows the page. */
    public boolean waitMenu(int menuId, long ms) {
        // state() is read twice, so the two reads may see different states.
        return waitFor(() -> (state() == 6 || state() == 7) && menuId() == menuId, ms);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored. This sleep then returns early, and so does every
            // later sleep while the flag stays set.
            Thread.currentThread().interrupt();
        }
    }

    // ------------------------------------------------------------------ keys

    private DisplayAccess display() {
        // The display is looked up on each call, so after restart() keys reach the new MIDlet.
        return MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
    }

    /** Key down, as the phone sends it (through MicroEmulator's display to the canvas). */
    public void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses and releases a key, holding it over two game ticks (80 ms each), then waits two ticks. */
    public void press(int keyCode) {
        // 170 ms is two 80 ms ticks (160 ms) plus a 10 ms margin.
        hold(keyCode, 170);
        sleep(170);
    }

    public void hold(int keyCode, long ms) {
        keyDown(keyCode);
        sleep(ms);
        keyUp(keyCode);
    }

    /** Types the keys one after another, e.g. type(KEY_POUND, KEY_7, KEY_3, KEY_7, KEY_7). */
    public void type(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    // ------------------------------------------------------------------ screen

    /** The screen as the game paints it now (GameScreen2.paint onto a 240x320 image). */
    public BufferedImage screenshot() {
        Canvas canvas = screen();
        // The size comes from the canvas, not from WIDTH and HEIGHT.
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        call(canvas, "paint", g); // Menu.paint: the same paint the display asks for
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB drops the alpha that getRGB returned.
        out.setRGB(0, 0, w, h, rgb, 0, w);
        return out;
    }

    /** Saves the screen as target/shots/NAME.png and returns the file. */
    public File saveScreenshot(String name) {
        // The system property game.shots overrides the folder. A second screenshot with the same
        // name overwrites the file.
        File dir = new File(System.getProperty("game.shots", "target/shots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try {
            ImageIO.write(screenshot(), "png", file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** How many pixels of the screen differ from the colour rgb (0xRRGGBB). */
    public static int countNot(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Alpha is masked off, so rgb must have a zero top byte. For example, 0xFF000000
                // never matches, and every pixel would count.
                if ((image.getRGB(x, y) & 0xFFFFFF) != rgb) {
                    n++;
                }
            }
        }
        return n;
    }
}
