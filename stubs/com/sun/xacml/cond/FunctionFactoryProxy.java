/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.cond;

public class FunctionFactoryProxy
{
    private org.wso2.balana.cond.FunctionFactoryProxy proxy;

    FunctionFactoryProxy(org.wso2.balana.cond.FunctionFactoryProxy proxy)
    {
        this.proxy = proxy;
    }

    org.wso2.balana.cond.FunctionFactoryProxy toBalana()
    {
        return proxy;
    }

    public FunctionFactory getConditionFactory()
    {
        return new FunctionFactory(proxy.getConditionFactory());
    }
}
