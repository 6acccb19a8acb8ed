// Part of the thermostat-service stand-in: the TLS side of its WSS port. Java-WebSocket's own server TLS
// channel now and then stalls a handshake or fails an assertion in it (about one connect in a few
// hundred here), so the socket server speaks plain ws on a free loopback port and this relay takes each
// TLS connection on the WSS port with the JDK's blocking TLS and copies the bytes both ways.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

class TlsRelay extends Listener {

    private final int target;

    TlsRelay(SSLContext ssl, int port, int target) throws IOException {
        this.target = target;
        listen(ssl.getServerSocketFactory().createServerSocket(), port, "standin-tls");
    }

    @Override
    void serve(Socket socket) {
        SSLSocket client = (SSLSocket) socket;
        try {
            client.startHandshake();
            final Socket plain = new Socket(ThermostatService.host(), target);
            start(new Runnable() {
                @Override
                public void run() {
                    copy(plain, client);
                }
            }, "standin-tls-out");
            copy(client, plain);
        } catch (IOException e) {
            close(client);
        }
    }

    /** Copies until either side ends, then closes both, which ends the other direction too. */
    private static void copy(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[16384];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
