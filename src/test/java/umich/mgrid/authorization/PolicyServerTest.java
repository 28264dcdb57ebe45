/*
 * Serves an edited copy of the sample policy over HTTPS from a stub server on port 18443, in a
 * file named after the local host. It checks that MgridPDP decides by the served copy only when
 * the configured CA files hold the certificate that signed the server's certificate. Because the
 * copy names mathematica where the sample names matlab2008b, the same request gives Deny under the
 * local policy and Permit under the served one.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsServer;
import com.sun.xacml.ctx.Result;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Test;

import umich.mgrid.stubs.PolicyServer;

public class PolicyServerTest
{
    private static final String SERVER = "Auth.PolicyServer=https://localhost:18443";

    @Test
    public void theServedPolicyDecidesWhenItsServerIsTrusted() throws Exception
    {
        // the served policy permits mathematica, which the local one denies
        File served = Files.createTempDirectory("served").toFile();
        String policy = new String(Files.readAllBytes(new File("etc/localhost-policy.xml").toPath()));
        Files.write(new File(served, InetAddress.getLocalHost().getHostName() + ".xml").toPath(),
                    policy.replace("matlab2008b", "mathematica").getBytes());
        HttpsServer server = PolicyServer.start(served, 18443);
        try {
            Settings.use(SERVER, "Auth.PolicyCAFiles=" + otherCertificate());
            // The wrong CA leaves the served policy unused, so the local policy decides and denies
            // the request.
            assertEquals(Result.DECISION_DENY, decide(new MgridPDP()));

            Settings.use(SERVER, "Auth.PolicyCAFiles=/etc/grid-security/mgrid-stubs.pem");
            assertEquals(Result.DECISION_PERMIT, decide(new MgridPDP()));
        } finally {
            // stop(0) shuts the server down at once; doing it in finally frees the port even when
            // an assertion fails.
            server.stop(0);
        }
    }

    private int decide(MgridPDP pdp) throws Exception
    {
        return ((Result)pdp.evaluate("examples/request-deny.xml").getResults().iterator().next())
            .getDecision();
    }

    // a CA certificate that did not sign the server's
    private String otherCertificate() throws Exception
    {
        // Opening the JDK's default trust store needs its well-known password, changeit. The first
        // alias, whichever it is, is written out DER-encoded.
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"),
                                                "lib/security/cacerts"), "changeit".toCharArray());
        File certificate = File.createTempFile("other-ca", ".der");
        Files.write(certificate.toPath(),
                    cacerts.getCertificate(cacerts.aliases().nextElement()).getEncoded());
        return certificate.getPath();
    }
}
