package javax.microedition.lcdui;

/**
 * Test helper: presses a screen's commands as the phone's keys do, through the listener the
 * program set on that screen.
 */
public class Phone
{
    public static void press(Displayable screen, String label)
    {
        for (Object command : screen.getCommands())
        {
            if (((Command) command).getLabel().equals(label))
            {
                screen.getCommandListener().commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    public static void select(List list, int index)
    {
        list.setSelectedIndex(index, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }
}
