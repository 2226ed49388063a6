package QMobileEngine;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The credits screen. Its "Back" goes to whichever listener the caller sets.
 */
public class credits
{
    public Form creditsView(String name, String version, String year)
    {
        Form form = new Form("Credits");
        form.append(new StringItem("", name + "\n"));
        form.append(new StringItem("Version ", version + "\n"));
        form.append(new StringItem("", "(c) " + year));
        form.addCommand(new Command("Back", Command.BACK, 1));
        return form;
    }
}
