/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml;

public class ParsingException extends Exception
{
    public ParsingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
