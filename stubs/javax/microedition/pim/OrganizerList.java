/*
 * Stand-in for the phone's organizer (JSR-75 PIM): the events or the tasks of the organizer's text
 * file. The file is UTF-8, one item a line: "event" or "todo", then key=value fields, all separated
 * by ';'. Events: uid, summary, note, location, alarm (seconds before the start), start, end,
 * repeat (daily, weekly, monthly or yearly); tasks: uid, summary, note, due, completed (true or
 * false). Times are local, yyyy-MM-dd HH:mm. Other lines are kept as they are. The file is read
 * when the list is opened and written back whole when one of its items is committed or removed.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

final class OrganizerList implements EventList, ToDoList {

    private static final String[] EVENT_KEYS = { "uid", "summary", "note", "location", "alarm", "start", "end" };
    private static final int[] EVENT_FIELDS = { Event.UID, Event.SUMMARY, Event.NOTE, Event.LOCATION, Event.ALARM, Event.START, Event.END };
    private static final String[] TODO_KEYS = { "uid", "summary", "note", "due", "completed" };
    private static final int[] TODO_FIELDS = { ToDo.UID, ToDo.SUMMARY, ToDo.NOTE, ToDo.DUE, ToDo.COMPLETED };

    private final boolean events;
    private final String path;
    // the file's lines: an OrganizerItem for each event or task, the other lines as Strings
    private final Vector lines = new Vector();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    OrganizerList(boolean events, String path) throws PIMException {
        this.events = events;
        this.path = path;
        timeFormat.setLenient(false);
        if (path == null || !new File(path).exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String kind = line.split(";")[0].trim();
                    if (kind.equals("event") || kind.equals("todo")) {
                        lines.addElement(parse(line, kind.equals("event"), lines.size() + 1));
                    } else {
                        lines.addElement(line);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new PIMException(path + ": " + e.getMessage());
        }
    }

    private OrganizerItem parse(String line, boolean event, int number) throws PIMException {
        OrganizerItem item = new OrganizerItem(this, event);
        String[] parts = line.split(";");
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = parts[i].substring(0, equals).trim();
            String value = parts[i].substring(equals + 1).trim();
            try {
                if (event && key.equals("repeat")) {
                    item.repeat = new RepeatRule(indexOf(RepeatRule.FREQUENCIES, value));
                } else if (key.equals("start") || key.equals("end") || key.equals("due")) {
                    item.values.put(new Integer(field(event, key)), new Long(timeFormat.parse(value).getTime()));
                } else if (key.equals("alarm")) {
                    item.values.put(new Integer(field(event, key)), Integer.valueOf(value));
                } else if (key.equals("completed")) {
                    item.values.put(new Integer(field(event, key)), Boolean.valueOf(value));
                } else {
                    item.values.put(new Integer(field(event, key)), value);
                }
            } catch (ParseException e) {
                throw new PIMException(path + ", line " + number + ": " + key + " is not yyyy-MM-dd HH:mm");
            } catch (RuntimeException e) {
                throw new PIMException(path + ", line " + number + ": bad field " + parts[i].trim());
            }
        }
        return item;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static int field(boolean event, String key) {
        return event ? EVENT_FIELDS[indexOf(EVENT_KEYS, key)] : TODO_FIELDS[indexOf(TODO_KEYS, key)];
    }

    private String format(OrganizerItem item) {
        StringBuffer line = new StringBuffer(item.event ? "event" : "todo");
        String[] keys = item.event ? EVENT_KEYS : TODO_KEYS;
        for (int i = 0; i < keys.length; i++) {
            Object value = item.values.get(new Integer(field(item.event, keys[i])));
            if (value != null) {
                line.append(';').append(keys[i]).append('=');
                line.append(value instanceof Long ? timeFormat.format(new Date(((Long) value).longValue())) : value.toString());
            }
        }
        if (item.repeat != null) {
            line.append(";repeat=").append(RepeatRule.FREQUENCIES[item.repeat.frequency]);
        }
        return line.toString();
    }

    void write() throws PIMException {
        if (path == null) {
            throw new PIMException("The organizer has no file: set pim.file");
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            try {
                for (int i = 0; i < lines.size(); i++) {
                    Object line = lines.elementAt(i);
                    writer.write(line instanceof OrganizerItem ? format((OrganizerItem) line) : (String) line);
                    writer.write('\n');
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new PIMException(path + ": " + e.getMessage());
        }
    }

    public String getName() {
        // The names are fixed in this stub, while on a phone getName gives the list's name as the
        // device stores it.
        return events ? "Календарь" : "Задачи";
    }

    public boolean isSupportedField(int field) {
        int[] fields = events ? EVENT_FIELDS : TODO_FIELDS;
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == field) {
                return true;
            }
        }
        return false;
    }

    public Enumeration items() {
        Vector items = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            Object line = lines.elementAt(i);
            if (line instanceof OrganizerItem && ((OrganizerItem) line).event == events) {
                items.addElement(line);
            }
        }
        return items.elements();
    }

    private void remove(OrganizerItem item) throws PIMException {
        if (item.event != events || !lines.removeElement(item)) {
            throw new PIMException("The item is not in this list");
        }
        write();
    }

    public void removeEvent(Event item) throws PIMException {
        remove((OrganizerItem) item);
    }

    public void removeToDo(ToDo item) throws PIMException {
        remove((OrganizerItem) item);
    }

    /**
     * close does nothing in this stub, so the list stays usable; in JSR-75 a closed list throws
     * PIMException on later calls.
     */
    public void close() {
    }
}
