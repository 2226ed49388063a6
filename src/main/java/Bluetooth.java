/*
 * Plays one of two roles, fixed by camera at construction. The camera role starts run() at once,
 * which advertises an SPP service and answers requests on a single connection; the viewer role
 * builds a list whose Find and Load commands start JSR-82 inquiry and service search. The
 * discovery callbacks keep devices and deviceList in step, and serviceSearchCompleted starts run()
 * for the viewer only once servicesDiscovered has set url. Errors in either branch of run() are
 * printed and end that thread.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Streams the camera between two phones over Bluetooth SPP. The camera phone answers every
 * "sendImage" line with a snapshot, sent as its length and then its bytes; the viewer finds the
 * camera phone, loads its stream and shows each image it asks for.
 */
public class Bluetooth implements Runnable, CommandListener, DiscoveryListener
{

    /**
     * The camera registers its service under this 128-bit UUID (false selects the long form), and
     * the viewer's service search asks only for it.
     */
    public static final UUID SERVICE_UUID = new UUID("5A1C0C4A3E2B4F10A0D1C2B3A4958677", false);

    public spycamPanel panel;
    public boolean camera;

    // The viewer's list of devices, the stream to the camera phone, and whether an image has been
    // asked for and not yet shown.
    public List deviceList;
    public OutputStream outputStream;
    public boolean imageRequested = false;

    /**
     * Filled in the same order as deviceList, so the list's selected index picks the matching
     * device here.
     */
    public Vector devices = new Vector();
    /**
     * Set by servicesDiscovered; Load clears it first so a search that finds nothing cannot
     * connect to an earlier device.
     */
    public String url;

    public Bluetooth(spycamPanel panel, boolean camera)
    {
        this.panel = panel;
        this.camera = camera;

        if(camera)
        {
            // The camera role needs no input and starts serving at once, on its own thread because
            // acceptAndOpen blocks.
            new Thread(this).start();
        }
        else
        {
            deviceList = new List("Q-SpyCam", List.IMPLICIT);
            deviceList.addCommand(new Command("Find", Command.SCREEN, 1));
            deviceList.addCommand(new Command("Load", Command.SCREEN, 2));
            deviceList.setCommandListener(this);
        }
    }

    public void commandAction(Command c, Displayable s)
    {
        try
        {
            DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            if(c.getLabel().equals("Find"))
            {
                devices.removeAllElements();
                deviceList.deleteAll();
                // Inquiry is asynchronous and each find arrives in deviceDiscovered, so both
                // collections are emptied first to keep their indexes matched.
                agent.startInquiry(DiscoveryAgent.GIAC, this);
            }
            // With no entry selected the index is -1, so Load does nothing.
            if(c.getLabel().equals("Load") && deviceList.getSelectedIndex() >= 0)
            {
                url = null;
                RemoteDevice device = (RemoteDevice) devices.elementAt(deviceList.getSelectedIndex());
                agent.searchServices(null, new UUID[] { SERVICE_UUID }, device, this);
            }
        }
        catch(Exception err)
        {
            System.out.println(err);
        }
    }

    public void run()
    {
        try
        {
            if(camera)
            {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                        "btspp://localhost:" + SERVICE_UUID + ";name=Q-SpyCam");
                // Blocks until a viewer connects; only this one connection is served, and the
                // thread ends when its input reaches end of stream.
                StreamConnection connection = notifier.acceptAndOpen();
                DataInputStream in = connection.openDataInputStream();
                DataOutputStream out = connection.openDataOutputStream();

                StringBuffer line = new StringBuffer();
                // Bytes gather in line until a newline; the viewer's sendImage\r\n leaves
                // sendImage\r, which trim reduces to sendImage, and any other line is dropped.
                for(int c = in.read(); c != -1; c = in.read())
                {
                    if(c != '\n')
                    {
                        line.append((char) c);
                        continue;
                    }
                    if(line.toString().trim().equals("sendImage"))
                    {
                        byte[] image = panel.videoControl.getSnapshot(null);
                        // A big-endian 4-byte length goes first, matching the viewer's readInt.
                        out.writeInt(image.length);
                        out.write(image);
                        out.flush();
                    }
                    line.setLength(0);
                }
            }
            else
            {
                StreamConnection connection = (StreamConnection) Connector.open(url);
                DataInputStream in = connection.openDataInputStream();
                outputStream = connection.openOutputStream();
                outputStream.write("sendImage\r\n".getBytes());
                outputStream.flush();
                imageRequested = true;

                while(true)
                {
                    // A 1200-byte image arrives as 00 00 04 B0 and then 1200 bytes; readFully
                    // waits for all of them even if they come in pieces.
                    byte[] image = new byte[in.readInt()];
                    in.readFully(image);
                    panel.viewerImage = Image.createImage(image, 0, image.length);
                    spycam.display.setCurrent(panel);
                    panel.repaint();
                    // Cleared only once the image is displayed; the loop ends only through an
                    // exception, such as the connection closing.
                    imageRequested = false;
                }
            }
        }
        catch(Exception err)
        {
            System.out.println(err);
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass)
    {
        devices.addElement(device);
        try
        {
            // If the name lookup throws, the address is shown instead, so each device still gets
            // one entry.
            deviceList.append(device.getFriendlyName(false), null);
        }
        catch(Exception err)
        {
            deviceList.append(device.getBluetoothAddress(), null);
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records)
    {
        url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    public void serviceSearchCompleted(int transID, int respCode)
    {
        // url is still null when no record matched, so no viewer thread starts.
        if(url != null)
        {
            new Thread(this).start();
        }
    }

    public void inquiryCompleted(int discType)
    {
    }
}
