/*
 * Tests the TcpWithTLS plug-in against a local TLS echo server run as a child JVM for the whole
 * class. Each test connects through its own Bridge and reads echoes, in order, from a kept
 * receiveMessage callback, while the server's output gives the port and logs the frames it read.
 */
package com.example.udp.tcptlsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmeNia.BApp.Bridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs against the stand-in server stubs/TlsEchoServer.java, started as its own process. */
@RunWith(RobolectricTestRunner.class)
public class TcpWithTLSTest {

    private static Process server;
    private static BufferedReader serverOutput;
    private static int port;

    private final Bridge bridge = new Bridge();

    @BeforeClass
    public static void startServer() throws Exception {
        // Launches the server source file directly. Port 0 lets the system choose, and the
        // relative path needs the project folder as the working directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TlsEchoServer.java", "0")
                .redirectErrorStream(true).start();
        serverOutput = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its first line, so no test starts before it listens; any
        // other first line fails here.
        port = Integer.parseInt(serverOutput.readLine().replace("listening on ", ""));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private PluginResult call(String action, String rawArgs) throws Exception {
        return bridge.call("TcpWithTLS", action, rawArgs).next();
    }

    private static void assertOk(PluginResult result) {
        // The reply text is the failure message, so a plug-in error shows why the check failed.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private Bridge.Results connectAndReceive() throws Exception {
        PluginResult connected = call("connect", "[\"127.0.0.1\"," + port + "]");
        assertOk(connected);
        assertEquals("127.0.0.1:" + port, connected.getStrMessage());
        // Started after connect succeeds; its callback is kept, so the same Results collects every
        // later echo.
        return bridge.call("TcpWithTLS", "receiveMessage", "[]");
    }

    @Test
    public void messagesGoOutAndComeBackUntilClosed() throws Exception {
        Bridge.Results received = connectAndReceive();
        // The second argument is the frame type, which the server echoes unchanged.
        assertOk(call("sendMessage", "[\"hello world\",5]"));
        assertEquals("hello world", received.next().getStrMessage());
        assertOk(call("sendMessage", "[\"second message\",7]"));
        PluginResult second = received.next();
        assertEquals("second message", second.getStrMessage());
        assertTrue(second.getKeepCallback());

        assertOk(call("closeSocket", "[]"));
        // Closing is expected to send the text first to the receive callback twice.
        assertEquals("first", received.next().getStrMessage());
        assertEquals("first", received.next().getStrMessage());
    }

    @Test
    public void longAndNonAsciiTextsComeBackWhole() throws Exception {
        Bridge.Results received = connectAndReceive();
        // 2000 = 0x7D0: longer than the 1024-byte read buffer, and its low byte is above 0x7F
        String longText = "0123456789".repeat(200);
        assertOk(call("sendMessage", "[\"" + longText + "\",3]"));
        assertEquals(longText, received.next().getStrMessage());
        // Type 258 needs both bytes of the type field. Grüße is 7 bytes in UTF-8 against 5
        // characters, so the frame length counts bytes.
        assertOk(call("sendMessage", "[\"Grüße\",258]"));
        assertEquals("Grüße", received.next().getStrMessage());
        call("closeSocket", "[]");

        // the server prints each frame before it echoes it
        List<String> frames = new ArrayList<>();
        // ready() only takes lines already buffered, which holds because every echo, printed
        // before it was sent, has already been received.
        while (serverOutput.ready()) {
            frames.add(serverOutput.readLine());
        }
        assertTrue(frames.toString(), frames.contains("type=3 length=2000 text=" + longText));
        assertTrue(frames.toString(), frames.stream().anyMatch(line -> line.startsWith("type=258 length=7 ")));
    }

    @Test
    public void aDroppedConnectionEndsTheReceiveLoop() throws Exception {
        Bridge.Results received = connectAndReceive();
        assertOk(call("sendMessage", "[\"hello world\",1]"));
        assertEquals("hello world", received.next().getStrMessage());
        // a server that stops and then dies with this message unread resets the connection
        new ProcessBuilder("kill", "-STOP", String.valueOf(server.pid())).start().waitFor();
        assertOk(call("sendMessage", "[\"never read\",1]"));
        // The restarted server gets a new port and a new output reader, which the tests that
        // follow use.
        server.destroyForcibly().waitFor();
        startServer();
        assertEquals("first", received.next().getStrMessage());
    }

    @Test
    public void connectToAClosedPortIsAnError() throws Exception {
        int closed;
        // Binding port 0 and closing the socket yields a port that nothing listens on a moment
        // later.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("connect", "[\"127.0.0.1\"," + closed + "]").getStatus());
    }
}
