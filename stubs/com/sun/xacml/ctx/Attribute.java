/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import com.sun.xacml.attr.AttributeValue;

import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.wso2.balana.XACMLConstants;
import org.wso2.balana.attr.DateTimeAttribute;

public class Attribute
{
    private URI id;
    private String issuer;
    private DateTimeAttribute issueInstant;
    private AttributeValue value;

    public Attribute(URI id, String issuer, DateTimeAttribute issueInstant, AttributeValue value)
    {
        this.id = id;
        this.issuer = issuer;
        this.issueInstant = issueInstant;
        this.value = value;
    }

    public URI getId()
    {
        return id;
    }

    public AttributeValue getValue()
    {
        return value;
    }

    static Set toBalana(Set attributes)
    {
        Set converted = new HashSet();
        Iterator it = attributes.iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute)it.next();
            converted.add(new org.wso2.balana.ctx.Attribute(attribute.id, attribute.issuer,
                              attribute.issueInstant, attribute.value.toBalana(),
                              XACMLConstants.XACML_VERSION_2_0));
        }
        return converted;
    }
}
