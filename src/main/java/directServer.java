import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * Web server on the phone: a browser at the address drawn below the preview gets a page that
 * reloads the camera's snapshot, so the stream is live.
 */
public class directServer implements Runnable
{

    public spycamPanel panel;
    public ServerSocketConnection serverSocket;

    public directServer(spycamPanel panel) throws Exception
    {
        this.panel = panel;
        serverSocket = (ServerSocketConnection) Connector.open("socket://:8080");

        panel.overlayText = "http://" + serverSocket.getLocalAddress() + ":8080/";
        panel.repaint();
    }

    /**
     * Answers one browser request: /image.png gets a fresh snapshot, any other path the page.
     */
    public void sendImageData() throws Exception
    {
        StreamConnection connection = serverSocket.acceptAndOpen();
        try
        {
            InputStream in = connection.openInputStream();
            // The request line is kept; the headers up to the blank line are read and dropped.
            String request = "";
            StringBuffer line = new StringBuffer();
            for(int c = in.read(); c != -1; c = in.read())
            {
                if(c == '\n')
                {
                    if(line.length() == 0)
                    {
                        break;
                    }
                    if(request.length() == 0)
                    {
                        request = line.toString();
                    }
                    line.setLength(0);
                }
                else if(c != '\r')
                {
                    line.append((char) c);
                }
            }

            byte[] body;
            String type = "image/png";
            if(request.startsWith("GET /image.png"))
            {
                body = panel.videoControl.getSnapshot(null);
            }
            else
            {
                body = ("<html><head><meta http-equiv=\"refresh\" content=\"1\"></head>"
                        + "<body><img src=\"/image.png\"></body></html>").getBytes();
                type = "text/html";
            }

            OutputStream out = connection.openOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes());
            out.write(body);
            out.close();
        }
        finally
        {
            connection.close();
        }
    }

    public void run()
    {
        while(true)
        {
            try
            {
                sendImageData();
            }
            catch(Exception err)
            {
                System.out.println(err);
            }
        }
    }
}
