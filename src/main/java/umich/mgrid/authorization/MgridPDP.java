package umich.mgrid.authorization;

import com.sun.xacml.Indenter;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.cond.FunctionFactory;
import com.sun.xacml.cond.FunctionFactoryProxy;
import com.sun.xacml.cond.StandardFunctionFactory;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.impl.CurrentEnvModule;
import com.sun.xacml.finder.impl.FilePolicyModule;
import com.sun.xacml.finder.impl.SelectorModule;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MgridPDP 
{
    private PDP pdp;
    private Properties properties = new Properties();
    private static String propfile = new String("/etc/mgrid.properties");
    private static String localPolicyFile = new String("/etc/grid-security/localhost-policy.xml");

    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

    /**
     * The properties file and Auth.PolicyFiles are required. The policy is fetched before the PDP
     * is built, so the PDP loads the downloaded file.
     */
    public MgridPDP() throws FileNotFoundException, IOException
    {
        // Read property file /etc/mgrid.properties
        properties.load(new FileInputStream(propfile));

        // Get the list of policy files
        String policy_property = properties.getProperty("Auth.PolicyFiles");
        // Whitespace-separated, e.g. "a.xml  b.xml" gives two entries. Leading whitespace yields
        // an empty first entry, which createPDP only warns about.
        String[] policyFiles = policy_property.split("\\s+");

        // Fetch the local policy file from the policy server
        fetchPolicyFile(properties.getProperty("Auth.PolicyServer"));

        // Create the PDP with the latest policy file
        createPDP(policyFiles);
    }

    /**
     * Uses the given files only; no properties are read and no policy is fetched.
     */
    public MgridPDP(String[] policyFiles)
    {
        createPDP(policyFiles);
    }

    private boolean initSSLContext() 
    {
        // Get a keystore with which to initialize the TrustManagerFactory,
        // which in turn used to init the SSLContext.  These factories allow
        // JSSE classes to incorporate the CA store as a verification
        // factor to any client/server conns.

        String filelist = properties.getProperty("Auth.PolicyCAFiles");
        // Without a CA list the JVM's default trust settings stay in place.
        if (filelist == null) { return true; }
        String[] certfiles = filelist.split("\\s+");
        KeyStore truststore;
        try {
            // By pre-initializing somewhat "manually", we can use the same
            // object and methods (namely the trustmanager's init()) to
            // eventually create the SSLContext.

            truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Starts from an empty keystore, so only the listed CA files are trusted.
            truststore.load(null,null);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i=0; i<certfiles.length; i++) {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(certfiles[i]));
                Certificate cacert = cf.generateCertificate(bis);
                // The file path is the alias, so listing the same path twice keeps only one entry.
                truststore.setCertificateEntry(certfiles[i],cacert); 
                bis.close();
            }

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            tmf.init(truststore);

            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null,tmf.getTrustManagers(),null); 
            // Process-wide: every HttpsURLConnection created afterwards uses these trust managers,
            // not just the policy fetch.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error updating keystore", e);
            return false;
        }
    }

    private void fetchPolicyFile(String policy_server)
    {
        if (policy_server == null) { return; }

        // Verify the policy server against the configured CA certificates
        if (!initSSLContext()) {
            logger.severe("Unable to set up CA certificates, not fetching "
                          + localPolicyFile + " from " + policy_server);
            return;
        }

	// The URL is the server URL plus "/policy/", the local host name and ".xml", e.g.
	// "/policy/n1.xml" for host n1.
	try {
            // Get the local host name to use as a component of the Policy Server URL
            InetAddress addr = InetAddress.getLocalHost();

            // Construct the Policy Server URL
            String policy_url = policy_server + "/policy/" + addr.getHostName() + ".xml";

            // Open the URL
            URLConnection url = new URL(policy_url).openConnection();

            // Get a reader and writer to read/write data
            BufferedReader in = new BufferedReader(new InputStreamReader(url.getInputStream()));
            // The file is opened only after the connection's stream is obtained, so a failed
            // connection leaves the existing file as it was.
            PrintWriter out = new PrintWriter(new FileWriter(localPolicyFile));

            // Copied line by line; line endings become the platform's separator.
            String data = in.readLine(); 
            while (data != null) { 
                out.println(data); 
                data = in.readLine(); 
            }

            // Cleanup both reader and writer
            in.close();
            out.close();

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error fetching "+localPolicyFile+" from "+policy_server, e);
	} 
    }

    private void createPDP(String[] policyFiles)
    {
        // Note that there must be at least ONE VALID policy in the set.

        // Next, add all policy files.
        FilePolicyModule filePolicyModule = new FilePolicyModule();
        for (int i=0; i<policyFiles.length; i++) {
	    
            File policy = new File (policyFiles[i]);
            if (policy.exists()) {
	        filePolicyModule.addPolicy(policyFiles[i]);
            } else {
                logger.warning("Policy file not found " + policyFiles[i]);
            }
        }

        // Next, configure the policy finder with the file policy module
        PolicyFinder policyFinder = new PolicyFinder();
        Set policyModules = new HashSet();
        policyModules.add(filePolicyModule);
        policyFinder.setModules(policyModules);

        // initialize and set the attribute resolvers
        CurrentEnvModule envAttributeModule = new CurrentEnvModule();
        UMGroupAttrFinder UMGroupAttributeModule = new UMGroupAttrFinder();
        MgridAttrFinder MgridGroupAttributeModule = new MgridAttrFinder();
        SelectorModule selectorAttributeModule = new SelectorModule();

        AttributeFinder attributeFinder = new AttributeFinder();
        // Kept as a list, so the modules are consulted in this order.
        List attributeModules = new ArrayList();
        attributeModules.add(envAttributeModule);
        attributeModules.add(UMGroupAttributeModule);
        attributeModules.add(MgridGroupAttributeModule);
        attributeModules.add(selectorAttributeModule);
        attributeFinder.setModules(attributeModules);
	
        // load the time range function instance
        FunctionFactoryProxy proxy = StandardFunctionFactory.getNewFactoryProxy();
        FunctionFactory factory    = proxy.getConditionFactory();
        factory.addFunction(new TimeInRangeFunction());
        // The default factory is static, so TimeInRangeFunction applies to every PDP in the
        // process; each createPDP call installs a fresh proxy.
        FunctionFactory.setDefaultFactory(proxy);

        // Create the PDP
        pdp = new PDP (new PDPConfig(attributeFinder, policyFinder, null));
    }

    public ResponseCtx evaluate (String requestFile) throws IOException, ParsingException
    {
        RequestCtx request = RequestCtx.getInstance(new FileInputStream(requestFile));
        return pdp.evaluate(request);
    }

    public ResponseCtx evaluate (RequestCtx request) throws IOException, ParsingException
    {
        return pdp.evaluate(request);
    }

    public static void main (String[] args)  throws Exception
    {
        // Needs a request file and at least one policy file.
        if (args.length < 2)  {
            System.err.println("Usage: request policy [policies]");
            System.exit(1);
        }

        String requestFile = args[0];
        String[] policyFiles = new String[args.length-1];
	
        for (int i=1; i<args.length; i++) { 
            policyFiles[i-1] = args[i]; 
        }
	
	// Create XACML Policy Decision Point
	MgridPDP mgridPDP = new MgridPDP(policyFiles);
	
	// Evaluate a request XML file
	ResponseCtx response = mgridPDP.evaluate(requestFile);

	// Output the results of the evaluation
	response.encode(System.out, new Indenter());
    }
}
