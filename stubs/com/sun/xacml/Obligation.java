/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Obligation
{
    private URI id;
    private List assignments = new ArrayList();

    /**
     * Sun's Obligation also keeps its FulfillOn effect; this one keeps only the id and the
     * assignments.
     */
    public Obligation(org.wso2.balana.xacml2.Obligation obligation)
    {
        id = obligation.getId();
        Iterator it = obligation.getAssignments().iterator();
        while (it.hasNext()) {
            org.wso2.balana.ctx.Attribute attribute = (org.wso2.balana.ctx.Attribute)it.next();
            assignments.add(new Attribute(attribute.getId(), attribute.getIssuer(), null,
                                          AttributeValue.fromBalana(attribute.getValue())));
        }
    }

    public URI getId()
    {
        return id;
    }

    public List getAssignments()
    {
        return assignments;
    }
}
