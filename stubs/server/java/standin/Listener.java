// Part of the stand-ins: a port on this machine that serves each connection it takes on a thread of
// its own (WebPort, AwlSocket).
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * listen starts the accept loop on a daemon thread, serving each accepted socket on another; after
 * close, a failing accept ends it silently.
 */
abstract class Listener implements Runnable {

    private ServerSocket server;
    private String name;
    private volatile boolean closed;

    /** Binds the port and starts taking connections; called last in a constructor, once serve can run. */
    void listen(ServerSocket server, int port, String name) throws IOException {
        this.server = server;
        this.name = name;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(ThermostatService.host(), port));
        start(this, name);
    }

    abstract void serve(Socket socket);

    /** Stops taking connections. */
    void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                start(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, name + "-conn");
            } catch (IOException e) {
                if (!closed) {
                    e.printStackTrace();
                }
            }
        }
    }

    static void start(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
