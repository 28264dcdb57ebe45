package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import umich.mgrid.stubs.DirectoryServer;

// the directory goes down in the last test
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DirectoryTest
{
    private static final String JANE = "/O=Grid/CN=Jane Doe/USERID=jdoe";
    private static final String JOHN = "/O=Grid/CN=John Roe/USERID=jroe";
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        directory = DirectoryServer.start("stubs/directory.ldif");
        Settings.use();
    }

    @AfterClass
    public static void stopDirectory()
    {
        directory.shutDown(true);
    }

    // the local account of a permitted request, null when denied
    private String userName(String dn, String resource)
    {
        MgridPEP pep = new MgridPEP(dn, "urn:mgrid:resource:" + resource, "urn:mgrid:action:run");
        pep.sendRequest();
        return pep.getDecision() ? pep.getUserName() : null;
    }

    @Test
    public void groupsAndUserIdsComeFromTheDirectory()
    {
        // Jane: in the mgrid group cluster-users and the UM group mgrid-staff, uid janedoe
        assertEquals("janedoe", userName(JANE, "cluster"));
        assertEquals("janedoe", userName(JANE, "software"));
        assertNull(userName(JOHN, "cluster"));
        assertNull(userName(JOHN, "software"));
        // John is not in the directory: his DN's USERID=
        assertEquals("jroe", userName(JOHN, "matlab2008b"));
    }

    @Test
    public void withTheDirectoryDownGroupsDoNotPermit()
    {
        // shutDown(true) also closes open connections, so no later test in this class has a
        // directory; this name sorts after the first test's, so it runs last.
        directory.shutDown(true);
        assertNull(userName(JANE, "cluster"));
        // A resource that needs no group still permits, now with the DN's USERID= in place of the
        // directory's janedoe.
        assertEquals("jdoe", userName(JANE, "matlab2008b"));
    }
}
