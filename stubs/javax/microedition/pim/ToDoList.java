/* Stand-in for the phone's organizer (JSR-75 PIM): the list of tasks. */
package javax.microedition.pim;

public interface ToDoList extends PIMList {

    void removeToDo(ToDo item) throws PIMException;
}
