/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.finder;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeDesignator;
import com.sun.xacml.cond.EvaluationResult;

import java.net.URI;

public abstract class AttributeFinderModule extends org.wso2.balana.finder.AttributeFinderModule
{
    /**
     * Abstract in this stub, unlike Sun's XACML, where this method by default returns an empty bag
     * of the given type.
     */
    public abstract EvaluationResult findAttribute(URI attributeType, URI attributeId, URI issuer,
                                                   URI subjectCategory, EvaluationCtx context,
                                                   int designatorType);

    // Balana asks with the attribute's category: hand on with the designator type it names
    public org.wso2.balana.cond.EvaluationResult findAttribute(URI attributeType, URI attributeId,
                         String issuer, URI category, org.wso2.balana.ctx.EvaluationCtx context)
    {
        String name = category.toString();
        int designatorType = AttributeDesignator.ENVIRONMENT_TARGET;
        if (name.contains("subject")) {
            designatorType = AttributeDesignator.SUBJECT_TARGET;
        } else if (name.contains("resource")) {
            designatorType = AttributeDesignator.RESOURCE_TARGET;
        } else if (name.contains("action")) {
            designatorType = AttributeDesignator.ACTION_TARGET;
        }
        return findAttribute(attributeType, attributeId, issuer == null ? null : URI.create(issuer),
                             category, new EvaluationCtx(context), designatorType).toBalana();
    }
}
