/*
 * Shows the details of one AgendaEntry on a scrollable text screen and forwards the user's
 * commands on that screen to TodayList. showEvent stores the entry, formats its times with one
 * shared DateFormatter, and passes the labelled text it builds to TextPageCanvas.setText; show
 * then makes the screen current. The canvas and its commands are created once, lazily, and reused
 * for every later entry, and commandAction always acts on the entry that showEvent stored last.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import todaylist.TodayList;

public final class EventDetailsController implements CommandListener {

	
    /**
     * The entry most recently passed to showEvent; the delete and done commands act on it.
     */
    private AgendaEntry event = null;
	private TextPageCanvas detailsScreen;
    
	
	private Command deleteCommand;
	private Command doneCommand;
	private Command backCommand;

    /**
     * Holds one instant at a time, so setTime is called right before each group of format calls.
     */
    private DateFormatter dateFormatter = null;
    
	private TodayList todayList = null;

	public EventDetailsController(TodayList to, Settings settings) {
        todayList = to;
        dateFormatter = new DateFormatter(settings);		
	}

    /**
     * Built once; showEvent adds or removes the done command for each entry it shows.
     */
    private TextPageCanvas getDetailsScreen() {
    	if (detailsScreen == null) {
    		detailsScreen = new TextPageCanvas(Display.getDisplay(todayList));
    		detailsScreen.addCommand(getBackCommand());
    		detailsScreen.addCommand(getDeleteCommand());
    		detailsScreen.setCommandListener(this);
    	}        
        return detailsScreen;    	
    }

    private Command getDeleteCommand() {
		if (deleteCommand == null) {
			
			// Delete and done share SCREEN type and priority 3; back uses the BACK type with
			// priority 1.
			deleteCommand = new Command("Удалить", Command.SCREEN , 3);
		}
		return deleteCommand;
	}
    
    private Command getDoneCommand() {
		if (doneCommand == null) {
			
			doneCommand = new Command("Выполнено", Command.SCREEN, 3);
		}
		return doneCommand;
	}
    
    private Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Назад", Command.BACK, 1);
		}
		return backCommand;
	}
    
	public final void commandAction(Command   action, Displayable displayable) {
        // Commands from any other displayable are ignored.
        if (displayable == detailsScreen) {
        	if (action == deleteCommand) {
        		todayList.delete(event);
        		return;
        	}
        	
        	if (action == doneCommand) {
        		todayList.taskCompleted(event);
        		return;
        	}
        	
        	if (action == backCommand) {
                todayList.closeEventDetailsWindow();
            }
        }	
	}
	
	
    public final void showEvent(AgendaEntry event) {
        this.event = event;
        
        StringBuffer text = new StringBuffer();
        
        // kind 1 is an event
        if (event.kind == 1 && event.startTime != 0) {
            String d1, d2 = null, t1, t2 = null;
            
            dateFormatter.setTime(event.startTime);
    		t1 = dateFormatter.formatTime();
    		d1 = dateFormatter.formatDate(true);
    		
			text.append("Время: ");
			text.append(t1);

    		// The end time is appended only when it is set and differs from the start, giving for
    		// example "10:00-11:30".
    		if (event.endTime != 0 && event.endTime != event.startTime) {
    			dateFormatter.setTime(event.endTime);
    			t2 = dateFormatter.formatTime();
    			d2 = dateFormatter.formatDate(true);
    			
    			text.append('-');
    			text.append(t2);
    		}

    		text.append('\n');
			text.append("Дата: ");
			text.append(d1);

			// The end date is shown only when its formatted string differs, so an event within one
			// day shows a single date.
			if (d2 != null && d1.compareTo(d2) != 0) {
				text.append(" - ");
				text.append(d2);
			}
			
			text.append('\n');
        }
        
        // The summary must be non-null, while location, note and listName are each checked
        // for null before use.
        if (event.summary.length() != 0) {
        	text.append('\n');
			text.append("Тема: ");
			text.append(event.summary);
        }
        getDetailsScreen().setTitle(event.summary);
		        
        if (event.location != null) {
        	text.append('\n');
			text.append("Расположение: ");
			text.append(event.location);
        }

        if (event.note != null) {
        	text.append('\n');
        	text.append('\n');
        	text.append(event.note);
        }
        
        // For kind 0 with a start time, that time is shown as time, a space, then the date with
        // weekday.
        if (event.kind == 0 && event.startTime != 0) {
        	text.append('\n');
        	text.append('\n');
			text.append("Вторая: ");
			text.append("");
            dateFormatter.setTime(event.startTime);
			text.append(dateFormatter.formatTime());
			text.append(' ');
			text.append(dateFormatter.formatDate(true));
        }

        // Zero means no alarm, so nothing is added.
        if (event.alarmTime != 0) {
        	text.append('\n');
        	text.append('\n');
			text.append("Сигнал: ");
			text.append("");
            dateFormatter.setTime(event.alarmTime);
			text.append(dateFormatter.formatTime());
			text.append(' ');
			text.append(dateFormatter.formatDate(true));
        }
        
        if (event.repeating) {
        	
        	text.append('\n');
        	text.append('\n');
        	text.append("Повторное событие");
        }
        
        if (event.listName != null) {
        	
  	       	text.append('\n');
  	       	text.append('\n');
  	       	text.append("Тип: ");
  	       	text.append(event.listName);
         }
        
 
        // kind 0 is a task
        if (event.kind == 0) {
            getDetailsScreen().addCommand(getDoneCommand());
        } else {
            getDetailsScreen().removeCommand(getDoneCommand());
        }

        // Wrapping happens here, using the canvas width known at this moment.
        getDetailsScreen().setText(text);
    }
    
    public final void show() {
    	// Shows whatever text the last showEvent call set on the shared canvas.
    	Display.getDisplay(todayList).setCurrent(getDetailsScreen());
    }
}
