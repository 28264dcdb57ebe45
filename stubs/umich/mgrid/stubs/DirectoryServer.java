/* Stand-in for the two LDAP directories the authorization service asks, ldaps://ldap.example:636
 * (o=Grid) and ldaps://ldap.directory.example:636 (dc=directory,dc=example): one in-memory
 * UnboundID directory holding both, listening for LDAPS on 127.0.0.1:636 with the key pair that
 * stubs/setup.sh generates, loaded from an LDIF file (stubs/directory.ldif). */
package umich.mgrid.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.net.InetAddress;

public class DirectoryServer
{
    public static final String KEYSTORE = "/etc/grid-security/mgrid-stubs.p12";
    public static final String PASSWORD = "changeit";

    public static InMemoryDirectoryServer start(String ldifFile) throws Exception
    {
        InMemoryDirectoryServerConfig config =
            new InMemoryDirectoryServerConfig("o=Grid", "dc=directory,dc=example");
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(KEYSTORE, PASSWORD.toCharArray(),
                                                         "PKCS12", null), null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps",
            InetAddress.getByName("127.0.0.1"), 636, ssl.createSSLServerSocketFactory(), null));

        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldifFile);
        server.startListening();
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        start(args.length > 0 ? args[0] : "stubs/directory.ldif");
        System.out.println("Directory listening on ldaps://127.0.0.1:636");
    }
}
