/*
 * Writes XACML requests whose environment holds a fixed current-time, evaluates them with an
 * MgridPDP over the sample policy, and checks the time-in-range condition. One range lies within a
 * single day and the other wraps past midnight. Times are compared as milliseconds since midnight,
 * so each case below can be traced through the lower <= upper test in TimeInRangeFunction.
 */
package umich.mgrid.authorization;

import static org.junit.Assert.assertEquals;

import com.sun.xacml.ctx.Result;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class TimeInRangeFunctionTest
{
    private MgridPDP pdp = new MgridPDP(new String[] { "etc/localhost-policy.xml" });

    @Test
    public void permitsWithinTheRangeBoundsIncluded() throws Exception
    {
        // the workstations: 08:00 to 18:00
        assertEquals(Result.DECISION_PERMIT, decide("workstation", "12:00:00"));
        // 18:00:00 equals the upper bound, and both bounds count as inside, so lower <= time &&
        // time <= upper holds.
        assertEquals(Result.DECISION_PERMIT, decide("workstation", "18:00:00"));
        assertEquals(Result.DECISION_DENY, decide("workstation", "07:00:00"));
    }

    @Test
    public void aRangePastMidnight() throws Exception
    {
        // the batch queue: 22:00 to 06:00
        assertEquals(Result.DECISION_PERMIT, decide("nightly-batch", "23:30:00"));
        // Here 22:00 is later than 06:00, so the wrapped branch applies, and 05:00 <= 06:00
        // satisfies time <= upper.
        assertEquals(Result.DECISION_PERMIT, decide("nightly-batch", "05:00:00"));
        // 12:00 is neither at or after 22:00 nor at or before 06:00, so both sides of the or fail
        // and the request is denied.
        assertEquals(Result.DECISION_DENY, decide("nightly-batch", "12:00:00"));
    }

    // a request that carries the environment's current time
    private int decide(String resource, String time) throws Exception
    {
        String string = "http://www.w3.org/2001/XMLSchema#string";
        File request = File.createTempFile("request", ".xml");
        FileWriter out = new FileWriter(request);
        out.write("<Request xmlns=\"urn:oasis:names:tc:xacml:1.0:context\"><Subject/><Resource>"
            + "<Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" DataType=\""
            + string + "\"><AttributeValue>urn:mgrid:resource:" + resource + "</AttributeValue></Attribute>"
            + "</Resource><Action><Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:action:action-id\""
            + " DataType=\"" + string + "\"><AttributeValue>urn:mgrid:action:run</AttributeValue>"
            + "</Attribute></Action><Environment><Attribute AttributeId="
            + "\"urn:oasis:names:tc:xacml:1.0:environment:current-time\" DataType="
            + "\"http://www.w3.org/2001/XMLSchema#time\"><AttributeValue>" + time + "</AttributeValue>"
            + "</Attribute></Environment></Request>");
        out.close();
        // PDPConfig asks for one decision per request, so the response's first result is the only
        // one; its decision code is returned.
        return ((Result)pdp.evaluate(request.getPath()).getResults().iterator().next()).getDecision();
    }
}
