/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.ctx;

import com.sun.xacml.Indenter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.wso2.balana.ctx.AbstractResult;

public class ResponseCtx
{
    private org.wso2.balana.ctx.ResponseCtx response;

    public ResponseCtx(org.wso2.balana.ctx.ResponseCtx response)
    {
        this.response = response;
    }

    public Set getResults()
    {
        Set results = new HashSet();
        Iterator it = response.getResults().iterator();
        while (it.hasNext()) {
            results.add(new Result((AbstractResult)it.next()));
        }
        return results;
    }

    /**
     * The indenter is ignored in this stub, unlike Sun's XACML, which indents the encoded XML with
     * it.
     */
    public void encode(OutputStream output, Indenter indenter)
    {
        new PrintStream(output, true).println(response.encode());
    }
}
