/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.cond;

public class StandardFunctionFactory
{
    public static FunctionFactoryProxy getNewFactoryProxy()
    {
        return new FunctionFactoryProxy(
            org.wso2.balana.cond.StandardFunctionFactory.getNewFactoryProxy());
    }
}
