/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.attr;

public class StringAttribute extends AttributeValue
{
    public StringAttribute(String value)
    {
        super(new org.wso2.balana.attr.StringAttribute(value));
    }

    public String getValue()
    {
        return ((org.wso2.balana.attr.StringAttribute)toBalana()).getValue();
    }
}
