/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml;

import com.sun.xacml.cond.EvaluationResult;

import java.net.URI;

/**
 * A class wrapping Balana's context, whereas Sun's EvaluationCtx is an interface.
 */
public class EvaluationCtx
{
    private org.wso2.balana.ctx.EvaluationCtx context;

    public EvaluationCtx(org.wso2.balana.ctx.EvaluationCtx context)
    {
        this.context = context;
    }

    public org.wso2.balana.ctx.EvaluationCtx toBalana()
    {
        return context;
    }

    public EvaluationResult getSubjectAttribute(URI type, URI id, URI category)
    {
        return EvaluationResult.fromBalana(context.getAttribute(type, id, null, category));
    }
}
