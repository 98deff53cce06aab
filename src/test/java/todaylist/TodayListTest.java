/*
 * Drives the app through Phone as a user would. Each test starts it with organizer lines in the
 * format OrganizerList reads, then presses keys and commands. It then checks the rendered screen
 * text, the commands on offer and the organizer file. Times are built with at(days, time), with
 * days counted from today, so entries fall where the tests expect on any run date. Calls within a
 * test depend on their order, since each key or command acts on whatever screen the previous one
 * left.
 */
package todaylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static todaylist.Phone.at;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.DateFormatter;
import unnamed.Settings;
import unnamed.TextPageCanvas;

public class TodayListTest {

    /**
     * MEETING holds every event field the details screen lists, location and note included, so one
     * entry covers the whole details layout.
     */
    private static final String MEETING = "event;uid=1;summary=Планёрка;start=" + at(0, "09:00") + ";end=" + at(0, "10:00")
            + ";location=Кабинет 5;note=Взять отчёт";
    /**
     * CALL is due at 23:00, after both events, so the list puts it last.
     */
    private static final String CALL = "todo;uid=2;summary=Позвонить;due=" + at(0, "23:00");
    private static final String LUNCH = "event;uid=3;summary=Обед;start=" + at(0, "13:00") + ";end=" + at(0, "14:00");

    // the first entry of the list opened with DOWN, then the next ones
    private static void select(int index) throws Exception {
        // The loop presses DOWN index + 1 times: select(0) presses it once and select(1) twice.
        for (int i = 0; i <= index; i++) {
            Phone.gameKey(Canvas.DOWN);
        }
    }

    private static String dateOf(int days) {
        DateFormatter formatter = new DateFormatter(new Settings());
        // Each day adds 86400000 ms in long arithmetic, so days = 2 adds 172800000.
        formatter.setTime(System.currentTimeMillis() + days * 86400000L);
        return formatter.formatDate(true);
    }

    @Test
    public void listsTodaysEventsAndTasksInTimeOrder() throws Exception {
        // Entries are passed out of time order and one falls tomorrow, so the checks test sorting
        // and the today filter, not file order.
        Phone.start(CALL, LUNCH, MEETING, "event;uid=4;summary=Завтра;start=" + at(1, "09:00") + ";end=" + at(1, "10:00"));
        String screen = Phone.screen();

        assertTrue(screen, screen.indexOf("09:00-10:00 Планёрка") < screen.indexOf("13:00-14:00 Обед"));
        assertTrue(screen, screen.indexOf("13:00-14:00 Обед") < screen.indexOf("23:00 Позвонить"));
        assertFalse(screen, screen.contains("Завтра"));
        assertTrue(Phone.hasCommand("Сверн."));
    }

    @Test
    public void emptyOrganizerShowsNoEvents() throws Exception {
        Phone.start();
        assertTrue(Phone.screen().contains("Нет предстоящих событий"));
    }

    @Test
    public void aPhoneWithoutTheOrganizerIsTold() throws Exception {
        Phone.start(MEETING);
        // Without microedition.pim.version the restarted app finds no organizer; the finally puts
        // the property back so later tests in the same JVM still see one.
        System.clearProperty("microedition.pim.version");
        try {
            Phone.restart();
            assertTrue(Phone.current() instanceof Alert);
            assertTrue(Phone.screen().contains("органайзер"));
        } finally {
            System.setProperty("microedition.pim.version", "1.0");
        }
    }

    @Test
    public void overdueTasksAndRepeatsAreListedButDoneTasksAreNot() throws Exception {
        Phone.start("todo;uid=1;summary=Просрочена;due=" + at(-3, "12:00"),
                "todo;uid=2;summary=Сделана;due=" + at(0, "12:00") + ";completed=true",
                "event;uid=3;summary=Зарядка;start=" + at(-14, "07:00") + ";end=" + at(-14, "07:30") + ";repeat=weekly",
                "event;uid=4;summary=Отпуск;start=" + at(-2, "00:00") + ";end=" + at(2, "00:00"));
        String screen = Phone.screen();

        // The overdue task shows without a time and the span from two days ago to two days ahead
        // shows as ->-->. The weekly repeat that began two weeks ago lands on today at 07:00.
        assertTrue(screen, screen.contains("\nПросрочена\n->--> Отпуск\n07:00-07:30 Зарядка\n"));
        assertFalse(screen, screen.contains("Сделана"));
    }

    @Test
    public void browsingPutsTheCursorOnTheListUntilSet() throws Exception {
        Phone.start(MEETING);
        // The first DOWN moves the cursor into the list, which swaps Сверн. for Установить until
        // Установить is chosen.
        Phone.gameKey(Canvas.DOWN);
        assertTrue(Phone.hasCommand("Установить"));
        assertFalse(Phone.hasCommand("Сверн."));

        Phone.command("Установить");
        assertTrue(Phone.hasCommand("Сверн."));
    }

    @Test
    public void deleteRemovesTheItemFromTheOrganizer() throws Exception {
        Phone.start(MEETING, LUNCH);
        select(0);
        Phone.command("Удалить");

        assertFalse(Phone.organizer().contains("Планёрка"));
        assertTrue(Phone.organizer().contains("Обед"));
        assertFalse(Phone.screen().contains("Планёрка"));

        // key C on the list
        select(0);
        // After the first delete LUNCH is the only entry, so select(0) lands on it and the key
        // removes it from the file as well.
        Phone.key(-8);
        assertFalse(Phone.organizer().contains("Обед"));
    }

    @Test
    public void doneMarksTheTaskCompletedAndLeavesEventsAlone() throws Exception {
        Phone.start(MEETING, CALL);
        select(0);
        Phone.command("Выполнено");
        assertTrue(Phone.screen().contains("Планёрка"));

        select(1);
        Phone.command("Выполнено");
        // Completing CALL appends completed=true at the end of its line, because the stub writes
        // task keys in the order uid, summary, note, due, completed.
        assertTrue(Phone.organizer(), Phone.organizer().contains("uid=2;summary=Позвонить;due=" + at(0, "23:00") + ";completed=true"));
        assertFalse(Phone.screen().contains("Позвонить"));
    }

    @Test
    public void detailsShowTheEntryInFullOneFieldALine() throws Exception {
        Phone.start(MEETING, CALL);
        select(0);
        Phone.gameKey(Canvas.FIRE);
        String details = Phone.screen();

        assertTrue(details, details.startsWith("Время: 09:00-10:00\nДата: " + dateOf(0) + "\n"));
        assertTrue(details, details.contains("\nТема: Планёрка\nРасположение: Кабинет 5\nВзять отчёт\nТип: Календарь\n"));
        assertFalse(Phone.hasCommand("Выполнено"));

        Phone.command("Назад");
        // One DOWN after Назад reaches CALL, so the list kept its cursor on MEETING; key 3 then
        // opens the details as FIRE does.
        Phone.gameKey(Canvas.DOWN);
        Phone.key('3');
        details = Phone.screen();
        assertTrue(details, details.startsWith("Тема: Позвонить\n"));
        assertTrue(details, details.contains("\nТип: Задачи\n"));
        assertTrue(Phone.hasCommand("Выполнено"));

        Phone.command("Выполнено");
        assertTrue(Phone.organizer().contains("completed=true"));
    }

    @Test
    public void eachDetailsScreenOpensAtItsTopWithItsOwnTitle() throws Exception {
        Phone.start(MEETING, "todo;uid=2;summary=;due=" + at(0, "23:00") + ";note=Без темы");
        select(0);
        Phone.gameKey(Canvas.FIRE);
        assertEquals("Планёрка", Phone.current().getTitle());
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN);
        // Three DOWN presses scroll the details until the Тема line is at the top.
        assertTrue(Phone.screen().startsWith("Тема: "));

        Phone.command("Назад");
        Phone.gameKey(Canvas.DOWN);
        // The second details screen must open at its top again. Its empty summary gives an empty
        // title, and the note becomes its first line.
        Phone.gameKey(Canvas.FIRE);
        assertEquals("", Phone.current().getTitle());
        assertTrue(Phone.screen(), Phone.screen().startsWith("Без темы\n"));
    }

    @Test
    public void detailsShowEveryShortLineAndPageByTheWholeScreen() throws Exception {
        Phone.start(MEETING);
        select(0);
        Phone.gameKey(Canvas.FIRE);
        // forty lines of one letter each, A to h
        StringBuffer text = new StringBuffer("A");
        for (char line = 'B'; line <= 'h'; line++) {
            text.append('\n').append(line);
        }
        ((TextPageCanvas) Phone.current()).setText(text);
        int shown = Phone.screen().split("\n").length;

        // a repaint of a strip, as when an overlay closes, leaves the page its whole size
        Phone.screen(1);
        Phone.gameKey(Canvas.RIGHT);
        // RIGHT pages by one screen less one line. With shown = 10 the new top line is 'A' + 9,
        // that is J, the last line of the old page.
        assertTrue(Phone.screen(), Phone.screen().startsWith((char) ('A' + shown - 1) + "\n"));

        for (int i = 0; i < 40; i++) {
            Phone.gameKey(Canvas.DOWN);
        }
        // Forty DOWN presses run past the end; scrolling stops with h, the last line, alone at the
        // top.
        assertEquals("h\n", Phone.screen());
    }

    @Test
    public void detailsDeleteRemovesTheEntry() throws Exception {
        Phone.start(MEETING);
        select(0);
        Phone.gameKey(Canvas.FIRE);
        Phone.command("Удалить");

        assertFalse(Phone.organizer().contains("Планёрка"));
        assertTrue(Phone.screen().contains("Нет предстоящих событий"));
    }

    @Test
    public void weekAheadListsLaterDaysUnderTheirDates() throws Exception {
        Phone.start("event;uid=1;summary=Поездка;start=" + at(2, "08:00") + ";end=" + at(2, "09:00"),
                "event;uid=2;summary=Далеко;start=" + at(7, "08:00") + ";end=" + at(7, "09:00"));
        assertFalse(Phone.screen().contains("Поездка"));

        Phone.command("След. неделя");
        String screen = Phone.screen();
        assertTrue(screen, screen.contains("Нет предстоящих событий"));
        // The empty today section stays above later days, and each later day is headed by its date
        // and a colon; the event seven days ahead lies outside the week.
        assertTrue(screen, screen.contains(dateOf(2) + ":\n08:00-09:00 Поездка"));
        assertFalse(screen, screen.contains("Далеко"));
        assertTrue(Phone.hasCommand("Назад"));
        // The week view replaces Сверн. with Назад, which brings back the today list.
        assertFalse(Phone.hasCommand("Сверн."));

        Phone.command("Назад");
        assertFalse(Phone.screen().contains("Поездка"));
        assertTrue(Phone.hasCommand("Сверн."));
    }
}
