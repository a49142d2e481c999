// Stand-in for the game server, which is not part of this repository: a TCP server on loopback
// that answers every packet it gets with the same packet. Packets are framed as the game frames
// them: the packet's whole length in bytes 4..7, low byte first. A length under 8 drops the client.
package gameserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class GameServer implements Closeable {
    private final ServerSocket serverSocket;

    public GameServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "GameServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                answer(client);
            } catch (IOException e) {
                // The client left, or the server was closed.
            }
        }
    }

    private void answer(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        byte[] header = new byte[8];
        while (true) {
            in.readFully(header);
            int length = (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16 | (header[7] & 0xff) << 24;
            if (length < 8)
                return;
            byte[] packet = new byte[length];
            System.arraycopy(header, 0, packet, 0, 8);
            in.readFully(packet, 8, length - 8);
            out.write(packet);
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
