/*
 * Acts as an XACML attribute finder module that answers subject-designator requests for the group
 * attribute by searching an LDAP directory for group entries whose member attribute names the
 * subject. The constructor builds the URI forms of the subject and group ids and opens an
 * anonymously bound JNDI directory context. findAttribute checks those fields, turns away other
 * designator types and ids, reads the single subject id from the evaluation context and hands it
 * to getGroups. getGroups and getUserID share that one context; after a failed search each
 * rebuilds it through initInitialDirContext and retries once, and both pass filter values through
 * escapeFilterValue first.
 */
package umich.mgrid.authorization;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeDesignator;
import com.sun.xacml.attr.BagAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.AttributeFinderModule;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This attribute finder resolves the group attributes of subjects
 * from an LDAP directory.
 */

public class MgridAttrFinder extends AttributeFinderModule 
{
    // id for MGRIDgroup information
    private final static String GROUP_ATTR_ID = MgridPEP.MGRIDGROUP_ATTR_ID;
    /**
     * Compared as a plain string against the requested attribute type in findAttribute, so this is
     * the only type the module answers for.
     */
    private final static String GROUP_ATTR_TYPE = 
        "http://www.w3.org/2001/XMLSchema#string";

    // id for the attributes defined to be attached to grid subjects
    private final static String USER_ATTR_ID = MgridPEP.SUBJECT_ATTR_ID;
    private final static String USER_ATTR_TYPE = 
        "http://www.w3.org/2001/XMLSchema#string";

    /**
     * Uses MgridAuthServer's class name, so this is the same named logger whose level and file
     * handler MgridAuthServer.initProperties configures.
     */
    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

    // URI forms of above ids
    private URI userId = null;     
    /**
     * These stay null if URI parsing fails, and findAttribute treats any null among them as a
     * failed initialization.
     */
    private URI userIdType = null; 
    private URI groupId = null;    
    private URI groupIdType = null;

    /**
     * Provider URL read on every connect, including the reconnect done after a failed search, so a
     * value set after construction takes effect at the next reconnect.
     */
    public String LDAPS = "ldaps://ldap.example:636";
    private DirContext dirctx = null;

    /**
     * Search base for getGroups; getUserID searches LDAPS_USER_CTX instead.
     */
    private String LDAPS_GROUP_CTX = "cn=MgridGroups,ou=auth,o=Grid";
    private String LDAPS_USER_CTX = "cn=MgridUsers,ou=auth,o=Grid";

    /**
     * Each failure is only logged and ends the constructor early, so the object still exists: null
     * URIs make findAttribute return a processing error, and a null context makes getGroups return
     * an error and getUserID return null.
     */
    public MgridAttrFinder()
    {
        try {
            // encode the strings as URIs
            userId = new URI(USER_ATTR_ID);
            userIdType = new URI(USER_ATTR_TYPE);
            groupId = new URI(GROUP_ATTR_ID);
            groupIdType = new URI(GROUP_ATTR_TYPE);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "constructor error: ", e);
            return;
        } 

        if (!initInitialDirContext()) {
            logger.log(Level.SEVERE, "constructor error (unable to "
                       + "initInitialDirContext()): ");
            return;
        }
    }

    protected void finalize() throws Throwable
    {
        dirctx.close();
    }

    // return false implies construction failed.

    private boolean initInitialDirContext() 
    {
        // Cleared first so that after a failed reconnect the other methods see null, not the old
        // context.
        boolean connected = false;
        dirctx = null;

        try {
	        // Encode strings as URIs
            userId = new URI(USER_ATTR_ID);
            userIdType = new URI(USER_ATTR_TYPE);
            groupId = new URI(GROUP_ATTR_ID);
            groupIdType = new URI(GROUP_ATTR_TYPE);

            // create a context to the server
            Hashtable env = new Hashtable();
            // Uses the JDK LDAP provider with no authentication, and follows referrals returned by
            // the server instead of raising a referral exception.
            env.put(Context.INITIAL_CONTEXT_FACTORY, 
                    "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, LDAPS);
            env.put(Context.REFERRAL, "follow");
            env.put(Context.SECURITY_AUTHENTICATION, "none");

            // The LDAP provider connects while creating the context, so an unreachable server
            // raises here and leaves connected false.
            dirctx = new InitialDirContext(env);
            connected = true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "initInitialDirContext error: ", e);
        }

        return connected;
    }

    public boolean isDesignatorSupported() {
	return true;
    }

    /**
     * Only subject designators are registered, so the PDP does not route resource, action or
     * environment lookups to this module.
     */
    public Set getSupportedDesignatorTypes() {
        Set types = new HashSet();
        // subject attribute designators only
        types.add(new Integer(AttributeDesignator.SUBJECT_TARGET));
        return types;
    }

    /**
     * Advertises only the group id; null is returned if that id is not a valid URI.
     */
    public Set getSupportedIds() {
        Set ids = new HashSet();
        try {
            ids.add(new URI(GROUP_ATTR_ID));
        } catch (URISyntaxException e) {
            logger.log(Level.SEVERE, "URI error: ", e);
            return null;
        }
        return ids;
    }

    // called by PDP with subject-requested attribute information.
    // (if we return here, then we are configured to be this module)
    public EvaluationResult findAttribute(URI attributeType, URI attributeId, 
                                          URI issuer, URI subjectCategory, 
                                          EvaluationCtx context, 
                                          int designatorType) 
    {
        // paranoid test
        if (userId == null || userIdType == null || 
            groupId == null || groupIdType == null) {

            // set return status failed
            List code = new ArrayList();
            code.add(Status.STATUS_PROCESSING_ERROR);
            Status status = new Status(code, "GroupAttrFinder init failed");
            return new EvaluationResult(status);
        }

        // only subject attribute designators are handled
        if (designatorType != AttributeDesignator.SUBJECT_TARGET) {
	        // An empty bag rather than an error status tells the PDP this module has no value for
	        // the request.
	        return new EvaluationResult(BagAttribute.
                                        createEmptyBag(attributeType));
        }

        // interested only in group attributes
        if (!attributeType.toString().equals(GROUP_ATTR_TYPE) ||
            !attributeId.toString().equals(GROUP_ATTR_ID)) {

	        return new EvaluationResult(BagAttribute.
                                        createEmptyBag(attributeType));
        }

	// get the userid (we assume there's exactly one)
        EvaluationResult result = context.getSubjectAttribute(userIdType, 
                                                              userId, 
                                                              subjectCategory);
        // The context's indeterminate result, with its status, goes straight back to the PDP.
        if (result.indeterminate()) {
            return result;
        }

        // if there's no userID, then by definition we can't find groups
        BagAttribute bag = (BagAttribute) result.getAttributeValue();
        // Both zero and several ids fail here: with two ids there is no single DN to search for,
        // so a processing error is returned instead of a bag.
        if (bag.size() != 1) {

            List code = new ArrayList();
            code.add(Status.STATUS_PROCESSING_ERROR);
            Status status = new Status(code, "couldn't find user's identifier");
            return new EvaluationResult(status);
        }

        // if we get a single match for the UserID (we assume we do), 
        // then fetch the groups from the back-end store

        StringAttribute userDN = (StringAttribute)bag.iterator().next();
        // The cast holds because the value was requested with the string type URI.
        return getGroups(userDN);
    }

    /**
     * Builds the filter member=cn=<escaped DN>, searches the whole group subtree, and collects
     * each match's cn into a bag of the group type; for DN u1 matching entries with cn a and b,
     * the filter is member=cn=u1 and the result is the bag {a, b}.
     */
    private EvaluationResult getGroups(StringAttribute userDN) 
    {
        // A set, so a group cn returned twice appears once in the bag.
        HashSet groups = new HashSet();

        // group members are stored with a cn= prefix
        String userDNstr = userDN.getValue().toString();
        StringBuffer member = new StringBuffer("cn=");
        if (userDN != null) member.append(escapeFilterValue(userDNstr));

        // return bad status if init() didn't happen in constructor

        if (dirctx == null) {
            List code = new ArrayList();
            code.add(Status.STATUS_PROCESSING_ERROR);
            Status status = new Status(code, "LDAP error: no directory context");

            return new EvaluationResult(status);
        }

        try {
	    // perform the search

            StringBuffer filter = new StringBuffer("member=");
            filter.append(member.toString());

            // scope must be subtree so we get all the results, one level
            // won't work
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration answer = null;
            // On a NamingException the context is rebuilt and the search repeated once; if that
            // second search also fails, its exception reaches the outer catch and becomes an error
            // status.
            try {

                answer = dirctx.search(LDAPS_GROUP_CTX, filter.toString(), ctls);

            } catch (NamingException e) {

                // in case of lost context follow this path
                logger.log(Level.SEVERE, "LDAP error: caught javax.naming."
                           + "NamingException in getGroups().  retrying once ...", e);

                // A failed reconnect leaves dirctx null and is raised as a NamingException so the
                // outer catch reports it as an LDAP error.
                if (!initInitialDirContext()) {
                    logger.log(Level.SEVERE, "LDAP error: failed connection "
                               + "retry.  reraising you $100 ...");
                    throw new NamingException("failed on LDAP connection "
                                              + "retry in getGroups()");
                } 

                answer = dirctx.search(LDAPS_GROUP_CTX, filter.toString(), ctls);
            }

            while (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                // Only the first cn value of each group entry is kept.
                StringAttribute group_cn = 
                            new StringAttribute((String)attrs.get("cn").get());
                groups.add(group_cn);
            }

        } catch (NamingException e) {

            // set return status failed
            List code = new ArrayList();
            code.add(Status.STATUS_PROCESSING_ERROR);
            Status status = new Status(code, "LDAP error: " + e);

            logger.log(Level.SEVERE, "LDAP error: ", e);
            return new EvaluationResult(status);
        } 

        // An empty set still makes a valid empty bag, so a user in no group gets an empty result,
        // not an error.
        return new EvaluationResult(new BagAttribute(groupIdType, groups));
    }

    /**
     * Looks up the entry under the user base whose cn equals the escaped DN and returns its first
     * uid value. Returns null when there is no context, no match, or any directory error, which is
     * only logged. When several entries match, only the first returned is read.
     */
    public String getUserID(String userDN) 
    {
        String userID = null;

        // return null if no context

        if (dirctx == null) {
            return null;
        }

        // perform the search

        String filter = new String("cn=" + escapeFilterValue(userDN));

        try {
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            NamingEnumeration answer = null;
            // Same single retry as in getGroups; a failed reconnect throws, is caught below, and
            // yields null.
            try {

                answer = dirctx.search(LDAPS_USER_CTX, filter.toString(), ctls);

            } catch (NamingException e) {

                // ensure we try to reconnect in the case of a lost server
                logger.log(Level.SEVERE, "LDAP error: caught javax.naming."
                           + "NamingException in getUserID().  retrying "
                           + "once ...", e);

                if (!initInitialDirContext()) {
                    logger.log(Level.SEVERE, "LDAP error: failed connection "
                               + "retry.  reraising you $100 ...");
                    throw new NamingException("failed LDAP retry in "
                                              + "getUserID()");
                } 

                answer = dirctx.search(LDAPS_USER_CTX, filter.toString(), ctls);
            }

            if (answer.hasMoreElements()) {

                SearchResult sr = (SearchResult)answer.next();
                Attributes attrs = sr.getAttributes();
                userID =  (String)attrs.get("uid").get();
            }

        } catch (NamingException e) {

            logger.log(Level.SEVERE, "LDAP error: ", e);
        } 

        return userID;
    }

    // escape characters that have a special meaning in LDAP search filters
    private static String escapeFilterValue(String value)
    {
        // Null passes through as null.
        if (value == null) return null;
        StringBuffer escaped = new StringBuffer();
        // Each special character becomes a backslash and two hex digits, e.g. a*(b) becomes
        // a\2a\28b\29; a single pass means the backslashes it inserts are never escaped again.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': escaped.append("\\5c"); break;
            case '*':  escaped.append("\\2a"); break;
            case '(':  escaped.append("\\28"); break;
            case ')':  escaped.append("\\29"); break;
            case '\0': escaped.append("\\00"); break;
            default:   escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
