/*
 * Drives the MIDlet end to end in MicroEmulator's headless mode. startLicenceServer runs once: it
 * points camera.image at a temporary PNG, tees standard output into licenceLog and starts
 * LicenceServer on a free port named by activation.url. Each test calls start(), works the screens
 * through Phone's press and select, and polls with await for the screen or state it expects.
 * camera() rewrites the PNG that snapshots are read from, so a test can change what the next
 * snapshot holds, and the Bluetooth test runs main() in a second JVM as the camera phone.
 */
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.bluetooth.LocalDevice;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts spycam in MicroEmulator as the phone does; the licence server stand-in runs in
 * this JVM and what it prints is kept in licenceLog.
 */
public class SpycamTest
{
    static File cameraImage;
    /**
     * Collects every byte printed to System.out, including LicenceServer's request lines; tests
     * reset it just before the step they check.
     */
    static ByteArrayOutputStream licenceLog = new ByteArrayOutputStream();

    @BeforeClass
    public static void startLicenceServer() throws Exception
    {
        cameraImage = File.createTempFile("camera", ".png");
        System.setProperty("camera.image", cameraImage.getPath());
        PrintStream console = System.out;
        // Each byte goes both to licenceLog and to the old console, so output stays visible.
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                licenceLog.write(b);
                console.write(b);
            }
        }, true));
        int port;
        // Port 0 lets the system choose a free port; the socket is closed so LicenceServer can
        // bind the same number.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // Activation.post opens its connection to this property's value.
        System.setProperty("activation.url", "http://localhost:" + port + "/");
        LicenceServer.main(new String[] { "" + port });
    }

    static spycam start() throws Exception
    {
        // Cleared so the await below waits for the new MIDlet's display, not one left by an
        // earlier test.
        spycam.display = null;
        // The system class loader makes the MIDlet share this test's classes, which the static
        // spycam.display check relies on.
        Headless.main(new String[] { "--appclassloader", "system", "spycam" });
        await(() -> spycam.display != null && current() != null);
        return (spycam) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current()
    {
        return spycam.display.getCurrent();
    }

    static void shows(Displayable screen) throws Exception
    {
        await(() -> current() == screen);
    }

    static Displayable after(Displayable before) throws Exception
    {
        await(() -> current() != before);
        return current();
    }

    static List menu(spycam midlet) throws Exception
    {
        // Calling MainMenu directly reaches the menu without an activation record.
        midlet.MainMenu();
        shows(midlet.mainMenuList);
        return midlet.mainMenuList;
    }

    static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms for at most 1500 tries, about 30 seconds, then checks once more so a
        // timeout fails the test.
        for (int i = 0; i < 1500 && !condition.call(); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    static void camera(int rgb) throws Exception
    {
        // Only the top-left pixel is set, and pixel() reads that same pixel back, so its colour
        // shows which picture arrived.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ImageIO.write(image, "png", cameraImage);
    }

    static int pixel(Image image)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Drops alpha: 0xFFFF0000 from getRGB becomes 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    static byte[] get(String path) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Port 8080 is where directServer listens.
        try (InputStream in = new URL("http://localhost:8080" + path).openStream())
        {
            for (int b; (b = in.read()) != -1; )
            {
                body.write(b);
            }
        }
        return body.toByteArray();
    }

    @Test
    public void firstStartShowsActivationFormWithCodeField() throws Exception
    {
        spycam midlet = start();
        assertFalse(midlet.activated);
        shows(midlet.activationForm);
        assertSame(midlet.activation.cf2, midlet.activationForm.get(0));
    }

    @Test
    public void getCodeAsksTheServerAndBackReturnsToActivationForm() throws Exception
    {
        spycam midlet = start();
        press(midlet.activationForm, "Get Code");
        press(after(midlet.activationForm), "Back");
        shows(midlet.activationForm);
        licenceLog.reset();
        press(midlet.activationForm, "Get Code");
        Form codeForm = (Form) after(midlet.activationForm);
        assertEquals("Get Code", codeForm.getTitle());
        ((TextField) codeForm.get(0)).setString("user@example.com");
        press(codeForm, "Get Code");
        // LicenceServer prints method, URI and body, so this shows the typed address reached the
        // POST body.
        assertTrue(licenceLog.toString().contains("POST / app=Q-SpyCam&to=user@example.com"));
        shows(midlet.activationForm);
    }

    @Test
    public void codesAreRefusedAndAnEmptyOneNeverSent() throws Exception
    {
        spycam midlet = start();
        licenceLog.reset();
        press(midlet.activationForm, "Submit Code");
        // No line with app= was logged, because submitCode refuses an empty code before posting.
        assertFalse(licenceLog.toString().contains("app="));
        assertTrue(midlet.activation.message.getText().contains("refused"));
        midlet.activation.message.setText("");
        midlet.activation.cf2.setString("1234");
        // LicenceServer answers 403 to every code, so post returns false and the store stays
        // empty.
        press(midlet.activationForm, "Submit Code");
        assertTrue(licenceLog.toString().contains("app=Q-SpyCam&code=1234"));
        assertTrue(midlet.activation.message.getText().contains("refused"));
        assertTrue(midlet.activationForm.isShown());
        assertEquals(0, RecordStore.openRecordStore("Q-SpyCam", false).getNumRecords());
    }

    @Test
    public void storedActivationStartsIntoMainMenuAndCreditsBackReturnsThere() throws Exception
    {
        spycam midlet = start();
        // The store holds a record when startApp runs again, which leads to the main menu.
        RecordStore.openRecordStore("Q-SpyCam", false).addRecord(new byte[] { 1 }, 0, 1);
        midlet.startApp();
        shows(midlet.mainMenuList);
        // Index 4 is Credits.
        select(midlet.mainMenuList, 4);
        press(after(midlet.mainMenuList), "Back");
        shows(midlet.mainMenuList);
    }

    @Test
    public void mainMenuListsSixEntriesInOrderWithIcons() throws Exception
    {
        spycam midlet = start();
        menu(midlet);
        String[] entries = { "Start Cam (Mobile Internet)", "Start Cam (Bluetooth)", "View Stream (Bluetooth)",
                "Instructions", "Credits", "Exit" };
        assertEquals(entries.length, midlet.mainMenuList.size());
        for (int i = 0; i < entries.length; i++)
        {
            assertEquals(entries[i], midlet.mainMenuList.getString(i));
            assertNotNull(midlet.mainMenuList.getImage(i));
        }
    }

    @Test
    public void instructionsShowHelpAndBackReturnsToMenu() throws Exception
    {
        spycam midlet = start();
        select(menu(midlet), 3);
        Form help = (Form) after(midlet.mainMenuList);
        assertTrue(((StringItem) help.get(0)).getText().contains("Press \"Find\""));
        press(help, "Back");
        shows(midlet.mainMenuList);
    }

    @Test
    public void creditsShowNameVersionYearAndBackKeepsTheActivationCheck() throws Exception
    {
        spycam midlet = start();
        select(menu(midlet), 4);
        Form credits = (Form) after(midlet.mainMenuList);
        String text = "";
        for (int i = 0; i < credits.size(); i++)
        {
            text += ((StringItem) credits.get(i)).getText();
        }
        assertTrue(text, text.contains("Q-SpyCam") && text.contains("2.5") && text.contains("2007"));
        press(credits, "Back");
        // Back from credits expects the activation form rather than the menu.
        shows(midlet.activationForm);
    }

    @Test
    public void exitFromMenuAndFromPanelEndsTheMidlet() throws Exception
    {
        spycam midlet = start();
        select(menu(midlet), 5);
        // Exit ends the MIDlet, so MIDletBridge no longer returns it.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        midlet = start();
        // Index 2 is View Stream (Bluetooth), which brings up the panel with its Exit command.
        select(menu(midlet), 2);
        press(midlet.panel, "Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void setAlertShowsInfoAlert() throws Exception
    {
        spycam midlet = start();
        shows(midlet.activationForm);
        midlet.setAlert("Streaming");
        Alert alert = (Alert) after(midlet.activationForm);
        assertEquals("INFO", alert.getTitle());
        assertEquals("Streaming", alert.getString());
    }

    @Test
    public void randStaysWithinBoundsAndReachesBoth() throws Exception
    {
        // 1000 draws from 1 to 6 miss some value with a chance of about 6 times (5/6)^1000, so
        // seeing all six shows both bounds are inclusive.
        spycamPanel panel = new spycamPanel(start(), 2, spycam.display);
        panel.randGen = new Random();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 1000; i++)
        {
            int value = panel.rand(1, 6);
            assertTrue(value >= 1 && value <= 6);
            seen.add(value);
        }
        assertEquals(6, seen.size());
    }

    @Test
    public void internetCamServesPageAndLiveSnapshots() throws Exception
    {
        camera(0xFF0000);
        spycam midlet = start();
        select(menu(midlet), 0);
        // directServer writes this address once its socket is open.
        await(() -> midlet.panel.overlayText.matches("http://.+:8080/"));
        assertTrue(new String(get("/")).contains("<img src=\"/image.png\">"));
        // The snapshot body equals the PNG file byte for byte.
        assertArrayEquals(Files.readAllBytes(cameraImage.toPath()), get("/image.png"));
        camera(0x0000FF);
        select(midlet.mainMenuList, 0);
        // After the file changes, the next request returns the new bytes, so each request takes
        // its own snapshot.
        assertArrayEquals(Files.readAllBytes(cameraImage.toPath()), get("/image.png"));
    }

    @Test
    public void audioPlaysWavAndReleasesPlayerAtEnd() throws Exception
    {
        spycamPanel panel = new spycamPanel(start(), 2, spycam.display);
        new Thread(new AudioPlaybackTask(panel, "/a.wav")).start();
        // The task publishes its player on the panel, which is what this waits for.
        await(() -> panel.player != null);
        Set<String> events = new HashSet<>();
        panel.player.addPlayerListener((player, event, data) -> events.add(event));
        // At END_OF_MEDIA both player and inputStream are expected back to null.
        await(() -> events.contains(PlayerListener.END_OF_MEDIA) && panel.player == null && panel.inputStream == null);
        Thread missing = new Thread(new AudioPlaybackTask(panel, "/missing.wav"));
        missing.start();
        // join makes the checks run after the task for a missing file has finished.
        missing.join();
        assertNull(panel.player);
        assertNull(panel.inputStream);
    }

    /**
     * The camera phone of the Bluetooth test, started in a second JVM that joins this one's radio.
     */
    public static void main(String[] args) throws Exception
    {
        spycam midlet = start();
        select(menu(midlet), 1);
        shows(midlet.panel);
        // Prints the line the parent test waits for in the log, or an empty line if
        // showBluetoothText is false.
        System.out.println(midlet.panel.showBluetoothText ? "camera phone ready" : "");
    }

    @Test
    public void viewerFindsCameraPhoneAndShowsItsImages() throws Exception
    {
        camera(0xFF0000);
        // Starts this JVM's Bluetooth stack before the second JVM, which uses the emulator stack,
        // comes up.
        LocalDevice.getLocalDevice();
        File log = File.createTempFile("camera-phone", ".log");
        // Same classpath and camera image, headless AWT and the emulated stack; all output goes to
        // log.
        Process cameraPhone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                "-Dcamera.image=" + cameraImage, "SpycamTest").redirectErrorStream(true).redirectOutput(log).start();
        try
        {
            await(() -> new String(Files.readAllBytes(log.toPath())).contains("camera phone ready"));
            spycam midlet = start();
            select(menu(midlet), 2);
            List streams = midlet.bluetooth.deviceList;
            shows(streams);
            // Load with nothing selected must not open a connection.
            press(streams, "Load");
            assertNull(midlet.bluetooth.outputStream);
            press(streams, "Find");
            // The only device found should be the camera phone.
            await(() -> streams.size() == 1);
            streams.setSelectedIndex(0, true);
            press(streams, "Load");
            shows(midlet.panel);
            // The first picture comes from the request the viewer sends as soon as it connects.
            assertEquals(0xFF0000, pixel(midlet.panel.viewerImage));
            camera(0x0000FF);
            press(midlet.panel, "Update Image");
            // The wait ends when the flag is cleared and the new colour is on screen.
            await(() -> !midlet.bluetooth.imageRequested && pixel(midlet.panel.viewerImage) == 0x0000FF);
        }
        finally
        {
            // Ends the second JVM even when an assertion fails.
            cameraPhone.destroy();
        }
    }
}
