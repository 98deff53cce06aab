/*
 * Reads the phone organizer through the JSR-75 PIM API and shows today's events and unfinished
 * tasks, or those of the next seven days, on TodayCanvas. startApp reads the stored Settings,
 * builds the canvas, details screen and settings form once, loads the list and starts a minute
 * timer; when the phone brings the app back, startApp only shows the canvas again. reload builds a
 * chain of AgendaEntry objects, sorted by start time behind an empty head, and hands it to the
 * canvas; showList puts an error Alert in front of the list when there is a message. Deleting,
 * completing a task and saving settings each end in showList, so the canvas gets a freshly read
 * list. The fields shownDay, browsing and weekAhead are shared by the minute timer path and the
 * screen commands.
 */
package todaylist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;
import javax.microedition.rms.RecordStore;

import unnamed.AgendaEntry;
import unnamed.EventDetailsController;
import unnamed.Settings;
import unnamed.SettingsController;
import unnamed.TodayCanvas;
import unnamed.TodayException;

/**
 * TodayList.java
 *
 * Главный класс приложения: запуск, загрузка записей из органайзера и переходы между экранами.
 */

public final class TodayList extends MIDlet
{
    // имя хранилища настроек
    private static final String SETTINGS_STORE = "TodaySettings";
    
    /**
     * Milliseconds in one day; the week view loads seven of them from shownDay.
     */
    private static final long DAY = 86400000L;
    
    // настройки
    private Settings settings = null;
    
    // главный экран, экран подробностей и экран настроек
    private TodayCanvas canvas = null;
    private EventDetailsController details = null;
    private SettingsController settingsForm = null;
    
    // ежеминутный таймер
    private Timer timer = null;
    
    // начало дня, на который загружен список
    private long shownDay = 0;
    
    // курсор в списке?
    private boolean browsing = false;
    
    // показывается неделя вперед?
    private boolean weekAhead = false;
    
    /**
     * settings is assigned only further down in this method, so a non-null value marks a return
     * from the background rather than a first start.
     */
    protected void startApp()
    {
        // возврат из фона
        if(this.settings != null)
        {
            this.canvas.show();
            return;
        }
        
        // readSettings replaces these defaults only when a record has been stored.
        this.settings = new Settings();
        this.readSettings();
        // Keeps the earlier of the stored time and this run's creation time; with nothing stored,
        // loadStoredTime returns Long.MAX_VALUE, as SettingsTest checks, so createdTime is kept.
        this.settings.createdTime = Math.min(this.settings.loadStoredTime(), this.settings.createdTime);
        
        // при ошибке фона (backgroundLoadError его уже сбросил) экран создается повторно, без фона
        String error = null;
        
        // At most two tries, and the loop ends as soon as canvas is set. If the background fails,
        // backgroundLoadError sets backgroundType to 0, so the second construction runs without a
        // background.
        for(int i = 0; i < 2 && this.canvas == null; i++)
        {
            try
            {
                this.canvas = new TodayCanvas(this, this.settings);
            }
            
            catch (TodayException ex)
            {
                error = ex.getMessage();
            }
        }
        
        // The missing-PIM message takes the place of any canvas error.
        if(!Settings.hasPim())
            error = "Телефон не поддерживает органайзер (JSR-75 PIM).";
        
        this.details = new EventDetailsController(this, this.settings);
        // The form gets the canvas to read the screen size and to show it again on "Назад".
        this.settingsForm = new SettingsController(this, this.settings, this.canvas);
        
        this.canvas.updateCanvasSize();
        // A startup error passed here is shown before the list; the error from reload is used only
        // when this one is null.
        this.showList(error);
        
        // ежеминутное обновление часов, начиная с ближайшей минуты
        this.timer = new Timer();
        // Fixed-rate timer whose first run falls on the next whole minute: at 45.5 s past a
        // minute, now % 60000 is 45500, so the delay is 14500 ms.
        this.timer.scheduleAtFixedRate(new TimerTask()
        {
            public void run()
            {
                // The timer thread does not touch the screen itself; callSerially runs
                // minuteChanged on the UI event thread, in turn with key and command handling.
                Display.getDisplay(TodayList.this).callSerially(new Runnable()
                {
                    public void run()
                    {
                        TodayList.this.minuteChanged();
                    }
                });
            }
        }, 60000 - System.currentTimeMillis() % 60000, 60000);
    }
    
    protected void pauseApp()
    {}
    
    /**
     * Cancelling the timer stops any further minuteChanged calls; exit calls this method as well.
     */
    protected void destroyApp(boolean unconditional)
    {
        if(this.timer != null)
            this.timer.cancel();
    }
    
    // каждую минуту: часы, а со сменой дня - новый список, если курсор не в списке
    private void minuteChanged()
    {
        if(this.settings.showClock)
            this.canvas.updateTodayLabel();
        
        // After midnight, today's start no longer equals shownDay, so the list is read again for
        // the new day. While the cursor is in the list the reload is put off to a later minute in
        // which browsing is false.
        if(!this.browsing && this.getTodayStart(System.currentTimeMillis()) != this.shownDay)
            this.reload();
    }
    
    // начало (полночь) дня, в который попадает time
    public final long getTodayStart(long time)
    {
        // Uses the default time zone. For example, 15:20 on some day gives 00:00:00.000 of that
        // same day, so every moment of one day maps to a single value that can be compared with !=
        // in minuteChanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        
        return calendar.getTime().getTime();
    }
    
    // [загрузка списка]
    
    // вставка записи в цепочку после head, по времени начала
    private static void insert(AgendaEntry head, AgendaEntry entry)
    {
        // head is an empty first link, so placing an entry before the first real one needs no
        // special case.
        AgendaEntry prev = head;
        
        // Walks past every entry that starts at or before the new one. Equal start times therefore
        // keep their loading order, and events, which are loaded first, come before tasks with the
        // same time: in a chain 09:00, 11:00, a new 11:00 entry goes after the existing one.
        while(prev.nextEntry != null && prev.nextEntry.startTime <= entry.startTime)
            prev = prev.nextEntry;
        
        entry.nextEntry = prev.nextEntry;
        prev.nextEntry = entry;
    }
    
    // события, пересекающие дни с dayStart до rangeEnd (повторяющиеся - каждый день повтора), и
    // невыполненные задачи со сроком до rangeEnd, цепочкой после head; возвращает их число
    private int loadAgenda(AgendaEntry head, long dayStart, long rangeEnd) throws PIMException
    {
        int count = 0;
        PIM pim = PIM.getInstance();
        
        EventList events = (EventList)pim.openPIMList(PIM.EVENT_LIST, PIM.READ_ONLY);
        
        for(Enumeration e = events.items(); e.hasMoreElements(); )
        {
            Event event = (Event)e.nextElement();
            
            // An event with no start time has no place in the time order and is skipped.
            if(event.countValues(Event.START) == 0)
                continue;
            
            long start = event.getDate(Event.START, 0);
            // Without END the length is 0, so such an event is kept only if it starts inside the
            // range.
            long length = (event.countValues(Event.END) > 0) ? event.getDate(Event.END, 0) - start : 0;
            RepeatRule repeat = event.getRepeat();
            
            // начала события: одно, а у повторяющегося - каждый повтор
            Enumeration starts;
            
            // For a repeating event, occurrences are requested from dayStart - length, so one that
            // began before the range but still runs into it is found; rangeEnd - 1 keeps the range
            // end exclusive.
            if(repeat == null)
            {
                Vector once = new Vector(1);
                once.addElement(new Date(start));
                starts = once.elements();
            }
            
            else
                starts = repeat.dates(start, dayStart - length, rangeEnd - 1);
            
            while(starts.hasMoreElements())
            {
                start = ((Date)starts.nextElement()).getTime();
                
                // Keeps an occurrence that starts inside the range or is still running at its
                // start. For example, a 2-hour event at 23:00 the day before has start = dayStart
                // - 1 h and start + length = dayStart + 1 h, so it is kept; one ending exactly at
                // midnight is not.
                if(start < rangeEnd && (start >= dayStart || start + length > dayStart))
                {
                    // Each occurrence is a separate entry with its own times, so in the week view
                    // a daily event adds up to seven entries and seven to count. The last argument
                    // is false here, while showEventDetails passes true.
                    insert(head, new AgendaEntry(event, start, start + length, events, false));
                    count++;
                }
            }
        }
        
        // The event list is closed before the task list is opened.
        events.close();
        
        ToDoList tasks = (ToDoList)pim.openPIMList(PIM.TODO_LIST, PIM.READ_ONLY);
        
        for(Enumeration e = tasks.items(); e.hasMoreElements(); )
        {
            ToDo task = (ToDo)e.nextElement();
            
            // A task with no due date is never listed.
            if(task.countValues(ToDo.DUE) == 0)
                continue;
            
            // A task counts as done only when COMPLETED is present and true; a task without that
            // field is listed.
            if(task.countValues(ToDo.COMPLETED) > 0 && task.getBoolean(ToDo.COMPLETED, 0))
                continue;
            
            long due = task.getDate(ToDo.DUE, 0);
            
            // просроченные - со сроком до начала сегодняшнего дня
            if(due < rangeEnd)
            {
                // The due time serves as the entry's sort time, so tasks take their place among
                // the events.
                insert(head, new AgendaEntry(task, due, due < dayStart, tasks, false));
                count++;
            }
        }
        
        tasks.close();
        
        return count;
    }
    
    // загрузка записей на сегодня (или на неделю вперед) в главный экран; возвращает ошибку или null
    private String reload()
    {
        String error = null;
        // An empty head for the chain; only head.nextEntry and what follows go to the canvas.
        AgendaEntry head = new AgendaEntry(0, 0, null, null, null);
        int count = 0;
        
        // shownDay is set before loading, even if loading then fails, so minuteChanged does not
        // read the list again every minute of the same day.
        this.shownDay = this.getTodayStart(System.currentTimeMillis());
        
        try
        {
            // Without PIM the chain stays empty and count stays 0.
            if(Settings.hasPim())
                count = this.loadAgenda(head, this.shownDay, this.shownDay + (this.weekAhead ? 7 : 1) * DAY);
        }
        
        catch (PIMException ex)
        {
            // The message is kept, and the list is still handed to the canvas below.
            error = ex.getMessage();
        }
        
        // в новом списке курсора нет
        this.browsing = false;
        this.canvas.setInstallMode(false);
        
        // при ошибке фона (backgroundLoadError его уже сбросил) список загружается повторно, без фона
        for(int i = 0; i < 2; i++)
        {
            try
            {
                // A TodayException from the background leads to the second try. If both tries
                // fail, the last message is returned and replaces any PIM error.
                this.canvas.loadItems(head.nextEntry, count, this.settings);
                break;
            }
            
            catch (TodayException ex)
            {
                error = ex.getMessage();
            }
        }
        
        return error;
    }
    
    // загрузка и показ списка; сообщение об ошибке, если есть, показывается перед ним
    private void showList(String error)
    {
        // reload runs in every case; a message passed in by the caller wins over reload's own.
        String loadError = this.reload();
        
        if(error == null)
            error = loadError;
        
        if(error == null)
        {
            this.canvas.show();
            return;
        }
        
        // An Alert with no timeout stays until the user dismisses it; passing the canvas to
        // setCurrent makes the list appear after that.
        Alert alert = new Alert("Ошибка", error, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, this.canvas);
    }
    
    // [работа с записями органайзера]
    
    // список органайзера для записи (1 - события, 0 - задачи)
    private static PIMList openList(AgendaEntry entry, int mode) throws PIMException
    {
        // Any kind other than 1 opens the task list.
        return PIM.getInstance().openPIMList(entry.kind == 1 ? PIM.EVENT_LIST : PIM.TODO_LIST, mode);
    }
    
    // запись списка с UID записи entry
    private static PIMItem findItem(PIMList list, AgendaEntry entry) throws PIMException
    {
        // The entry is matched to its organizer item again by a linear scan comparing UID strings.
        // The result is null when no item carries that UID, for example after it was removed
        // elsewhere.
        int uidField = (entry.kind == 1) ? Event.UID : ToDo.UID;
        
        for(Enumeration e = list.items(); e.hasMoreElements(); )
        {
            PIMItem item = (PIMItem)e.nextElement();
            
            // Items without a UID are skipped.
            if(item.countValues(uidField) > 0 && item.getString(uidField, 0).equals(entry.uid))
                return item;
        }
        
        return null;
    }
    
    // удаление записи или отметка о выполнении задачи, затем показ обновленного списка
    private void changeItem(AgendaEntry entry, boolean remove)
    {
        String error = null;
        
        try
        {
            // Opened for writing, since the change is committed through this list.
            PIMList list = openList(entry, PIM.READ_WRITE);
            PIMItem item = findItem(list, entry);
            
            // Branches in order: remove an event, remove a task, otherwise mark the task done.
            // When no item is found, nothing is changed, but the list is still shown again.
            if(item != null && remove && entry.kind == 1)
                ((EventList)list).removeEvent((Event)item);
            
            else if(item != null && remove)
                ((ToDoList)list).removeToDo((ToDo)item);
            
            else if(item != null)
            {
                // Writes index 0 when the field already has a value, and adds a value only when it
                // has none.
                if(item.countValues(ToDo.COMPLETED) > 0)
                    item.setBoolean(ToDo.COMPLETED, 0, PIMItem.ATTR_NONE, true);
                else
                    item.addBoolean(ToDo.COMPLETED, PIMItem.ATTR_NONE, true);
                
                // commit writes the changed item to the organizer; the flag set above is not
                // stored without it.
                item.commit();
            }
            
            list.close();
        }
        
        catch (PIMException ex)
        {
            error = ex.getMessage();
        }
        
        // Also reached after a PIMException, so the message appears in an Alert over the reloaded
        // list.
        this.showList(error);
    }
    
    public final void delete(AgendaEntry entry)
    {
        this.changeItem(entry, true);
    }
    
    // выполнено: только для задач, событие остается как есть
    public final void taskCompleted(AgendaEntry entry)
    {
        // For an event nothing happens, and the list is not reloaded.
        if(entry.kind == 0)
            this.changeItem(entry, false);
    }
    
    // показ подробностей записи, прочитанной из органайзера полностью
    public final void showEventDetails(AgendaEntry entry)
    {
        // Stays the list's own entry when the item is not found or reading fails.
        AgendaEntry full = entry;
        
        try
        {
            PIMList list = openList(entry, PIM.READ_ONLY);
            PIMItem item = findItem(list, entry);
            
            // The start, end and overdue values come from the list entry, so a repeating event
            // keeps the occurrence chosen in the list rather than the first start of its series.
            if(item != null && entry.kind == 1)
                full = new AgendaEntry((Event)item, entry.startTime, entry.endTime, (EventList)list, true);
            
            else if(item != null)
                full = new AgendaEntry((ToDo)item, entry.startTime, entry.overdue, (ToDoList)list, true);
            
            // The list is closed only after the full entry has been built from it.
            list.close();
        }
        
        // при ошибке показывается то, что уже известно
        catch (PIMException ex)
        {}
        
        this.details.showEvent(full);
        this.details.show();
    }
    
    public final void closeEventDetailsWindow()
    {
        // Returns to the list as it was, without reading the organizer again.
        this.canvas.show();
    }
    
    // [команды главного экрана]
    
    public final void changeBrowsingMode(boolean browsing)
    {
        // While this is true, minuteChanged does not reload at a day change; reload sets it back
        // to false.
        this.browsing = browsing;
    }
    
    public final void showWeekAhead()
    {
        // Set before showList, so reload reads seven days from today.
        this.weekAhead = true;
        this.canvas.setDetailMode(true);
        this.showList(null);
    }
    
    public final void hideWeekAhead()
    {
        this.weekAhead = false;
        this.canvas.setDetailMode(false);
        this.showList(null);
    }
    
    public final void showSettings()
    {
        this.settingsForm.show();
    }
    
    // сохранение настроек с экрана настроек и показ обновленного списка
    public final void saveSettings()
    {
        // The form has already copied its values into settings; they are stored here, and the list
        // is rebuilt so that format changes take effect.
        this.writeSettings();
        this.showList(null);
    }
    
    // фоновое изображение не загрузилось: возврат к установке без фона
    public final void backgroundLoadError()
    {
        // Stored, so the next start does not try the image again; SettingsTest checks that a
        // second restart shows no message and the form shows "Нет".
        this.settings.backgroundType = 0;
        this.writeSettings();
    }
    
    public final void minimize()
    {
        // setCurrent(null) asks the platform to move the app to the background; on return,
        // startApp shows the canvas again.
        Display.getDisplay(this).setCurrent(null);
    }
    
    public final void exit()
    {
        // destroyApp(true) cancels the timer before notifyDestroyed ends the MIDlet.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
    
    // [хранилище настроек]
    
    private void readSettings()
    {
        try
        {
            // With false, no store is created; a missing store throws into the empty catch below,
            // and the defaults stay.
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, false);
            
            // Only record 1 holds the settings.
            if(store.getNumRecords() > 0)
                this.settings.readSettings(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            
            store.closeRecordStore();
        }
        
        // настройки еще не сохранялись
        catch (Exception ex)
        {}
    }
    
    private void writeSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            this.settings.writeSettings(new DataOutputStream(bytes));
            byte [] data = bytes.toByteArray();
            
            // With true, the store is created when it is missing.
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            
            // In a new store the first added record gets ID 1, the ID that setRecord here and
            // readSettings use. Errors are ignored below, so the values stay in memory for this
            // run only.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            
            store.closeRecordStore();
        }
        
        catch (Exception ex)
        {}
    }
}
