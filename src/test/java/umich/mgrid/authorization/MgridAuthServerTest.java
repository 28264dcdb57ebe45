/*
 * Starts the authorization server on a background thread and talks to it over TCP on port 17777,
 * the Auth.pep_port that Settings.use writes. Each request sends a DN, a resource and a service on
 * separate lines, then reads one line back: the user id when permitted, or nothing when denied. A
 * "shutdown" service should make getRequests() return false, which ends the thread.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.Test;

public class MgridAuthServerTest
{
    private static final String DN = "/O=Grid/CN=John Roe/USERID=jroe";

    @Test
    public void answersTheUserIdOfAPermittedRequestUntilShutdown() throws Exception
    {
        Settings.use();
        final MgridAuthServer server = new MgridAuthServer();
        Thread requests = new Thread(() -> {
            try {
                while (server.getRequests());
            } catch (IOException e) {
            }
        });
        requests.start();

        assertEquals("jroe", ask(DN, "urn:mgrid:resource:matlab2008b", "urn:mgrid:action:run"));
        assertEquals("", ask(DN, "urn:mgrid:resource:mathematica", "urn:mgrid:action:run"));
        ask(DN, "urn:mgrid:resource:matlab2008b", "shutdown");
        // The join waits at most ten seconds, so a server that ignores shutdown makes the
        // assertion below fail instead of hanging the test.
        requests.join(10000);
        assertFalse("getRequests() returned false", requests.isAlive());
    }

    private String ask(String dn, String resource, String service) throws IOException
    {
        Socket socket = new Socket("localhost", 17777);
        socket.getOutputStream().write((dn + "\n" + resource + "\n" + service + "\n").getBytes());
        String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        socket.close();
        // A response with no line reads as null and is turned into "", so a denial compares equal
        // to the empty string.
        return answer == null ? "" : answer;
    }
}
