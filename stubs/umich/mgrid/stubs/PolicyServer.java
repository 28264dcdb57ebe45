/* Stand-in for the mgrid policy server (Auth.PolicyServer): serves the files of a folder under
 * /policy/ over HTTPS on localhost, with the key pair that stubs/setup.sh generates; its
 * certificate, /etc/grid-security/mgrid-stubs.pem, is the one Auth.PolicyCAFiles names. */
package umich.mgrid.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves one folder's files over HTTPS under /policy/, using the shared PKCS12 key pair for TLS.
 */
public class PolicyServer
{
    public static HttpsServer start(final File folder, int port) throws Exception
    {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(DirectoryServer.KEYSTORE),
                  DirectoryServer.PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, DirectoryServer.PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/policy/", exchange -> {
            // Only the last path segment is kept, so /policy/a/b.xml reads b.xml from the folder;
            // non-files give 404.
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.err.println("Usage: folder [port]");
            System.exit(1);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        start(new File(args[0]), port);
        System.out.println("Policy server listening on https://localhost:" + port + "/policy/");
    }
}
