/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import java.util.List;

public class Status extends org.wso2.balana.ctx.Status
{
    public Status(List code, String message)
    {
        super(code, message);
    }
}
