/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.finder;

public class AttributeFinder extends org.wso2.balana.finder.AttributeFinder
{
}
