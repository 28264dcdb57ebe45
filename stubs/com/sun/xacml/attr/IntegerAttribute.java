/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.attr;

public class IntegerAttribute extends AttributeValue
{
    IntegerAttribute(org.wso2.balana.attr.AttributeValue value)
    {
        super(value);
    }

    public long getValue()
    {
        return ((org.wso2.balana.attr.IntegerAttribute)toBalana()).getValue();
    }
}
