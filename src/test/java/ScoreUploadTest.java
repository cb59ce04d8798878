/*
 * Runs a loopback HTTP server that records each request's method, URI and body. It answers every
 * request with 200, followed by a body that carries a running count. The test plays two high
 * scores through GameDriver, checks the exact upload line each one sends, and checks the name the
 * game stores from each answer.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// The JVM's proxy settings send the game's upload to a loopback server the test runs, which
// sees the request line with the score server's own URL.
public class ScoreUploadTest {

    /**
     * The server thread adds to this queue and the test thread polls it, so the blocking queue
     * carries each request between the two threads.
     */
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    static int answered;

    @BeforeClass
    public static void startServerAndMidlet() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            // The first answer is "200 1Server" and the second is "200 2Server".
            byte[] answer = ("200 " + ++answered + "Server").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        GameDriver.start();
    }

    @Test
    public void eachHighScoreInARunIsSentAndStoredUnderTheServersAnswer() throws Exception {
        for (int upload = 1; upload <= 2; upload++) {
            GameDriver.playToAHighScore();
            GameDriver.enterName("Tester" + upload);
            // poll waits up to five seconds and returns null if nothing came, so a missing upload
            // fails this comparison.
            assertEquals("POST http://www.scoreboard.example/rxscadd.php gid=2&cid=1&cpw=PASSWORD&pid=Tester"
                    + upload + "&score=300&scp=300&rxv=11", requests.poll(5, TimeUnit.SECONDS));
            // The name taken from the answer keeps six characters, so "1Server" is stored as
            // "1Serve" in the new score's slot.
            assertEquals(upload + "Serve", DiceGame.highScoreNames[2]);
        }
    }
}
