/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml;

import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;

public class PDP
{
    private org.wso2.balana.PDP pdp;

    public PDP(PDPConfig config)
    {
        pdp = new org.wso2.balana.PDP(config);
    }

    public ResponseCtx evaluate(RequestCtx request)
    {
        return new ResponseCtx(pdp.evaluate(request.toBalana()));
    }
}
