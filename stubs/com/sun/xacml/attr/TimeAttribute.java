/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.attr;

public class TimeAttribute extends AttributeValue
{
    TimeAttribute(org.wso2.balana.attr.AttributeValue value)
    {
        super(value);
    }

    // milliseconds since midnight GMT
    public long getMilliseconds()
    {
        return ((org.wso2.balana.attr.TimeAttribute)toBalana()).getMilliseconds();
    }
}
