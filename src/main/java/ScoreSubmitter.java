/*
 * Posts a score to an online scoreboard over HTTP from a background thread. Static setters supply
 * the game, user and password. submitScore then builds the form-encoded query and target url, and
 * start or restart launches run, which sends that query once and keeps the server's reply text in
 * message. The configuration, request and thread are static and shared by all instances, while
 * finished on the instance signals that an attempt has ended.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable {

    public static String query;
    static String message = "";
    /**
     * -99 means unset; submitScore sends nothing while the game id, the user id or the password is
     * still at its initial value.
     */
    private static int gameId = -99;
    private static int subId = -99;
    private static int userId = -99;
    private static String password = "";
    private static String clientVersion = "11";
    
    private static String baseUrl = "http://www.scoreboard.example/";
    private static String url;
    private static String response;

    private static Thread thread;

    private static boolean running;

    boolean finished;

    public static final void setGameId(int i) {
        gameId = i;
    }

    public static final void setUserId(int i) {
        userId = i;
    }

    public static final void setPassword(String s) {
        password = s;
    }

    public ScoreSubmitter() {
        thread = null;
    }

    public final void start() {
        // A second start is ignored while thread is set; restart clears it first so that a new
        // attempt can begin.
        if (thread == null) {
            thread = new Thread(this);
            running = true;
            thread.start();
        }
    }

    public final void restart() {
        finished = false;
        thread = null;
        start();
    }

    // form-urlencodes a value so it cannot add or alter request parameters
    private static String encode(String s) {
        // A null value becomes the text "null" rather than being dropped.
        if (s == null) {
            return String.valueOf(s);
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuffer sb = new StringBuffer();
        for (int n = 0; n < bytes.length; n++) {
            // Each UTF-8 byte outside letters, digits and - _ . * is written as %XX, so a space
            // becomes %20 and é becomes %C3%A9.
            int c = bytes[n] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(c >> 4));
                sb.append("0123456789ABCDEF".charAt(c & 0x0F));
            }
        }
        return sb.toString();
    }

    public static final void submitScore(String id, int score,
            String scp_code) {

        if (userId == -99 || password == "" || gameId == -99) {
            return;
        }

        String request = "gid=" + gameId;
        request += "&cid=" + userId;
        request += "&cpw=" + password;

        // The sgd parameter is added only when subId is zero or more.
        if (subId >= 0) {
            request += "&sgd=" + subId;
        }
        // message starts as the player id and is replaced by the reply text only when the server
        // answers in the expected form.
        message = id;

        request += "&pid=" + encode(id);
        request += "&score=" + Integer.toString(score);
        request += "&scp=" + scp_code;
        request += "&rxv=" + clientVersion;
        url = baseUrl + "rxscadd.php";
        query = request;
    }

    public final void run() {
        HttpConnection connection = null;
        DataInputStream inStream = null;
        DataOutputStream outStream = null;
        StringBuffer sb = new StringBuffer();
        int temp;
        response = "";

        Thread me = Thread.currentThread();
        // The body runs at most once because finally clears running. run needs submitScore to have
        // set url and query first; otherwise the open or the write fails and the attempt simply
        // ends.
        while ((thread == me) && running) {
            try {
                connection = (HttpConnection) Connector.open(url);
                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                outStream = connection.openDataOutputStream();
                outStream.write(query.getBytes());
                outStream.close();
                inStream = new DataInputStream(connection.openInputStream());
                while ((temp = inStream.read()) != -1) {
                    sb.append((char) temp);
                }
                response = sb.toString();
                try {
                    if (response != "") {
                        // The reply must start with a three-digit number and one separator
                        // character: "200 Score saved" leaves message as "Score saved", while a
                        // non-numeric or too-short reply leaves message unchanged.
                        Integer.parseInt(response.substring(0, 3));
                        message = response.substring(4, response.length());
                    }
                } catch (Exception e) {
                }
            } catch (Exception e) {
                running = false;
            } finally {
                try {
                    if (connection != null) {
                        connection.close();
                    }
                    connection = null;
                } catch (java.io.IOException ioerr) {
                };
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                    inStream = null;
                } catch (java.io.IOException ioerr) {
                };
                try {
                    if (outStream != null) {
                        outStream.close();
                    }
                    outStream = null;
                } catch (java.io.IOException ioerr) {
                };
                // finished is set in every outcome, so a caller polling it sees the attempt end
                // even after a network error.
                running = false;
                finished = true;
            }
        }


    }
}
