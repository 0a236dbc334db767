// Stand-in for the desktop peer that the companion app finds over mDNS and reads its telemetry
// settings from over TCP; the real desktop program can't be had here.
// It advertises _monocle._tcp.local. through JmDNS bound to the loopback address. To each client that
// sends *MC1* as its first line it answers Version=N, then the lines of the settings file, then closes.
// Everything it sends comes from its arguments and that file, which is read again for each client.
//
// java -Dnet.mdns.interface=127.0.0.1 -cp <jmdns> stubs/MonoclePeer.java SETTINGS [NAME [PORT [VERSION]]]
// (PORT 7934 and VERSION 1 by default; README.md gives the whole command)
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MonoclePeer implements Closeable {
    private final ServerSocket server;
    private final JmDNS jmdns;
    private final String version;
    private final Path settings;

    public MonoclePeer(String name, int port, String version, Path settings) throws IOException {
        this.version = version;
        this.settings = settings;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 50, loopback);
        new Thread(this::serve, "MonoclePeer " + name).start();
        jmdns = JmDNS.create(loopback);
        jmdns.registerService(ServiceInfo.create("_monocle._tcp.local.", name, getPort(), ""));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                if ("*MC1*".equals(in.readLine())) {
                    out.println("Version=" + version);
                    for (String line : Files.readAllLines(settings)) {
                        out.println(line);
                    }
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Withdraws the advertisement, then stops answering.
    @Override
    public void close() throws IOException {
        jmdns.close();
        server.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MonoclePeer SETTINGS [NAME [PORT [VERSION]]]");
            System.exit(2);
        }
        String name = args.length > 1 ? args[1] : "Monocle peer";
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 7934;
        MonoclePeer peer = new MonoclePeer(name, port, args.length > 3 ? args[3] : "1", Paths.get(args[0]));
        System.out.println("Advertising " + name + " on 127.0.0.1:" + peer.getPort());
    }
}
