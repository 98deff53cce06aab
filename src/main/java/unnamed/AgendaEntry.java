package unnamed;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

/**
 * AgendaEntry.java
 *
 * Запись календаря: событие или задача.
 */

public final class AgendaEntry
{
    // тип записи: 1 - событие, 0 - задача
    public int kind = 0;
    
    // [общее]
    
    public String uid = null;
    public String summary = null;
    public long startTime = 0;
    public long endTime = 0;
    public boolean overdue = false;
    public String note = null;
    public String location = null;
    
    // время срабатывания напоминания
    public long alarmTime = 0;
    
    // повторяется ли событие
    public boolean repeating = false;
    
    // ссылка на следующую запись в цепочке
    public AgendaEntry nextEntry = null;
    
    // имя списка
    public String listName = null;
    
    // конструктор события
    public AgendaEntry(long startTime, long endTime, String summary, String uid, String name)
    {
        this.kind = 1;
        this.startTime = startTime;
        this.endTime = endTime;
        this.uid = uid;
        this.summary = summary;
        this.listName = name;
    }
    
    // конструктор события из записи PIM
    public AgendaEntry(Event event, long startTime, long endTime, EventList list, boolean full)
    {
        this.kind = 1;
        this.listName = list.getName();
        this.startTime = startTime;
        this.endTime = endTime;
        
        if(list.isSupportedField(Event.UID) && event.countValues(Event.UID) > 0)
            this.uid = event.getString(Event.UID, 0);
        
        if(list.isSupportedField(Event.SUMMARY))
        {
            if(event.countValues(Event.SUMMARY) > 0)
                this.summary = event.getString(Event.SUMMARY, 0);
            else
                this.summary = "";
        }
        
        // дополнительные данные - только если требуются полные данные
        if(full)
        {
            if(list.isSupportedField(Event.NOTE) && event.countValues(Event.NOTE) > 0)
                this.note = event.getString(Event.NOTE, 0);
            
            if(list.isSupportedField(Event.LOCATION) && event.countValues(Event.LOCATION) > 0)
                this.location = event.getString(Event.LOCATION, 0);
            
            // напоминание задается в секундах до начала события
            if(list.isSupportedField(Event.ALARM) && event.countValues(Event.ALARM) > 0)
                this.alarmTime = this.startTime - event.getInt(Event.ALARM, 0) * 1000;
            
            this.repeating = event.getRepeat() != null;
        }
    }
        
    // конструктор задачи - со сроком и признаком просрочки
    public AgendaEntry(ToDo task, long dueDate, boolean overdue, ToDoList list, boolean full)
    {
        this.fillFromToDo(task, dueDate, overdue, list, full);
    }
    
    // конструктор задачи - срок берется из записи
    public AgendaEntry(ToDo task, ToDoList list, boolean full)
    {
        long startTime = 0;
        
        // если это поле поддерживается и содержит значение...
        if(list.isSupportedField(ToDo.DUE) && task.countValues(ToDo.DUE) > 0)
            // получает срок задачи
            startTime = task.getDate(ToDo.DUE, 0);
        
        // задача без срока не просрочена
        this.fillFromToDo(task, startTime, startTime != 0 && System.currentTimeMillis() > startTime, list, full);
    }
    
    // приватный метод заполнения из конструктора задач
    private void fillFromToDo(ToDo task, long dueDate, boolean overdue, ToDoList list, boolean full)
    {
        this.kind = 0;
        this.startTime = dueDate;
        this.overdue = overdue;
        
        // поля читаются, только если список их поддерживает
        
        if(list.isSupportedField(ToDo.UID) && task.countValues(ToDo.UID) > 0)
            this.uid = task.getString(ToDo.UID, 0);
        
        // если поле SUMMARY поддерживается
        if(list.isSupportedField(ToDo.SUMMARY))
        {
            // и определено
            if(task.countValues(ToDo.SUMMARY) > 0)
                this.summary = task.getString(ToDo.SUMMARY, 0);
            else
                this.summary = "";
        }
        
        // если требуются полные данные и поддерживается заметка...
        if(full && list.isSupportedField(ToDo.NOTE))
            // если заметка существует у текущей задачи
            if(task.countValues(ToDo.NOTE) > 0)
                this.note = task.getString(ToDo.NOTE, 0);
        
        // имя списка
        this.listName = list.getName();
    }
}
