// A small working replacement for the push server: on 127.0.0.1 it takes the client's REGISTER and heartbeats and sends it SEND messages.
package pushserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer extends Thread {
    private final ServerSocket mServer;
    private final List<Socket> mClients = new CopyOnWriteArrayList<>();
    /** The ids of the REGISTER messages, in turn. */
    public final BlockingQueue<String> registered = new LinkedBlockingQueue<>();

    /** Listens on port (0: any free one). */
    public PushServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        setDaemon(true);
        start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket s = mServer.accept();
                mClients.add(s);
                new Thread(() -> read(s)).start();
            }
        } catch (IOException e) {
        }
    }

    // REGISTER:<id>;;<token>;;END;; is recorded; heartbeats (SEND:;;END;;) get no answer.
    private void read(Socket s) {
        try (Scanner in = new Scanner(s.getInputStream()).useDelimiter(";;END;;")) {
            while (in.hasNext()) {
                String m = in.next();
                if (m.startsWith("REGISTER:"))
                    registered.add(m.substring(9).split(";;")[0]);
            }
        } catch (IOException e) {
        }
        mClients.remove(s);
    }

    /** Sends SEND:<fields>;;END;; to every client; fields are joined by ";;" (ACTION:, TIME:, PACKAGE0:, N1:, V1: ...). */
    public void send(String fields) throws IOException {
        for (Socket s : mClients)
            s.getOutputStream().write(("SEND:" + fields + ";;END;;").getBytes());
    }

    /** Stops listening and drops every client. */
    public void close() throws IOException {
        mServer.close();
        for (Socket s : mClients)
            s.close();
    }

    /** Args: port. Each line from stdin is sent as a SEND message; the end of stdin ends the server. */
    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(Integer.parseInt(args[0]));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine())
            server.send(in.nextLine());
    }
}
