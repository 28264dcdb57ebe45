/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.cond;

public class FunctionFactory
{
    private org.wso2.balana.cond.FunctionFactory factory;

    FunctionFactory(org.wso2.balana.cond.FunctionFactory factory)
    {
        this.factory = factory;
    }

    public void addFunction(FunctionBase function)
    {
        factory.addFunction(function);
    }

    public static void setDefaultFactory(FunctionFactoryProxy proxy)
    {
        org.wso2.balana.cond.FunctionFactory.setDefaultFactory(proxy.toBalana());
    }
}
