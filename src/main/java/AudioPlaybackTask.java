/*
 * Plays a WAV resource through the panel's shared player field on whatever thread runs it: it
 * frees any previous player, opens the resource as a stream, builds a player with the panel as
 * listener, and takes it through realize, prefetch and start.
 */
import javax.microedition.media.Manager;

public class AudioPlaybackTask implements Runnable
{

    private String resourceName;
    private spycamPanel panel;

    public AudioPlaybackTask(spycamPanel panel, String resourceName)
    {
        this.panel = panel;
        this.resourceName = resourceName;
    }

    public void run()
    {

        try
        {

            // Freeing first matters because the player and inputStream fields are overwritten just
            // below.
            panel.releasePlayer();

            //-----OPEN-----
            panel.inputStream = getClass().getResourceAsStream( resourceName);


            //-----PLAY-----
            panel.player = Manager.createPlayer(panel.inputStream , "audio/x-wav");
            //-----PLAY-----

            //-----Add Player Listener-----
            panel.player.addPlayerListener(panel.self);

            //-----REALIZE-----
            panel.player.realize();
            // If any step throws, the catch closes the half-built player and stream.
            panel.player.prefetch();

            //-----START-----
            panel.player.start();


            //-----ERROR DETECTED-----
        }
        catch ( Throwable thr )
        {
            //-----RELEASE PLAYER-----
            panel.abandonPlayer();
            //-----RELEASE PLAYER-----

      }
    }
}
