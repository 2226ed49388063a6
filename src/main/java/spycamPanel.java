/*
 * Canvas that either shows a live camera preview with a caption line below it or, in viewer mode,
 * draws viewerImage; the mode passed to the constructor selects one of three flags. Construction
 * starts a thread running run, which for non-viewer modes sets up a direct-video capture player
 * and, in mode 0, starts a directServer on its own thread. The class is also the PlayerListener
 * for the audio player, whose player and inputStream fields it shares with AudioPlaybackTask;
 * releasePlayer and abandonPlayer tear those down.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public class spycamPanel extends Canvas implements Runnable, PlayerListener
{

    public Random randGen;
    public int canvasWidth, canvasHeight;

    public Player capturePlayer;
    public VideoControl videoControl = null;

    public String overlayText = "";
    public Display display;
    public InputStream inputStream;
    public Player player;
    /**
     * Equal to this; AudioPlaybackTask reads it to register the panel as the player listener.
     */
    public spycamPanel self;
    /**
     * Starts as a blank mutable 10 by 10 image, drawn only in viewer mode.
     */
    public Image viewerImage;

    public boolean showBluetoothText = false;

    public boolean internetStreaming = false;
    public boolean viewerMode = false;

    public Font fnt;



    public spycamPanel(spycam midlet,int mode,Display display)
    {
        self = this;
        this.display=display;

        // The size is read once here; update and the preview layout use these values.
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        viewerImage = Image.createImage(10,10);

        fnt = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);



        // Any mode other than 0, 1 or 2 leaves all three flags false, so update draws only a white
        // screen.
        if(mode==0)
        {
            internetStreaming = true;
        }
        else if(mode==1)
        {
            showBluetoothText = true;
        }
        else if(mode==2)
        {
            viewerMode = true;
        }



        // Camera setup runs off the constructor's thread because realize and start can block.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run()
    {
        if(viewerMode==false)
        {
            try
            {

                capturePlayer = Manager.createPlayer("capture://video");

                capturePlayer.realize();

                videoControl = (VideoControl) capturePlayer.getControl("VideoControl");

                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                // The bottom 20 pixels are left for the caption that update draws at
                // canvasHeight-20.
                videoControl.setDisplaySize(canvasWidth, canvasHeight-20);
                capturePlayer.start();
                videoControl.setVisible(true);

                //---Take Snapshot--

                videoControl.getSnapshot(null);

                repaint();

                if(internetStreaming==true)
                {
                    // sendImageData runs once on this thread before the server's run method starts
                    // on a new thread.
                    directServer direct_server = new directServer(this);
                    direct_server.sendImageData();

                    Thread server_thread = new Thread(direct_server);
                    server_thread.start();
                }

            }
            catch(Exception err)
            {
                System.out.println(err);
            }
        }

    }

    public void paint(Graphics g)
    {
        // Routing paint here clears the whole canvas to white before each frame, so old captions
        // don't linger.
        update(g);
    }

    public void update(Graphics g)
    {

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        //------Text------

        g.setColor(0x000000);
        g.setFont(fnt);

        if (internetStreaming==true)
        {
            // Anchor 0 means TOP|LEFT in MIDP, so the top of the text sits 20 pixels above the
            // bottom edge.
            g.drawString(overlayText, 1, canvasHeight-20, 0);
        }

        if (showBluetoothText)
        {
            g.drawString("Connection Streaming Via Bluetooth.", 1, canvasHeight-20, 0);
        }
        if(viewerMode)
        {

            g.drawImage(viewerImage,0,0,0);

        }
    }

    public int rand(int low, int high)
    {
      // This maps nextInt into low..high inclusive. For example, with low 2 and high 5 the modulus
      // is 4; a remainder of -3 becomes 3, and the method returns 5.
      int rand = randGen.nextInt() % (high - low + 1);
      if (rand < 0)
      {
        rand = -rand;
      }
      return low + rand;
    }


    public void playerUpdate(Player player,
            String event, Object eventData)
    {
        // Only END_OF_MEDIA is handled; a MediaException from releasePlayer is ignored because
        // abandonPlayer then closes whatever is left.
        if (event.equals(END_OF_MEDIA))
        {
            //-----RELEASE PLAYER-----
            try {
                releasePlayer();
            } catch ( MediaException ex ) {
            }
            abandonPlayer();
            //-----RELEASE PLAYER-----

        }

    }

    /** Release Player
    	 * */

    public final void releasePlayer() throws MediaException
    {

        // The player steps down one state at a time: stop moves STARTED to PREFETCHED, deallocate
        // moves that to REALIZED, and close ends it. Each test rereads getState, so a player in
        // any of those states ends up closed.
        if ( player != null )
        {
            // Stop
            if ( player.getState() == Player.STARTED ){
                player.stop();
            }

            // Deallocate
            if ( player.getState() == Player.PREFETCHED ){
                player.deallocate();
            }

            // Close
            if ( player.getState() == Player.UNREALIZED || player.getState() == Player.REALIZED ){
                player.close();
            }
        }
        player = null;

        try
        {
            // A null stream throws into the empty catch, which leaves the field null anyway.
            inputStream.close();
            inputStream = null;
        }
        catch(Exception err)
        {

        }

    }

    /** Destroy / abandon Sound Media
    	 * */

    public final void abandonPlayer() {
        try
        {
            if ( player != null )
            {
                // close is allowed from any state, so unlike releasePlayer no state stepping is
                // needed here.
                player.close();
            }
            player = null;
            inputStream.close();
            inputStream = null;
        }
        catch(Exception err)
        {

        }
    }
}
