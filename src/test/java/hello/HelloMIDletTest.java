/*
 * Tests HelloMIDlet by running it in MicroEmulator without a display and sending its HTTP traffic
 * to the SMS gateway stub. The stub runs as a separate process, started once for the whole class.
 * Each test starts a new MIDlet and waits for the login form. The helpers fill in fields, fire
 * commands directly on the MIDlet, then wait for the event thread to show the expected screen.
 * Messages the gateway accepts are appended to the outbox file, which the delivery test reads
 * back.
 */
package hello;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet as MicroEmulator runs it headless, with the SMS gateway stand-in
 * from stubs/ reached through the JVM's HTTP proxy setting.
 */
public class HelloMIDletTest {

    /**
     * Both are shared by every test; the outbox only grows, one line per accepted message.
     */
    static Process gateway;
    static File outbox;
    HelloMIDlet midlet;

    @BeforeClass
    public static void startGateway() throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port;
        // Binding port 0 makes the OS pick a free port, and closing the socket releases it so the
        // gateway can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        outbox = File.createTempFile("outbox", ".txt");
        // The Java launcher runs the stub's single source file directly; stderr is merged so the
        // first line read comes from the gateway.
        gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsGateway.java",
                String.valueOf(port), outbox.getPath()).redirectErrorStream(true).start();
        // Blocks until the gateway prints its listening line, so no request is proxied before the
        // server is up.
        new BufferedReader(new InputStreamReader(gateway.getInputStream())).readLine();
        // With these set, HTTP requests to any host go to the stub, which matches them only by
        // path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopGateway() {
        gateway.destroy();
    }

    @Before
    public void startMIDlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "hello.HelloMIDlet"});
        midlet = (HelloMIDlet) MIDletBridge.getCurrentMIDlet();
        awaitCurrent(midlet.getLoginForm());
    }

    /** Screens change on MicroEmulator's event thread: waits until it has handled what is queued. */
    void awaitCurrent(Displayable screen) throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues behind pending events, so once it runs, any earlier screen change
        // has been applied.
        midlet.getDisplay().callSerially(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        assertSame(screen, midlet.getDisplay().getCurrent());
    }

    void login(String mobile, String password) throws InterruptedException {
        midlet.getMobileField().setString(mobile);
        midlet.getPasswordField().setString(password);
        midlet.commandAction(midlet.getLoginCommand(), midlet.getLoginForm());
        awaitCurrent(midlet.getForm());
    }

    void send(String mobileNo, String msg) throws InterruptedException {
        midlet.getMobileNoField().setString(mobileNo);
        midlet.getMsgField().setString(msg);
        midlet.commandAction(midlet.getSendCommand(), midlet.getForm());
        awaitReply();
    }

    /** The reply comes on the sending thread, which puts it in the alert. */
    void awaitReply() throws InterruptedException {
        // Polls every 100 ms for at most 100 rounds, about ten seconds, until the alert has text.
        for (int i = 0; i < 100 && midlet.getAlert().getString() == null; i++) {
            Thread.sleep(100);
        }
        awaitCurrent(midlet.getAlert());
    }

    @Test
    public void startShowsLoginForm() {
        assertEquals("Login", midlet.getLoginForm().getTitle());
        assertEquals(5, midlet.getLoginForm().size());
    }

    @Test
    public void loginOpensSmsForm() throws Exception {
        login("9876543210", "secret");
    }

    @Test
    public void sendDeliversMessageAndShowsReply() throws Exception {
        login("9876543210", "secret");
        send("+919123456789", "Hi there, 100% ok? #1");
        // The gateway only accepts exactly 10 digits, so "+919123456789" must arrive as
        // "9123456789"; the space, %, ? and # must round-trip through urlEncode and the stub's
        // decoding.
        assertEquals("9876543210\t9123456789\tHi there, 100% ok? #1\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        assertEquals("Message sent to 9123456789", midlet.getCharCountItem().getText());
        assertEquals("Message sent to 9123456789", midlet.getAlert().getString());
    }

    @Test
    public void sendReturnsWhileGatewayHasNotAnswered() throws Exception {
        login("9876543210", "secret");
        String port = System.getProperty("http.proxyPort");
        // The socket accepts connections but never answers, so an HTTP request through it hangs;
        // the command must still return within 5 seconds.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            Thread press = new Thread(() -> midlet.commandAction(midlet.getSendCommand(), midlet.getForm()));
            press.start();
            press.join(5000);
            assertFalse("Send holds the event thread until the gateway answers", press.isAlive());
        } finally {
            // Restores the real port even when the assertion fails, so later tests reach the
            // gateway.
            System.setProperty("http.proxyPort", port);
        }
        // By now the silent socket is closed, which ends the hanging request, so a reply can reach
        // the alert.
        awaitReply();
    }

    @Test
    public void refusedSendLeavesEmptyStatus() throws Exception {
        // With an empty password the gateway answers 401 instead of a "Message sent" text.
        login("9876543210", "");
        send("9123456789", "Hello");
        assertEquals("", midlet.getCharCountItem().getText());
    }

    @Test
    public void logoutReturnsToLoginAndClearsMessage() throws Exception {
        login("9876543210", "secret");
        midlet.getMsgField().setString("draft");
        midlet.commandAction(midlet.getLogoutCommand(), midlet.getForm());
        awaitCurrent(midlet.getLoginForm());
        assertEquals("", midlet.getMsgField().getString());
    }

    @Test
    public void exitEndsMIDlet() throws Exception {
        midlet.commandAction(midlet.getLoginExitCommand(), midlet.getLoginForm());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void resumeKeepsScreen() throws Exception {
        login("9876543210", "secret");
        // Pausing and restarting must leave the SMS form on screen, not go back to login.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        awaitCurrent(midlet.getForm());
    }

    @Test
    public void urlEncodeKeepsLettersAndDigitsOnly() {
        // Letters and digits pass through and every other character becomes lowercase %hh: space
        // to %20, ~ to %7e, newline to %0a, + to %2b.
        assertEquals("aZ9%20%7e%0a%2b", HelloMIDlet.urlEncode("aZ9 ~\n+"));
        assertNull(HelloMIDlet.urlEncode(null));
    }

    @Test
    public void connectionInformationPrintsDetails() throws Exception {
        HttpConnection c = (HttpConnection) Connector.open("http://sms-gateway.example/sms/way2sms.php?id=x");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what getConnectionInformation prints; the finally block restores System.out and
        // closes the connection.
        System.setOut(new PrintStream(printed, true));
        try {
            HelloMIDlet.getConnectionInformation(c);
        } finally {
            System.setOut(out);
            c.close();
        }
        String text = printed.toString();
        // Port 80 is expected because the URL gives no port.
        for (String detail : new String[] {"sms-gateway.example", "Port: 80", "/sms/way2sms.php", "id=x", "GET"}) {
            assertTrue(text, text.contains(detail));
        }
    }
}
