/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.finder.impl;

public class CurrentEnvModule extends org.wso2.balana.finder.impl.CurrentEnvModule
{
}
