/*
 * MIDlet entry point that shows either an activation form or a six-item main menu, depending on
 * what Activation reports in startApp. One commandAction serves every screen: it dispatches by
 * label for commands built elsewhere and by identity for commands this class owns. Menu items 0 to
 * 2 build a spycamPanel in mode 0, 1 or 2, and modes 1 and 2 also create a Bluetooth object that
 * the Update Image command later writes through. The static display, set in the constructor,
 * carries every screen change.
 */
import QMobileEngine.Activation;
import QMobileEngine.credits;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class spycam extends MIDlet implements CommandListener
{

    /**
     * Used only to construct Activation in startApp; the menu and credits titles use their own
     * literals.
     */
    public String appName = "Q-SpyCam";

    public static Display display;

    public Activation activation;
    /**
     * Holds the result of needActivating; when false, startApp shows the activation form and Back
     * returns there instead of to the menu.
     */
    public boolean activated = false;
    public Form activationForm;

    public List mainMenuList;
    /**
     * Mode 0 reuses this panel on later selections, while modes 1 and 2 replace it every time.
     */
    public spycamPanel panel;
    public credits creditsInfo;

    public Command backCommand;
    public Command updateCommand;

    public Command exitCommand;

    public Image appIcon;
    public Image blueIcon;
    public Image instructionsIcon;
    public Image creditsIcon;
    public Image offIcon;
    public Image viewerIcon;

    /**
     * Created by menu items 1 and 2; Update Image is only added to the mode 2 panel, which is
     * built before this object.
     */
    public Bluetooth bluetooth;

    public spycam()
    {
        display = Display.getDisplay(this);

        creditsInfo = new credits();

        // Both commands are compared by identity in commandAction, and Exit is also caught by its
        // label.
        updateCommand = new Command("Update Image",Command.ITEM,1);
        exitCommand = new Command("Exit",Command.ITEM,0);

        // Loading stops at the first missing resource, leaving that icon and every later one null;
        // List.append accepts a null image, so the menu still builds as text.
        try
        {
            appIcon = Image.createImage("/Q-SpyCam.png");
            blueIcon = Image.createImage("/Q-SpyCamBlue.png");
            instructionsIcon = Image.createImage("/credits.png");
            creditsIcon = Image.createImage("/credits.png");
            viewerIcon = Image.createImage("/viewer.png");
            offIcon = Image.createImage("/off.png");
        }
        catch(Exception err)
        {
            System.out.println(err);
        }

    }

    public void startApp()
    {

        // A new Activation is built on every startApp, so resuming after a pause repeats the
        // record store setup and the activation check.
        activation = new Activation(appName);
        activation.initRecordStore();

        activated = activation.needActivating();

        if(!activated)
        {
            activationForm = activation.activationForm();
            activationForm.setCommandListener(this);
            display.setCurrent(activationForm);

            try
            {
                // Focus moves to the cf2 item only when the platform name lacks the tested prefix;
                // any exception here just skips that focus move and leaves the form shown.
                String phoneName=System.getProperty("microedition.platform");
                if (!phoneName.startsWith("Nokia"))
                {
                    display.setCurrentItem(activation.cf2);
                }
            }
            catch(Exception err)
            {
                System.out.println(err);
            }
        }
        else
        {
            MainMenu();
        }
    }

    public void commandAction(Command c, Displayable s)
    {
        // The branches below are independent ifs, not else-ifs, so every branch whose test matches
        // runs for the same command.
        String label = c.getLabel();

        if (label.equals("Exit"))
        {
            destroyApp(true);
        }

        if(label.equals("Back"))
        {
            // Clearing getCodeStatus makes the next Get Code press open the get-code form again
            // instead of sending.
            if(!activated)
            {
                activation.getCodeStatus=false;
                display.setCurrent(activationForm);
            }
            else
            {
                MainMenu();
            }
        }

        if(label.equals("Submit Code"))
        {
            // A failed submit leaves the current screen unchanged.
            if(activation.submitCode()==true)
            {
                MainMenu();
            }

        }

        if (c==backCommand)
        {
            MainMenu();
        }

        if(c==updateCommand)
        {
            //update image

            try
            {
                //send image command to host
                bluetooth.outputStream.write("sendImage\r\n".getBytes());
                bluetooth.outputStream.flush();

                // Set only after the request has been written and flushed; if the write throws,
                // the flag is left as it was and the error is printed.
                bluetooth.imageRequested = true;
            }
            catch(Exception err)
            {
                System.out.println(err);
            }

        }

        if(label.equals("Get Code"))
        {
            // Get Code works as a two-step toggle: the first press shows the get-code form, and
            // the second sends the code and returns to the activation form.
            if(activation.getCodeStatus==false)
            {
                Form getCodeForm = activation.getCodeForm();
                getCodeForm.setCommandListener(this);
                display.setCurrent(getCodeForm);
                activation.getCodeStatus=true;
            }
            else
            {
                activation.sendCode();
                activation.getCodeStatus=false;
                display.setCurrent(activationForm);
            }
        }

        // Selections from the implicit menu arrive as List.SELECT_COMMAND; MainMenu replaces
        // mainMenuList on each call, so only the latest list matches.
        if (s.equals(mainMenuList))
        {
            if (c == List.SELECT_COMMAND)
            {
                List select = (List)s;

                if(!(select.equals(mainMenuList)))
                {
                    return;
                }

                int selectedItem = select.getSelectedIndex();

                // Item 0 builds the internet panel once; a later selection shows it again and
                // starts another run thread on it, which creates a new capture player.
                if(selectedItem==0)
                {
                    if(panel==null)
                    {
                        panel = new spycamPanel(this,0,display);
                        panel.addCommand(exitCommand);
                        panel.setCommandListener(this);
                        display.setCurrent(panel);
                    }
                    else
                    {
                        display.setCurrent(panel);
                        Thread thread = new Thread(panel);
                        thread.start();
                    }

                }
                if(selectedItem==1)
                {

                    // The second Bluetooth argument is true for the camera side here and false for
                    // the viewer in item 2.
                    panel = new spycamPanel(this,1,display);
                    panel.addCommand(exitCommand);
                    panel.setCommandListener(this);
                    display.setCurrent(panel);

                    bluetooth = new Bluetooth(panel,true);

                }
                if(selectedItem==2)
                {
                    panel = new spycamPanel(this,2,display);
                    panel.addCommand(exitCommand);
                    panel.addCommand(updateCommand);
                    panel.setCommandListener(this);

                    // The viewer shows bluetooth.deviceList first instead of the panel.
                    bluetooth = new Bluetooth(panel,false);

                    display.setCurrent(bluetooth.deviceList);
                }

                if(selectedItem==3)
                {
                    instructions();
                }
                if(selectedItem==4)
                {
                    // The returned form gets this class as listener, so its commands come back
                    // through commandAction.
                    Form form = creditsInfo.creditsView("Q-SpyCam","2.5","2007");
                    form.setCommandListener(this);
                    display.setCurrent(form);
                }
                if(selectedItem==5)
                {
                    destroyApp(true);
                }

            }
        }
    }

    public void MainMenu()
    {
        // A new list is built on every call, and the append order fixes indices 0 to 5, which
        // commandAction tests.
        mainMenuList = new List("Q-SpyCam",List.IMPLICIT);

        mainMenuList.append("Start Cam (Mobile Internet)",appIcon);
        mainMenuList.append("Start Cam (Bluetooth)",blueIcon);
        mainMenuList.append("View Stream (Bluetooth)",viewerIcon);

        mainMenuList.append("Instructions",instructionsIcon);
        mainMenuList.append("Credits",creditsIcon);
        mainMenuList.append("Exit",offIcon);


        mainMenuList.setCommandListener(this);
        display.setCurrent(mainMenuList);
    }

    public void instructions()
    {
        String help = "Streaming over the Internet:\n\n" +
                        "1. Select \"Start Cam (Mobile Internet)\" from the main menu.\n\n" +

                        "2.  You should then see a camera preview displayed on the top left hand corner.  " +
                        "Below the preview is a website address.\n\n" +

                        "3.  Type the website address into Internet Explorer or Mozzila Firefox on your PC or Mac and you " +
                        "should see the live stream instantly.\n\n" +

                        "Note:  If the web page is not loading then you need to call your mobile network " +
                        "provider and request a public IP address.\n\n" +

                        "Streaming over a Local Network:\n\n" +

                        "This only applies to mobiles that are capable of connecting to a local wireless connection.\n\n" +

                        "1.  Set the local Internet connection to default on your mobile phone.\n\n" +

                        "2.  Follow the instructions \"Streaming over Internet\".\n\n" +

                        "Streaming over Bluetooth:\n\n" +

                        "If you have Q-SpyCam installed on two mobile phones that are Bluetooth enabled then you can stream over Bluetooth.\n\n" +

                        "1. Select \"Start Cam (Bluetooth)\" in the main menu.\n\n" +

                        "2. On the second mobile select \"View Stream (Bluetooth)\"\n\n" +

                        "3. Press \"Find\".  The program will then begin to search for live streams.\n\n" +

                        "4. A list should appear, select the mobile device in which you are streaming from and press \"Load\".\n\n" +

                        "5. You should see the live stream instantly.\n\n";





        Form form = new Form("");
        // A new backCommand is made on each call; commandAction matches it both by identity and by
        // its Back label.
        backCommand = new Command("Back",Command.ITEM,1);
        StringItem stringItem = new StringItem("",help);
        form.append(stringItem);
        form.addCommand(backCommand);
        form.setCommandListener(this);

        display.setCurrent(form);

    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional)
    {
        // Tells the application manager that the MIDlet is now destroyed; Exit handling calls this
        // directly.
        notifyDestroyed();
    }

    public void setAlert(String string)
    {
        Alert alert = new Alert("INFO");
        alert.setString(string);
        // With FOREVER the alert stays until the user dismisses it; setCurrent with an Alert then
        // returns to the screen that was current before.
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

}
