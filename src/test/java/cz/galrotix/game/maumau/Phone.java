package cz.galrotix.game.maumau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.BaseMidlet;
import unnamed.GameCanvas;
import unnamed.MainMenu;
import unnamed.SplashScreen;

/** Hosts the MIDlet in MicroEmulator's Headless runner, as a phone would, and works its screens. */
final class Phone {

    static final String JAD = "src/main/jad/MauMau.jad";

    static {
        try {
            // every test class runs in a JVM of its own, with record stores of its own
            System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Phone() {
    }

    private static String startedWith;

    /**
     * Starts the MIDlet with the descriptor's properties; record stores stay between starts in a JVM. The
     * emulator starts once in a JVM, and a later start is the launcher's: the running MIDlet is
     * destroyed and a new one started, as a phone does.
     */
    static MauMau start(String jad) throws Exception {
        BaseMidlet before = BaseMidlet.getInstance();
        if (startedWith == null) {
            startedWith = jad;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
                MauMau.class.getName()});
        } else {
            assertEquals("one descriptor a JVM", startedWith, jad);
            Method common = Common.class.getDeclaredMethod("getInstance");
            Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            common.setAccessible(true);
            start.setAccessible(true);
            // a phone starts a MIDlet in a new VM: the Display the last one cached is not its own
            Field display = BaseMidlet.class.getDeclaredField("display");
            display.setAccessible(true);
            display.set(null, null);
            start.invoke(common.invoke(null), MauMau.class, MIDletBridge.getMIDletAccess());
        }
        for (int i = 0; i < 200 && BaseMidlet.getInstance() == before; i++) {
            Thread.sleep(50);
        }
        return (MauMau) BaseMidlet.getInstance();
    }

    /** Starts the MIDlet and passes its splash with a key, to the title menu. */
    static MauMau startToMenu(String jad) throws Exception {
        MauMau midlet = start(jad);
        await(SplashScreen.class).keyPressed(Canvas.KEY_NUM5);
        await(MainMenu.class);
        return midlet;
    }

    /** Starts a game as a -112 answer does, between Ann and Bob, and waits until its scripts are replayed. */
    static GameCanvas game(int ownSeat, int seatToPlay, String deck, String... scripts) throws Exception {
        Object before = current();
        BaseMidlet.getDispatcher().buildUi(Answers.game(new String[] {"Ann", "Bob"}, seatToPlay, ownSeat, 600000,
            deck, scripts));
        return awaitGame(before);
    }

    /** A game screen other than the one given, once it has left its first state. */
    static GameCanvas awaitGame(Object other) throws Exception {
        GameCanvas canvas = await(GameCanvas.class, other);
        for (int i = 0; i < 200 && ((Integer) field(canvas, "screenState")).intValue() == 0; i++) {
            Thread.sleep(25);
        }
        return canvas;
    }

    /** The descriptor, with the server address replaced. */
    static String jadFor(String serverUrl) throws IOException {
        String text = new String(Files.readAllBytes(new File(JAD).toPath()), "UTF-8");
        File jad = File.createTempFile("maumau", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(text.replaceAll("Galrotix-Server-URL: .*", "Galrotix-Server-URL: " + serverUrl));
        out.close();
        return jad.getPath();
    }

    static boolean running(MauMau midlet) {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    static Displayable current() {
        return Display.getDisplay(BaseMidlet.getInstance()).getCurrent();
    }

    /** Waits up to 15 s for a screen of the given class that is not the one given. */
    static <T> T await(Class<T> type, Object other) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (type.isInstance(d) && d != other) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " shown, but " + current());
        return null;
    }

    /** Waits up to 15 s for a screen of the given class and title that is not the one given. */
    static <T extends Displayable> T await(Class<T> type, String title, Object other) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Displayable d = current();
            if (type.isInstance(d) && d != other && title.equals(d.getTitle())) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        fail("no " + type.getSimpleName() + " " + title + " shown, but " + current());
        return null;
    }

    static <T> T await(Class<T> type) throws InterruptedException {
        return await(type, null);
    }

    /** Picks the list entry with this text, as the Select key does. */
    static void select(List list, String entry) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Presses the screen's command with this label. */
    static void press(Displayable screen, String label) throws Exception {
        for (Object c : commands(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                listener(screen).commandAction((Command) c, screen);
                return;
            }
        }
        fail("no command " + label);
    }

    static Vector<?> commands(Displayable screen) throws Exception {
        return (Vector<?>) call(screen, "getCommands");
    }

    static CommandListener listener(Displayable screen) throws Exception {
        return (CommandListener) call(screen, "getCommandListener");
    }

    private static Object call(Displayable screen, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /** A private field of the program's own classes, for what a screen only draws. */
    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
