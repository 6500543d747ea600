// Stand-in for a radio station (none can be reached from here): a small ICY stream server. It
// answers "ICY 200 OK" and streams the bytes of the audio file it is given, looped (silence
// without one); to a client that asks with "Icy-MetaData: 1" it sends icy-metaint and puts the
// current StreamTitle into the stream after every icy-metaint bytes.
// Start: java stubs/standin/IcyStationServer.java <port> "<Artist - Title>" [audio file]
// Each line typed on its standard input becomes the new StreamTitle.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IcyStationServer implements AutoCloseable {
    private static final int METAINT = 8192;
    private final ServerSocket serverSocket;
    private final byte[] audio;
    private volatile String streamTitle;

    public IcyStationServer(int port, String streamTitle, byte[] audio) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.streamTitle = streamTitle;
        this.audio = audio.length > 0 ? audio : new byte[METAINT];
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket client = serverSocket.accept();
                    Thread streamer = new Thread(() -> stream(client));
                    streamer.setDaemon(true);
                    streamer.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void setStreamTitle(String streamTitle) {
        this.streamTitle = streamTitle;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void stream(Socket client) {
        try (Socket socket = client) {
            BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean metadata = false;
            for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
                metadata |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = socket.getOutputStream();
            out.write(("ICY 200 OK\r\nicy-name: Stand-in station\r\ncontent-type: audio/mpeg\r\n"
                    + (metadata ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int offset = 0; ; ) {
                for (int sent = 0; sent < METAINT; sent++, offset = (offset + 1) % audio.length) {
                    out.write(audio[offset]);
                }
                if (metadata) {
                    byte[] title = ("StreamTitle='" + streamTitle + "';").getBytes(StandardCharsets.UTF_8);
                    int blocks = (title.length + 15) / 16;
                    out.write(blocks);
                    out.write(title);
                    out.write(new byte[blocks * 16 - title.length]);
                }
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    public static void main(String[] args) throws Exception {
        byte[] audio = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : new byte[0];
        IcyStationServer server = new IcyStationServer(Integer.parseInt(args[0]), args[1], audio);
        System.out.println("Station on icy://localhost:" + server.getPort() + "/ playing " + args[1]);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            server.setStreamTitle(line);
            System.out.println("StreamTitle: " + line);
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
