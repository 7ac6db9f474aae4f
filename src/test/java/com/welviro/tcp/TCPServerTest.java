/*
 * runs the server in this JVM on a free port with System.out redirected into one shared buffer,
 * then acts as its clients: each send opens a socket and writes a 4-byte size, a type byte and the
 * file bytes. Tests note out.size() before acting and wait for the expected console text past that
 * offset, click buttons on whatever dialog the server shows, and judge printing by new files
 * appearing in the home PDF directory. start must run first, since every test needs port and the
 * redirected output.
 */
package com.welviro.tcp;

import static org.junit.Assert.*;

import com.sun.pdfview.PDFFile;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.BeforeClass;
import org.junit.Test;

//runs the server as a user starts it; the printer is stubs/printer.sh's queue
public class TCPServerTest {
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static final File printed = new File(System.getProperty("user.home"), "PDF");
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // autoflush pushes each println into the buffer at once, so await sees it.
        System.setOut(new PrintStream(out, true));
        Thread server = new Thread(() -> TCPServer.main(new String[]{"" + port}));
        // daemon, so the server's waiting loop does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        await("Port: " + port + "\n\nWaiting for connection...", 0);
    }

    @Test
    public void startPrintsAddressAndPortOrUsage() throws Exception {
        // (?s) lets the trailing .* match output from other tests across newlines.
        assertTrue(out.toString().matches("(?s)Server started\nIp Address: .+\nPort: " + port + "\n\nWaiting for connection...\n.*"));
        // starts a separate JVM with no arguments, because the expected exit status 1 ends that
        // process.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TCPServer.class.getName()).start();
        assertEquals(1, p.waitFor());
        assertEquals("Usage:\njava -jar Server.jar <port>\n", new String(p.getErrorStream().readAllBytes()));
    }

    @Test
    public void wrongSizesAndLostClientsAreRefusedAndTheNextClientIsServed() throws Exception {
        // 10 and 1000 disagree with the 100 bytes actually sent, and -1 is negative; each one must
        // produce the error and leave the server waiting again.
        for (int size : new int[]{10, 1000, -1}) {
            int from = out.size();
            send(new byte[100], size, TCPServer.PDF);
            await("Error while receiving file. Check your connection.\n\nWaiting for connection...", from);
        }
        int from = out.size();
        // a client that connects and closes without sending a header must also be refused.
        new Socket("localhost", port).close();
        await("Error while receiving file. Check your connection.\n\nWaiting for connection...", from);
    }

    @Test
    public void pdfPrintsEveryPage() throws Exception {
        byte[] pdf = TCPServerTest.class.getResourceAsStream("/two-pages.pdf").readAllBytes();
        assertEquals(2, print(pdf, TCPServer.PDF).getNumPages());
    }

    @Test
    public void jpegPrints() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        assertEquals(1, print(jpeg.toByteArray(), TCPServer.JPG).getNumPages());
    }

    @Test
    public void cancelUnknownTypeAndUnreadableFileAbort() throws Exception {
        Set<String> before = list();
        byte[] jpeg = new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2};
        // each case is button label, type byte as text, and expected message.
        String[][] cases = {{"Cancel", "1", "Abort printing!"}, {"Print", "2", "Abort printing!"},
                {"Print", "0", "java.io.IOException: This may not be a PDF File"}};
        for (String[] c : cases) {
            int from = out.size();
            send(jpeg, jpeg.length, Byte.parseByte(c[1]));
            press(c[0]);
            await(c[2] + "\n\nWaiting for connection...", from);
        }
        // none of the aborted jobs may leave a new file in the printed directory.
        assertEquals(before, list());
    }

    static PDFFile print(byte[] data, byte type) throws Exception {
        Set<String> before = list();
        send(data, data.length, type);
        press("Print");
        // polls every 200 ms for up to 60 s.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200))
            for (String name : list())
                if (!before.contains(name))
                    try {
                        // a file still being written fails to parse; the IOException is ignored
                        // and the next poll retries.
                        return new PDFFile(ByteBuffer.wrap(Files.readAllBytes(new File(printed, name).toPath())));
                    } catch (IOException notWhole) {
                    }
        throw new AssertionError("nothing printed:\n" + out);
    }

    static Set<String> list() {
        String[] names = printed.list();
        // list returns null when the directory does not exist yet, treated as empty.
        return new HashSet<>(Arrays.asList(names == null ? new String[0] : names));
    }

    static void send(byte[] data, int size, byte type) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            DataOutputStream o = new DataOutputStream(s.getOutputStream());
            o.writeInt(size);
            o.writeByte(type);
            o.write(data);
        }
    }

    static void press(String label) throws Exception {
        // up to 600 tries 100 ms apart, about a minute, for a showing dialog that holds the label.
        for (int i = 0; i < 600; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing()) {
                    JButton b = button(w, label);
                    if (b != null) {
                        // the click runs on the event dispatch thread.
                        SwingUtilities.invokeLater(b::doClick);
                        return;
                    }
                }
        fail("no print dialog:\n" + out);
    }

    static JButton button(Container c, String label) {
        for (Component k : c.getComponents()) {
            // depth-first search for the first button whose text equals the label exactly.
            JButton b = k instanceof JButton && label.equals(((JButton) k).getText()) ? (JButton) k
                    : k instanceof Container ? button((Container) k, label) : null;
            if (b != null)
                return b;
        }
        return null;
    }

    static void await(String text, int from) throws InterruptedException {
        // searching from the offset keeps text printed by earlier sends from satisfying this wait.
        for (int i = 0; i < 600; i++, Thread.sleep(100))
            if (out.toString().indexOf(text, from) >= 0)
                return;
        fail("no \"" + text + "\" in:\n" + out);
    }
}
