/* Stand-in for Sun's XACML 1.2 API (com.sun.xacml), handing on to WSO2 Balana 1.1.12. */
package com.sun.xacml.finder.impl;

import java.util.HashSet;
import java.util.Set;

import org.wso2.balana.finder.impl.FileBasedPolicyFinderModule;

public class FilePolicyModule extends FileBasedPolicyFinderModule
{
    // the files are loaded when the PDP is created
    private Set policyFiles;

    public FilePolicyModule()
    {
        this(new HashSet());
    }

    private FilePolicyModule(Set policyFiles)
    {
        super(policyFiles);
        this.policyFiles = policyFiles;
    }

    public void addPolicy(String filename)
    {
        policyFiles.add(filename);
    }
}
