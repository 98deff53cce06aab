/*
 * JUnit tests that work the settings form through Phone and check the effect on screen and in
 * storage. Each test starts with Phone.start, so it begins with no stored settings. They cover
 * date and clock formats in the header and their survival across a restart, an image background
 * and the fallback to none when the file is missing or is not a file, wrapping of a long entry,
 * and the creation time that Settings stores and reads back.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Settings;

public class SettingsTest {

    private static ChoiceGroup choice(String label) {
        return (ChoiceGroup) Phone.item(label);
    }

    private static TextField field(String label) {
        return (TextField) Phone.item(label);
    }

    @Test
    public void settingsSavedFromTheFormShowInTheHeaderAndSurviveARestart() throws Exception {
        Phone.start();
        Phone.command("Настройки");
        // Index 2 of Settings.fontStyleNames.
        choice("Шрифт").setSelectedIndex(2, true);
        // Index 3 is year-month-day.
        choice("Порядок даты").setSelectedIndex(3, true);
        choice("Дата").setSelectedFlags(new boolean[] { true, false, true });
        field("Разделитель даты").setString(".");
        // Turns the 24-hour clock off, so the header clock ends in am or pm.
        choice("Время").setSelectedIndex(0, false);
        // Header flags in form order: date on, weekday off, clock on, week number off.
        choice("Заголовок").setSelectedFlags(new boolean[] { true, false, true, false });
        Phone.command("Сохранить");

        Calendar now = Calendar.getInstance();
        // Year, two-digit month and two-digit day joined by ".", matching year-month-day order, a
        // shown year and the month as a number.
        String date = String.format("%d.%02d.%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        String header = Phone.screen().split("\n")[0];
        assertTrue(header, header.startsWith("Сегодня " + date));
        assertTrue(header, header.endsWith("am") || header.endsWith("pm"));

        Phone.restart();
        // 18 characters are the 8 of "Сегодня " plus the 10 of the date, so the clock, which may
        // have moved on, is not compared.
        assertEquals(header.substring(0, 18), Phone.screen().substring(0, 18));
        Phone.command("Настройки");
        assertEquals(2, choice("Шрифт").getSelectedIndex());
        assertFalse(choice("Время").isSelected(0));
        Phone.command("Назад");
    }

    private static void chooseImageFile(String url) throws Exception {
        Phone.command("Настройки");
        choice("Фон").setSelectedIndex(2, true);
        field("Файл изображения").setString(url);
        Phone.command("Сохранить");
    }

    private static void assertNoBackgroundMessage() throws Exception {
        assertTrue(Phone.current() instanceof Alert);
        assertTrue(Phone.screen(), Phone.screen().endsWith("Возврат к установке без фона."));
        Phone.command("OK");
        Phone.screen();
        assertEquals(0, Phone.imagesDrawn);
    }

    @Test
    public void anImageFileShowsBehindTheListAndAMissingOneGivesTheMessageAndNoBackground() throws Exception {
        File image = new File("target/home/.microemulator/filesystem/c/background.png");
        Phone.start();
        // Written after start, once the emulator's file system is in place; a 20 by 20 image.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        chooseImageFile("file:///c/background.png");
        Phone.screen();
        assertEquals(1, Phone.imagesDrawn);

        // at start, then stored as no background
        image.delete();
        // The image is now missing, so the next start falls back and shows the message.
        Phone.restart();
        assertNoBackgroundMessage();
        // backgroundLoadError stored type 0, so this start shows no message.
        Phone.restart();
        assertFalse(Phone.current() instanceof Alert);
        Phone.command("Настройки");
        assertEquals(0, choice("Фон").getSelectedIndex());
        Phone.command("Назад");

        chooseImageFile("file:///c/missing.jpg");
        assertNoBackgroundMessage();
        // A URL that names a folder instead of an image also gives the fallback.
        chooseImageFile("file:///c/");
        assertNoBackgroundMessage();
    }

    @Test
    public void aWrappedEntryTooLongForTenLinesKeepsItsPlaceInTheList() throws Exception {
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 100; i++) {
            words.append(" слово");
        }
        // Three events on today's date; the second has a summary of a hundred words.
        Phone.start("event;uid=1;summary=Планёрка;start=" + Phone.at(0, "09:00") + ";end=" + Phone.at(0, "10:00"),
                "event;uid=2;summary=Длинная" + words + ";start=" + Phone.at(0, "11:00") + ";end=" + Phone.at(0, "12:00"),
                "event;uid=3;summary=Обед;start=" + Phone.at(0, "13:00") + ";end=" + Phone.at(0, "14:00"));
        Phone.command("Настройки");
        // Turns wrapping of long entries on.
        choice("Список").setSelectedIndex(0, true);
        Phone.command("Сохранить");

        String screen = Phone.screen();
        // The entry after the long one must still show as a whole line of its own.
        assertTrue(screen, screen.contains("\n13:00-14:00 Обед\n"));
    }

    @Test
    public void theFirstStartStoresItsTimeAndALaterStartReadsItBack() throws Exception {
        Phone.start();
        // Removes the stored time, so the first Settings reads none.
        new File("target/home/.microemulator/filesystem/c/xconf.dat").delete();
        Settings first = new Settings();
        assertEquals(Long.MAX_VALUE, first.loadStoredTime());
        // The sleep makes the second Settings' own creation time differ, so equality shows that
        // the first one's time was read back.
        Thread.sleep(5);
        assertEquals(first.createdTime, new Settings().loadStoredTime());
    }
}
