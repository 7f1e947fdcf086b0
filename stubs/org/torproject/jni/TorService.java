/*
 * STAND-IN for the Tor library's TorService (info.guardianproject:tor-android is not served by the
 * registries here). It runs no Tor: a SOCKS5 server on 127.0.0.1 relays each CONNECT itself, a host
 * name ending in ".onion" to 127.0.0.1 at the requested port (this machine stands in for the onion
 * services), any other host as named. Only what the app and TorServiceState use.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TorService extends Service {
    static volatile String currentStatus = "OFF";
    public static volatile int socksPort = -1;

    private ServerSocket server;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcast("STARTING");
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            broadcast("OFF");
            return;
        }
        socksPort = server.getLocalPort();
        daemon("tor-socks", this::acceptLoop);
        broadcast("ON");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This stub returns a plain Binder with no methods. The library's TorService returns its
        // LocalBinder, whose getService gives the running service.
        return new Binder();
    }

    @Override
    public void onDestroy() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        socksPort = -1;
        currentStatus = "OFF";
        super.onDestroy();
    }

    private void broadcast(String status) {
        currentStatus = status;
        Intent intent = new Intent("org.torproject.android.intent.action.STATUS")
                .putExtra("org.torproject.android.intent.extra.STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void acceptLoop() {
        ServerSocket listening = server;
        while (!listening.isClosed()) {
            try {
                Socket client = listening.accept();
                daemon("tor-socks-client", () -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One SOCKS5 session (RFC 1928, no authentication, CONNECT only). */
    private static void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            String host;
            if (head[3] == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                byte[] address = new byte[head[3] == 4 ? 16 : 4];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            }
            int port = in.readUnsignedShort();
            if (head[1] != 1) {
                reply(out, 7);
                return;
            }
            if (host.toLowerCase(Locale.ROOT).endsWith(".onion")) host = "127.0.0.1";
            Socket upstream;
            try {
                upstream = new Socket(host, port);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            try (Socket u = upstream) {
                reply(out, 0);
                Thread back = daemon("tor-socks-relay", () -> copy(u, c));
                copy(c, u);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies until the end of from's input, then half-closes to's output. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException ignored) {
            }
        }
    }
}
