/*
 * Checks the guest-account pool. Each DN gets the first free guest account, and a tag file in the
 * home folder records which DN holds it. An account passes to another DN once the grace period has
 * run out, unless its services folder holds anything. Every test calls userMap() for a new
 * temporary home and new settings, so no state carries over between tests.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UserMapTest
{
    private static final String JANE = "/O=Grid/CN=Jane Doe/USERID=jdoe";
    private static final String JOHN = "/O=Grid/CN=John Roe/USERID=jroe";
    private static final String MARY = "/O=Grid/CN=Mary Major/USERID=mmajor";
    private static final String RICH = "/O=Grid/CN=Richard Miles/USERID=rmiles";

    private File home;

    // a new UserMap over an empty home folder, with a grace period of 300 ms
    private UserMap userMap() throws Exception
    {
        home = Files.createTempDirectory("home").toFile();
        // With these settings the tag file for guest01 is home/guest01.mgrid and its services
        // folder is home/guest01.services, the paths the tests create and read directly.
        Settings.use("Auth.home_dir=" + home + "/", "Auth.mgrid_dir=.services/",
                     "Auth.mgrid_file=.mgrid", "Auth.debug_grace_period=300");
        return new UserMap();
    }

    private String guestOf(String dn)
    {
        MgridPEP pep = new MgridPEP(dn, "urn:mgrid:resource:guest", "urn:mgrid:action:run");
        pep.sendRequest();
        pep.getDecision();
        return pep.getUserName();
    }

    @Test
    public void eachDnKeepsItsOwnGuestAccount() throws Exception
    {
        userMap();  // the settings MgridPEP's UserMap reads
        assertEquals("guest01", guestOf(JANE));
        // The tag file holds the DN of the account's holder.
        assertEquals(JANE, new String(Files.readAllBytes(new File(home, "guest01.mgrid").toPath())).trim());
        assertEquals("guest02", guestOf(JOHN));
        // Asking again for the same DN gives back the account it already holds, not a new one.
        assertEquals("guest01", guestOf(JANE));
    }

    @Test
    public void accountsInUseAreFreedAfterTheGracePeriodUnlessServicesRun() throws Exception
    {
        UserMap userMap = userMap();
        // The arguments are the DN, the base name, the number of accounts and the suffix format; a
        // count of 2 with format "00" gives guest01 and guest02.
        assertEquals("guest01", userMap.getGuestUserId(JANE, "guest", 2, "00"));
        assertEquals("guest02", userMap.getGuestUserId(JOHN, "guest", 2, "00"));
        assertNull(userMap.getGuestUserId(MARY, "guest", 2, "00"));

        File services = new File(home, "guest01.services");
        services.mkdir();
        new File(services, "job").createNewFile();
        // 400 ms outlasts the 300 ms grace period set in userMap().
        Thread.sleep(400);
        // guest01's services folder holds a file, so Jane keeps it, and Mary takes guest02 from
        // John, whose grace period has ended.
        assertEquals("guest02", userMap.getGuestUserId(MARY, "guest", 2, "00"));
        // Neither account is free now, one kept by its services and one just handed out, so a
        // fourth DN gets null.
        assertNull(userMap.getGuestUserId(RICH, "guest", 2, "00"));
    }

    @Test
    public void anExpiredAccountWithAnEmptyTagFileGoesToTheNextDn() throws Exception
    {
        UserMap userMap = userMap();
        new File(home, "guest01.mgrid").createNewFile();
        Thread.sleep(400);
        // An empty tag file names no holder, so after the grace period the account goes to
        // whichever DN asks.
        assertEquals("guest01", userMap.getGuestUserId(JANE, "guest", 1, "00"));
    }

    @Test
    public void alphabeticFormat() throws Exception
    {
        UserMap userMap = userMap();
        // The "aa" format counts in letters, so the first account ends in aa and the next in ab.
        assertEquals("guestaa", userMap.getGuestUserId(JANE, "guest", 2, "aa"));
        assertEquals("guestab", userMap.getGuestUserId(JOHN, "guest", 2, "aa"));
    }

    @Test
    public void noAccountForABadBaseCountOrFormat() throws Exception
    {
        UserMap userMap = userMap();
        // An empty base name, a count of zero, and a format mixing digits and letters each give
        // null.
        assertNull(userMap.getGuestUserId(JANE, "", 2, "00"));
        assertNull(userMap.getGuestUserId(JANE, "guest", 0, "00"));
        assertNull(userMap.getGuestUserId(JANE, "guest", 2, "0a"));
    }
}
