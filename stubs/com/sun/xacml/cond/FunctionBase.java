/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.cond;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeValue;

import java.util.List;

public abstract class FunctionBase extends org.wso2.balana.cond.FunctionBase
{
    public FunctionBase(String functionName, int functionId, String[] paramTypes,
                        boolean[] paramIsBag, String returnType, boolean returnsBag)
    {
        super(functionName, functionId, paramTypes, paramIsBag, returnType, returnsBag);
    }

    public abstract EvaluationResult evaluate(List inputs, EvaluationCtx context);

    // Balana calls this one during an evaluation
    public org.wso2.balana.cond.EvaluationResult evaluate(List inputs,
                                                          org.wso2.balana.ctx.EvaluationCtx context)
    {
        return evaluate(inputs, new EvaluationCtx(context)).toBalana();
    }

    // evaluates the inputs into args; returns null, or the error that stopped it
    protected EvaluationResult evalArgs(List params, EvaluationCtx context, AttributeValue[] args)
    {
        org.wso2.balana.attr.AttributeValue[] values =
            new org.wso2.balana.attr.AttributeValue[args.length];
        org.wso2.balana.cond.EvaluationResult result = evalArgs(params, context.toBalana(), values);
        if (result != null) {
            return EvaluationResult.fromBalana(result);
        }
        for (int i = 0; i < args.length; i++) {
            args[i] = AttributeValue.fromBalana(values[i]);
        }
        return null;
    }
}
