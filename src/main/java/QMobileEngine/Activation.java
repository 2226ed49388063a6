package QMobileEngine;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The licence check. The phone counts as activated once the record store named after the program
 * holds a record, and only submitCode() writes one, when the licence server grants the code. The
 * server's address is the setting activation.url.
 */
public class Activation
{
    public String appName;
    public RecordStore recordStore;

    public TextField cf2;
    public TextField addressField;
    public StringItem message;

    public boolean getCodeStatus = false;

    public Activation(String appName)
    {
        this.appName = appName;
    }

    public void initRecordStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore(appName, true);
        }
        catch(Exception err)
        {
            System.out.println(err);
        }
    }

    /**
     * True when the store holds an activation record.
     */
    public boolean needActivating()
    {
        try
        {
            return recordStore.getNumRecords() > 0;
        }
        catch(Exception err)
        {
            System.out.println(err);
            return false;
        }
    }

    public Form activationForm()
    {
        Form form = new Form("Activation");
        cf2 = new TextField("Activation code", "", 32, TextField.ANY);
        message = new StringItem("", "");
        form.append(cf2);
        form.append(message);
        form.addCommand(new Command("Submit Code", Command.SCREEN, 1));
        form.addCommand(new Command("Get Code", Command.SCREEN, 2));
        form.addCommand(new Command("Exit", Command.EXIT, 3));
        return form;
    }

    public Form getCodeForm()
    {
        Form form = new Form("Get Code");
        addressField = new TextField("Phone number or e-mail", "", 64, TextField.ANY);
        form.append(addressField);
        form.addCommand(new Command("Get Code", Command.SCREEN, 1));
        form.addCommand(new Command("Back", Command.BACK, 2));
        return form;
    }

    public void sendCode()
    {
        try
        {
            post("to", addressField.getString());
        }
        catch(Exception err)
        {
            System.out.println(err);
        }
    }

    /**
     * An empty code is refused without asking the server.
     */
    public boolean submitCode()
    {
        String code = cf2.getString();
        try
        {
            if(code.length() > 0 && post("code", code))
            {
                byte[] record = code.getBytes();
                recordStore.addRecord(record, 0, record.length);
                return true;
            }
        }
        catch(Exception err)
        {
            System.out.println(err);
        }
        message.setText("The code was refused.");
        return false;
    }

    /**
     * Posts appName and one named value to the licence server; true only when it answers 200 OK.
     */
    boolean post(String name, String value) throws IOException
    {
        HttpConnection connection = (HttpConnection) Connector.open(System.getProperty("activation.url"));
        try
        {
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(("app=" + appName + "&" + name + "=" + value).getBytes());
            out.close();
            return connection.getResponseCode() == HttpConnection.HTTP_OK;
        }
        finally
        {
            connection.close();
        }
    }
}
