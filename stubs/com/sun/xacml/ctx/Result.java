/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import com.sun.xacml.Obligation;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.wso2.balana.ctx.AbstractResult;

/**
 * Wraps a Balana result; each getObligations call builds a fresh set of obligation wrappers.
 */
public class Result
{
    public static final int DECISION_PERMIT = AbstractResult.DECISION_PERMIT;
    public static final int DECISION_DENY = AbstractResult.DECISION_DENY;

    private AbstractResult result;

    Result(AbstractResult result)
    {
        this.result = result;
    }

    public int getDecision()
    {
        return result.getDecision();
    }

    public Set getObligations()
    {
        Set obligations = new HashSet();
        Iterator it = result.getObligations().iterator();
        while (it.hasNext()) {
            obligations.add(new Obligation((org.wso2.balana.xacml2.Obligation)it.next()));
        }
        return obligations;
    }
}
