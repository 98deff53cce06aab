/*
 * Test helper that starts TodayList in MicroEmulator with no window and drives it as a user would.
 * The organizer contents are lines written to the file named by the pim.file property. start and
 * restart launch or relaunch the MIDlet, and settle waits for the UI event queue. key, gameKey and
 * command feed input, and item and screen read the form fields or the text painted on the screen
 * back as strings. Each input method ends with settle, so the screen has caught up before a test
 * reads it.
 */
package todaylist;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs TodayList in MicroEmulator without a window, with the organizer stand-in reading
 * target/organizer.txt, and works it as its user does: keys, commands, and the text on the screen.
 */
public final class Phone {

    public static final File ORGANIZER = new File("target/organizer.txt");

    private static boolean started = false;

    static {
        System.setProperty("pim.file", ORGANIZER.getPath());
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("fileconn.dir.private", "file:///c/");
    }

    // images drawn by the last screen()
    public static int imagesDrawn = 0;

    // "yyyy-MM-dd HH:mm" of the given day from today
    public static String at(int days, String time) {
        // Counts days from now in the local calendar; at(1, "09:00") gives tomorrow's date as
        // yyyy-MM-dd followed by " 09:00".
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + time;
    }

    // starts the app with these organizer lines and no stored settings
    public static void start(String... organizer) throws Exception {
        // One line per argument; with no arguments the file is empty.
        Files.write(ORGANIZER.toPath(), Arrays.asList(organizer), StandardCharsets.UTF_8);
        // The settings store is deleted only once the emulator has run; a store that does not
        // exist is ignored.
        if (started) {
            try {
                RecordStore.deleteRecordStore("TodaySettings");
            } catch (RecordStoreNotFoundException none) {
            }
        }
        restart();
    }

    // starts the app again, as after an exit: the organizer and the stored settings stay
    public static void restart() throws Exception {
        // Later calls restart the MIDlet in the running emulator; only the first call launches
        // Headless.
        if (started) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                    "todaylist.TodayList" });
        }
        settle();
    }

    public static String organizer() throws Exception {
        return new String(Files.readAllBytes(ORGANIZER.toPath()), StandardCharsets.UTF_8);
    }

    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return access().getCurrent();
    }

    // waits until the events queued so far have run
    public static void settle() throws InterruptedException {
        // Three rounds, since events that run may queue further events; each round queues a marker
        // behind everything pending and waits for it.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
            // The result of await is not checked, so after five seconds the round ends anyway.
            done.await(5, TimeUnit.SECONDS);
        }
    }

    public static void key(int keyCode) throws InterruptedException {
        access().keyPressed(keyCode);
        settle();
    }

    public static void gameKey(int gameAction) throws InterruptedException {
        // Maps a game action to this device's key code through the current Canvas; it throws
        // ClassCastException when another screen is shown.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    public static boolean hasCommand(String label) {
        return find(label) != null;
    }

    private static Command find(String label) {
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            // Matches the whole label and returns the first such command.
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    // chooses the command from the soft keys' menu
    public static void command(String label) throws InterruptedException {
        Command command = find(label);
        if (command == null) {
            fail("no command " + label + " on " + current());
        }
        // The screen is captured before queueing, so the action goes to the screen that carried
        // the command, and it runs on the UI event thread as a real key press would.
        Displayable shown = current();
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> access().commandAction(command, shown));
        settle();
    }

    // the form's item whose label starts with this text
    public static Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            // Items without a label are skipped; the first label starting with the text wins.
            if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    // the text on the screen, a line for each height, left to right
    public static String screen() {
        return screen(0);
    }

    // the same, when the screen repaints only its top clipHeight points (0: all of it)
    public static String screen(int clipHeight) {
        Displayable shown = current();
        // An Alert yields its message text instead of painted lines.
        if (shown instanceof Alert) {
            return ((Alert) shown).getString();
        }
        TreeMap<Integer, TreeMap<Integer, String>> lines = new TreeMap<>();
        imagesDrawn = 0;
        access().paint(new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                // Strings are keyed by y and then by x; two strings drawn at the same point are
                // joined in drawing order.
                lines.computeIfAbsent(y, line -> new TreeMap<>()).merge(x, text, String::concat);
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                // Images are only counted, so tests can tell whether a background was drawn.
                imagesDrawn++;
            }

            public int getClipWidth() {
                return shown.getWidth();
            }

            public int getClipHeight() {
                // A nonzero clipHeight narrows the clip the screen reports, so only its top part
                // counts as visible.
                return clipHeight > 0 ? clipHeight : shown.getHeight();
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void setColor(int color) {
            }

            public void setFont(Font font) {
            }
        });
        StringBuilder text = new StringBuilder();
        // Both TreeMaps sort in ascending order, so lines run top to bottom. Pieces of a line are
        // joined with no separator: "Сегодня" at x 0 and "12:00" at x 100 on one y give
        // "Сегодня12:00".
        for (Map<Integer, String> line : lines.values()) {
            text.append(String.join("", line.values())).append('\n');
        }
        return text.toString();
    }
}
