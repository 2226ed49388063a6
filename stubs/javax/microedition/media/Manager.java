// Stand-in for JSR-135's Manager in place of MicroEmulator's. "capture://video" gives a camera
// (a device, so a plain stand-in) that "sees" the PNG file named by -Dcamera.image; streams hand
// on to MicroEmulator's own players.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public final class Manager
{
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        // Any other locator throws here, unlike JSR-135's Manager, which can also accept others
        // such as http URLs.
        if (!"capture://video".equals(locator))
        {
            throw new MediaException("No player for " + locator);
        }
        return new Camera();
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        SampledAudioPlayer player = new SampledAudioPlayer();
        if (!player.open(stream, type))
        {
            throw new MediaException("Can't play " + type);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    static class Camera implements Player, VideoControl
    {
        int state = UNREALIZED;

        public byte[] getSnapshot(String imageType) throws MediaException
        {
            try
            {
                return Files.readAllBytes(Paths.get(System.getProperty("camera.image")));
            }
            catch (Exception err)
            {
                throw new MediaException("No camera image: " + err);
            }
        }

        public Control getControl(String type) { return type.endsWith("VideoControl") ? this : null; }
        public Control[] getControls() { return new Control[] { this }; }
        public Object initDisplayMode(int mode, Object arg) { return null; }
        public void setDisplaySize(int width, int height) {}
        public void setVisible(boolean visible) {}
        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public int getState() { return state; }
        public long setMediaTime(long now) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "image/png"; }
        public void setLoopCount(int count) {}
        /**
         * Listeners are ignored here, so no events arrive, unlike a real Player.
         */
        public void addPlayerListener(PlayerListener listener) {}
        public void removePlayerListener(PlayerListener listener) {}
    }
}
