/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.attr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeValue
{
    private org.wso2.balana.attr.AttributeValue value;

    protected AttributeValue(org.wso2.balana.attr.AttributeValue value)
    {
        this.value = value;
    }

    public org.wso2.balana.attr.AttributeValue toBalana()
    {
        return value;
    }

    public String toString()
    {
        return value.encode();
    }

    // a value that Balana hands back, as the type the callers cast to
    public static AttributeValue fromBalana(org.wso2.balana.attr.AttributeValue value)
    {
        if (value instanceof org.wso2.balana.attr.StringAttribute) {
            return new StringAttribute(((org.wso2.balana.attr.StringAttribute)value).getValue());
        } else if (value instanceof org.wso2.balana.attr.IntegerAttribute) {
            return new IntegerAttribute(value);
        } else if (value instanceof org.wso2.balana.attr.TimeAttribute) {
            return new TimeAttribute(value);
        } else if (value instanceof org.wso2.balana.attr.BagAttribute) {
            List values = new ArrayList();
            Iterator it = ((org.wso2.balana.attr.BagAttribute)value).iterator();
            while (it.hasNext()) {
                values.add(fromBalana((org.wso2.balana.attr.AttributeValue)it.next()));
            }
            return new BagAttribute(value.getType(), values);
        }
        // Sun's AttributeValue is abstract; here any other type comes back as a bare instance of
        // it.
        return new AttributeValue(value);
    }
}
