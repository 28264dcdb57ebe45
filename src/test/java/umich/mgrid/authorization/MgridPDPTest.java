/*
 * Runs MgridPDP's command line on the sample requests and policy with standard output captured,
 * and checks the printed XACML responses: a Permit carrying the GroupQuery obligation, then a
 * Deny.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MgridPDPTest
{
    @Test
    public void printsTheResponseToARequest() throws Exception
    {
        String permitted = Settings.printedBy(() -> MgridPDP.main(new String[] {
            "examples/request-permit.xml", "etc/localhost-policy.xml" }));
        assertTrue(permitted, permitted.contains("<Decision>Permit</Decision>"));
        assertTrue(permitted, permitted.contains("ObligationId=\"umich:mgrid:obl:GroupQuery\""));

        String denied = Settings.printedBy(() -> MgridPDP.main(new String[] {
            "examples/request-deny.xml", "etc/localhost-policy.xml" }));
        assertTrue(denied, denied.contains("<Decision>Deny</Decision>"));
    }
}
