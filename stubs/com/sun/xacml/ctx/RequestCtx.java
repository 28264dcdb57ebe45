/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import com.sun.xacml.Indenter;
import com.sun.xacml.ParsingException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.wso2.balana.ctx.AbstractRequestCtx;
import org.wso2.balana.ctx.RequestCtxFactory;

public class RequestCtx
{
    private AbstractRequestCtx request;

    private RequestCtx(AbstractRequestCtx request)
    {
        this.request = request;
    }

    public RequestCtx(Set subjects, Set resource, Set action, Set environment)
    {
        // Subjects pass to Balana unconverted, so they must already be Balana's, whereas Sun's
        // constructor takes com.sun.xacml.ctx.Subject objects.
        this(new org.wso2.balana.ctx.xacml2.RequestCtx(subjects, Attribute.toBalana(resource),
                 Attribute.toBalana(action), Attribute.toBalana(environment)));
    }

    public static RequestCtx getInstance(InputStream input) throws ParsingException
    {
        try {
            return new RequestCtx(RequestCtxFactory.getFactory().getRequestCtx(input));
        } catch (org.wso2.balana.ParsingException e) {
            throw new ParsingException(e.getMessage(), e);
        }
    }

    public AbstractRequestCtx toBalana()
    {
        return request;
    }

    public void encode(OutputStream output, Indenter indenter)
    {
        request.encode(output, indenter);
    }
}
