/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.cond;

import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.ctx.Status;

public class EvaluationResult
{
    private AttributeValue value = null;
    private Status status = null;

    public EvaluationResult(AttributeValue value)
    {
        this.value = value;
    }

    public EvaluationResult(Status status)
    {
        this.status = status;
    }

    /**
     * Sun's returns a BooleanAttribute; here it is a plain AttributeValue, because fromBalana has
     * no boolean case.
     */
    public static EvaluationResult getInstance(boolean value)
    {
        return new EvaluationResult(AttributeValue.fromBalana(
                   org.wso2.balana.attr.BooleanAttribute.getInstance(value)));
    }

    public boolean indeterminate()
    {
        return status != null;
    }

    public AttributeValue getAttributeValue()
    {
        return value;
    }

    public static EvaluationResult fromBalana(org.wso2.balana.cond.EvaluationResult result)
    {
        if (result.indeterminate()) {
            return new EvaluationResult(new Status(result.getStatus().getCode(),
                                                   result.getStatus().getMessage()));
        }
        return new EvaluationResult(AttributeValue.fromBalana(result.getAttributeValue()));
    }

    public org.wso2.balana.cond.EvaluationResult toBalana()
    {
        if (status != null) {
            return new org.wso2.balana.cond.EvaluationResult(status);
        }
        return new org.wso2.balana.cond.EvaluationResult(value.toBalana());
    }
}
