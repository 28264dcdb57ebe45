/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import java.util.Set;

public class Subject extends org.wso2.balana.ctx.xacml2.Subject
{
    public Subject(Set attributes)
    {
        super(Attribute.toBalana(attributes));
    }
}
