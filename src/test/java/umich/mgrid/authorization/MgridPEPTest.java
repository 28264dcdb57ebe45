/*
 * Checks the enforcement point against the policy that Settings.use sets up. It covers the
 * command-line output for a permitted request and a denied one, and the groups that the GroupQuery
 * obligation yields. The expected text shows that a denied request still prints a UserName line,
 * whose value is null.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MgridPEPTest
{
    private static final String DN = "/O=Grid/CN=John Roe/USERID=jroe";
    private static final String RUN = "urn:mgrid:action:run";

    @BeforeClass
    public static void settings() throws Exception
    {
        Settings.use();
    }

    @Test
    public void printsTheDecisionUserNameAndObligations() throws Exception
    {
        String permitted = Settings.printedBy(() -> MgridPEP.main(new String[] {
            DN, "urn:mgrid:resource:matlab2008b", RUN }));
        assertTrue(permitted, permitted.contains("Request Permitted :-)\nUserName: jroe\n"
            + "ObligationId: umich:mgrid:obl:GroupQuery\n\tumich:mgrid:attrid:Group = "));

        String denied = Settings.printedBy(() -> MgridPEP.main(new String[] {
            DN, "urn:mgrid:resource:mathematica", RUN }));
        assertTrue(denied, denied.contains("Request Denied :-(\nUserName: null\n"));
    }

    @Test
    public void groupAccessHoldsTheGroupQueryValues()
    {
        MgridPEP pep = new MgridPEP(DN, "urn:mgrid:resource:matlab2008b", RUN);
        pep.sendRequest();
        assertTrue(pep.getDecision());
        // assertArrayEquals also checks order, so the groups must come back in exactly this
        // sequence.
        assertArrayEquals(new String[] { "mgrid-users", "matlab-users" }, pep.getGroupAccess());

        MgridPEP guest = new MgridPEP(DN, "urn:mgrid:resource:guest", RUN);
        guest.sendRequest();
        assertTrue(guest.getDecision());
        // A permitted request with no group values gives an empty array rather than null.
        assertArrayEquals(new String[0], guest.getGroupAccess());
    }
}
