/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml;

import org.wso2.balana.finder.AttributeFinder;
import org.wso2.balana.finder.PolicyFinder;
import org.wso2.balana.finder.ResourceFinder;

public class PDPConfig extends org.wso2.balana.PDPConfig
{
    public PDPConfig(AttributeFinder attributeFinder, PolicyFinder policyFinder,
                     ResourceFinder resourceFinder)
    {
        // one decision a request, as in XACML 1.x
        super(attributeFinder, policyFinder, resourceFinder, false);
    }
}
