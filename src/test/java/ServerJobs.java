import org.junit.After;
import org.junit.Before;

import com.sun.net.httpserver.HttpServer;

/** Starts the chat server stand-in on a free port for each test. */
abstract class ServerJobs {
    HttpServer server;
    String url;
    int port;

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start(0);
        port = server.getAddress().getPort();
        url = "http://localhost:" + port + "/chat/index.php";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }
}
