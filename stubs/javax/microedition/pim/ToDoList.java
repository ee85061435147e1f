/*
 * Stand-in for JSR-75's ToDoList (the phone's PIM API); it is not part of TodayList. A "todolist"
 * of the data file named by PIM.
 */
package javax.microedition.pim;

public final class ToDoList extends PIMList {
    ToDoList(PIM pim, String name) {
        super(pim, PIM.TODO_LIST, "todo", ToDo.KEYS, name);
    }

    PIMItem newItem() {
        return new ToDo(this);
    }

    public ToDo createToDo() {
        return new ToDo(this);
    }

    public void removeToDo(ToDo todo) throws PIMException {
        remove(todo);
    }
}
