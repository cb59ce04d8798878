import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form {

    /**
     * Static, so each new form replaces both, and callers reach the latest form's field and
     * command through them.
     */
    public static Command okCommand;
    public static TextField nameField;

    // shown for a new high score, filled in with the last name entered
    public NameEntryForm(String lastName) {
        super("HIGH SCORE");
        okCommand = new Command("OK", Command.OK, 1);
        nameField = new TextField("NAME", lastName, 16, TextField.ANY);
        append(nameField);
        addCommand(okCommand);
    }
}
