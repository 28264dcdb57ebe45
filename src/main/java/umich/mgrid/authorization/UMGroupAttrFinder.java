/*
 * Resolves, during XACML policy evaluation, the directory groups a subject belongs to.
 * findAttribute answers only subject-designator requests for the string group attribute. It reads
 * the subject's unique-name attribute from the evaluation context and requires exactly one value.
 * getGroups then searches an LDAP server over SSL for group entries whose member is that user's DN
 * and returns their cn values as a bag. Init, context and LDAP failures come back as
 * processing-error statuses rather than thrown exceptions.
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

public class UMGroupAttrFinder extends AttributeFinderModule {
	private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

	private static final String GROUP_ATTR_ID = MgridPEP.UMGROUP_ATTR_ID;
	private static final String GROUP_ATTR_TYPE =
		"http://www.w3.org/2001/XMLSchema#string";

	private static final String USER_ATTR_ID = MgridPEP.UNIQNAME_ATTR_ID;
	private static final String USER_ATTR_TYPE =
		"http://www.w3.org/2001/XMLSchema#string";

	/**
	 * Set once in the constructor; if any URI fails to parse it stays null, and every later
	 * findAttribute call returns a processing error.
	 */
	private URI userId = null;
	private URI userIdType = null;
	private URI groupId = null;
	private URI groupIdType = null;

	private String LDAPS = new String("ldaps://ldap.directory.example:636");
	private String LDAPS_CTX = new String("ou=User Groups,ou=Groups,dc=directory,dc=example");

	public UMGroupAttrFinder() {
		try {
			userId = new URI(USER_ATTR_ID);
			userIdType = new URI(USER_ATTR_TYPE);
			groupId = new URI(GROUP_ATTR_ID);
			groupIdType = new URI(GROUP_ATTR_TYPE);
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "URI error: ", e);
		}
	}

	
	public boolean isDesignatorSupported() {
		return true;
	}


  /**
   * Only subject designators are advertised, matching the check in findAttribute that returns an
   * empty bag for any other designator type.
   */
  public Set getSupportedDesignatorTypes() {
    Set types = new HashSet();
    types.add(new Integer(AttributeDesignator.SUBJECT_TARGET));
    return types;
  }


  public Set getSupportedIds() {
    Set ids = new HashSet();
    try {
    	ids.add(new URI(GROUP_ATTR_ID));
    	return ids;
    } catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "URI error: ", e);
			return null;
    }
  }


  public EvaluationResult findAttribute(URI attributeType, URI attributeId,
			URI issuer, URI subjectCategory, EvaluationCtx context, int designatorType) {

		if (userId == null || userIdType == null || groupId == null || groupIdType == null) {
			ArrayList code = new ArrayList();
			code.add(Status.STATUS_PROCESSING_ERROR);
			Status status = new Status(code, "GroupAttrFinder init failed");
			return new EvaluationResult(status);
		}

		if (designatorType != AttributeDesignator.SUBJECT_TARGET) {
			return new EvaluationResult(BagAttribute.createEmptyBag(attributeType));
		}

		// Both type and id must match as exact strings; any other attribute gets an empty bag
		// instead of an error.
		if (! (attributeType.toString().equals(GROUP_ATTR_TYPE) && attributeId.toString().equals(GROUP_ATTR_ID))) {
			return new EvaluationResult(BagAttribute.createEmptyBag(attributeType));
		}

		// get the user ID from the context
		EvaluationResult result = context.getSubjectAttribute(userIdType, userId, subjectCategory);
		// An indeterminate lookup is passed back unchanged so its status reaches the caller.
		if (result.indeterminate()) {
			return result;
		}
		
		BagAttribute bag = (BagAttribute)(result.getAttributeValue());
	
		// if there's not exactly one ID, it's an error
		if (bag.size() != 1) {
			ArrayList code = new ArrayList();
			code.add(Status.STATUS_PROCESSING_ERROR);
			Status status = new Status(code, "couldn't find user's identifier");
			return new EvaluationResult(status);
		}

		// found the user ID, so return the group membership...
		StringAttribute user = (StringAttribute)(bag.iterator().next());
		return getGroups(user);
	}

	private EvaluationResult getGroups(StringAttribute user) {
		HashSet groups = new HashSet();

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, LDAPS);
		env.put(Context.REFERRAL, "follow");
		// SSL, none - No SSL client authentication, and
		// SSL, simple - client SSL authentication with no challenge/response
		env.put(Context.SECURITY_PROTOCOL, "ssl");
		// With "none", no credentials are bound, so the search runs anonymously over the SSL
		// connection.
		env.put(Context.SECURITY_AUTHENTICATION, "none");

		// Note that the ordering of the StringBuffer is quite sensitive
		StringBuffer member = new StringBuffer("uid=");
		// With a null user or value, the DN becomes "uid=,ou=People,dc=directory,dc=example", and
		// the search still runs with it.
		if (user != null && (user.getValue() != null))
			member.append(user.getValue().toString());
		member.append(",ou=People,dc=directory,dc=example");

		try {
			DirContext ctx = new InitialDirContext(env);

			SearchControls ctls = new SearchControls();
			// A subtree scope covers group entries nested at any depth below LDAPS_CTX.
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// the member DN is passed as a filter argument so it gets escaped
			NamingEnumeration answer = ctx.search(LDAPS_CTX, "member={0}", new Object[] { member.toString() }, ctls);
			// Each matching entry contributes its cn; the HashSet keeps a name found in two
			// entries only once.
			while (answer.hasMoreElements()) {
		        SearchResult sr = (SearchResult)answer.next();
			    Attributes attrs = sr.getAttributes();
			
				StringAttribute group_cn = new StringAttribute((String)attrs.get("cn").get());
				groups.add(group_cn);
			}
			// Close the context when we're done
			ctx.close();
		} catch (NamingException e) {
			// A NamingException from connecting, searching or reading results becomes a
			// processing-error status that includes the exception text. It is also logged at
			// SEVERE.
			ArrayList code = new ArrayList();
			code.add(Status.STATUS_PROCESSING_ERROR);
			// LDAP Search exception e
			Status status = new Status(code, "LDAP error: "+e);
			logger.log(Level.SEVERE, "LDAP error: ", e);
			return new EvaluationResult(status);
		}

		// success, so return the groups found and the status is OK
		return new EvaluationResult(new BagAttribute(groupIdType, groups));
	}
}
