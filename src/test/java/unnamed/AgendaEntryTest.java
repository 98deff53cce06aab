/*
 * Points the PIM stub at a two-task file through pim.file and checks AgendaEntry.overdue on each
 * task in file order. It expects false for the task without a due time and true for the one due
 * 2026-01-01 12:00.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import javax.microedition.pim.PIM;
import javax.microedition.pim.ToDo;
import javax.microedition.pim.ToDoList;

import org.junit.Test;

public class AgendaEntryTest {

    @Test
    public void aTaskTakesItsDueDateFromTheOrganizerAndIsOverdueOnlyWithOne() throws Exception {
        File organizer = new File("target/tasks.txt");
        Files.write(organizer.toPath(), Arrays.asList("todo;uid=1;summary=Без срока", "todo;uid=2;summary=Вчера;due=2026-01-01 12:00"),
                StandardCharsets.UTF_8);
        // The stub reads this property on each openPIMList, so it must be set before the list is
        // opened.
        System.setProperty("pim.file", organizer.getPath());
        ToDoList list = (ToDoList) PIM.getInstance().openPIMList(PIM.TODO_LIST, PIM.READ_ONLY);
        Enumeration tasks = list.items();

        assertFalse(new AgendaEntry((ToDo) tasks.nextElement(), list, false).overdue);
        assertTrue(new AgendaEntry((ToDo) tasks.nextElement(), list, false).overdue);
    }
}
