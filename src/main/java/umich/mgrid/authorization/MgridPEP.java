package umich.mgrid.authorization;

import com.sun.xacml.Indenter;
import com.sun.xacml.Obligation;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.IntegerAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Subject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is intended as a simple interface to allow access to the Mgrid PDP.
 *
 */
public class MgridPEP {
	private static MgridPDP mgridPDP = null;
	private static UserMap userMap = new UserMap(); 
	private static MgridAttrFinder mgridAttrFinder = null;
	private Set subjectSet = null;
	private Set resourceSet = null;
	private Set actionSet = null;
	private ResponseCtx response = null;

	private String userID = null;	// user mgrid id
	private String userDN = null;	// user distinguished name
	private boolean userAuth = false;
	private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());
	
	public static final String SUBJECT_ATTR_ID = "urn:oasis:names:tc:xacml:1.0:subject:subject-id";
	public static final String UNIQNAME_ATTR_ID = "umich:mgrid:attrid:UniqName";
	public static String UID_OBLIGATION_ID = new String("umich:mgrid:obl:GuestUserId");
	public static String UID_BASE_ATTR_ID = new String("umich:mgrid:attrid:UserIdBase");
	public static String UID_COUNT_ATTR_ID = new String("umich:mgrid:attrid:UserIdCount");
	public static String UID_FORMAT_ATTR_ID = new String("umich:mgrid:attrid:UserIdFormat");
	public static final String UMGROUP_ATTR_ID = "umich:mgrid:attrid:um-group-id";
	public static final String MGRIDGROUP_ATTR_ID = "umich:mgrid:attrid:mgrid-group-id";
	public static String GROUP_OBLIGATION_ID = new String("umich:mgrid:obl:GroupQuery");

	// shared PDP and attribute finder instances
	static {
		// If either construction throws, the trace is printed and the field stays null.
		// sendRequest then does nothing, and getUserName skips the LDAP lookup.
		try {
			mgridPDP = new MgridPDP();
			mgridAttrFinder = new MgridAttrFinder();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Constructor
	 *
	 */
	private MgridPEP() {
	}

	/**
	 * PEP Constructor
	 *
	 * @param username	(ie. "jdoe")
	 * @param resource	(ie. "urn:mgrid:resource:matlab2008b")
	 * @param action	(ie. "urn:mgrid:action:run")
	 */
	public MgridPEP(String username, String resource, String action) {
		setSubject(username);
		setResource(resource);
		setAction(action);
	}

	/**
	 * Store user Subject attributes
	 *
	 */
	private void setSubject(String username) {
		// create a Set of Subjects
		subjectSet = new HashSet();
		// A null username leaves the subject set empty and userDN unset.
		if (username == null) return;
		userID = null;
		// The username counts as a DN only when it contains "/". For example
		// "/O=X/CN=Jo/USERID=jdoe" splits into "", "O=X", "CN=Jo" and "USERID=jdoe", so userID
		// becomes "jdoe" and userDN keeps the whole string. A plain "jdoe" gives userID "jdoe" and
		// an empty userDN.
		String [] dn = username.split("/");
		if (dn.length > 1) {
			for (int i=0; i < dn.length; i++) {
				// When several components start with USERID the last one wins, and when none does
				// userID stays null.
				if (dn[i].startsWith("USERID")) {
					String [] tmp = dn[i].split("=");
					userID = tmp[1];
				}
			}
			userDN = username;
		} else {
			userID = username;
			userDN = new String("");
		}
		URI subjectId = null, uniqName = null;
		try {
			subjectId = new URI(SUBJECT_ATTR_ID);
			uniqName = new URI(UNIQNAME_ATTR_ID);
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setSubject URI error", e);
			return;
		}
		// Two subject attributes are sent: subject-id holds the DN (empty for plain names) and
		// UniqName holds the bare id, which UMGroupAttrFinder uses to look up groups.
		HashSet attributes = new HashSet();
		attributes.add(new Attribute(subjectId, null, null,
					new StringAttribute(userDN)));
		attributes.add(new Attribute(uniqName, null, null,
					new StringAttribute(userID)));
		// create the new Subject that contains the attributes, and add it
		subjectSet.add(new Subject(attributes));
	}

	/**
	 * Store the resource attribute
	 *
	 */
	private void setResource(String resource) {
		resourceSet = new HashSet();
		if (resource == null) return;
		URI resourceId = null;
		try {
			resourceId = new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id");
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setResource URI error", e);
			return;
		}
		resourceSet.add(new Attribute(resourceId, null, null, new StringAttribute(resource)));
	}

	/**
	 * Store the action attribute
	 *
	 */
	private void setAction(String action) {
		actionSet = new HashSet();
		if (action == null) return;
		URI actionId = null;
		try {
			actionId = new URI("urn:oasis:names:tc:xacml:1.0:action:action-id");
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "setAction URI error", e);
			return;
		}
		actionSet.add(new Attribute(actionId, null, null, new StringAttribute(action)));
	}

	/**
	 * Send Request to Mgrid PDP
	 *
	 */
	public void sendRequest() {
		// starts building the new request
		if (mgridPDP == null) {
			logger.log(Level.SEVERE, "Error: PDP not instantiated!");
			return;
		}

		// create the new request
		RequestCtx request = new RequestCtx(subjectSet, resourceSet, actionSet, new HashSet());

		// write the request out
		if (logger.isLoggable(Level.FINE)) {
			// Written to stdout rather than through the logger, and only when FINE is enabled.
			request.encode(System.out, new Indenter());
		}

		// send the request to the PDP, and wait for the response
		try {
			// On failure the response keeps whatever it held before, so getDecision returns false
			// unless an earlier call succeeded.
			response = mgridPDP.evaluate(request);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "unable to sendRequest", e);
			return;
		}

		// write the response
		if (logger.isLoggable(Level.INFO)) {
			response.encode(System.out, new Indenter());
		}
	}

	/**
	 * Return authorization decision
	 *
	 */
	public boolean getDecision() {
		// With no response (never sent, or evaluation failed) the decision is deny.
		if (response == null) return false;
		boolean permitted = false;
		boolean denied = false;
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
			Result result = (Result)resultSet.next();
			// Deny overrides permit: a single DENY result makes the answer false even if another
			// result permits. Not-applicable and indeterminate results count as deny only when
			// nothing permits.
			if (result.getDecision() == Result.DECISION_PERMIT) {  // == 0
				permitted = true;
			} else if (result.getDecision() == Result.DECISION_DENY) {  // == 1
				denied = true;
			}
		}

		// userAuth is set whenever any result permits, even if a deny makes this method return
		// false. getUserName and getGroupAccess check only this flag.
		if (permitted) userAuth = true;
		// Logs the DN when one was given, otherwise the bare id.
		String username = userDN.equals("") ? userID : userDN;
		if (denied) {
			logger.warning("AuthDenied: "+username);
			return false;
		} else if (permitted) {
			logger.info("AuthPermitted: "+username);
			return true;
		} else {
			// no applicable policy, no decision, so deny
			logger.warning("AuthDenied (no applicable policy): "+username);
			return false;
		}
	}

	/**
	 * Extract GuestUserId UID_OBLIGATION from list of AttributeAssignments
	 *
	 */
	private String getUserNameFromObligation(List pseudoUserData) {
		// need more data extracted from obligations
		String userIdBase = null;
		String userIdFormat = null;
		long userIdCount = 0;
		// obligation contains a list of Attributes
		Iterator attribSet = pseudoUserData.iterator();
		while (attribSet.hasNext()) {
			Attribute attrib = (Attribute)attribSet.next();
			AttributeValue value = attrib.getValue();
			// Attributes are matched by id string. The casts expect base and format to be strings
			// and count to be an integer.
			if (attrib.getId().toString().equals(UID_BASE_ATTR_ID)) {
				userIdBase = ((StringAttribute)value).getValue();
			} else if (attrib.getId().toString().equals(UID_COUNT_ATTR_ID)) {
				userIdCount =((IntegerAttribute)value).getValue();
			} else if (attrib.getId().toString().equals(UID_FORMAT_ATTR_ID)) {
				userIdFormat = ((StringAttribute)value).getValue();
			} else {
				logger.info("Unexpected LocalUserId attribute "+value.getClass().getName());
			}
		}
		// Anything the obligation omits reaches UserMap as it stands: a count of 0, or a null base
		// or format.
		return userMap.getGuestUserId(userDN, userIdBase, userIdCount, userIdFormat);
	}

	/**
	 * Extract GuestUserId UID_OBLIGATION from response
	 *
	 */
	public String getUserName() {
		// Null until getDecision has seen a permit. Otherwise the guest-id obligation is used
		// first, then an LDAP lookup by DN, then the userID parsed from the username.
		if (!userAuth) return null;
		String LDAPusername = null;
		// fetch obligation list
		List pseudoUserData = getObligation(UID_OBLIGATION_ID);
		if (pseudoUserData != null) {
			return getUserNameFromObligation(pseudoUserData);
		} else if (mgridAttrFinder != null) {
			// fetch user name from LDAP via object
			LDAPusername = mgridAttrFinder.getUserID(userDN);
		}
		// Fall back default cases
		if (LDAPusername != null) {
			return LDAPusername;
		} else {
			// Operate without LDAP and 'userID'
			return userID;
		}
	}

	/**
	 * Extract the string group values from the GROUP_OBLIGATION_ID obligation
	 *
	 */
	public String[] getGroupAccess() {
		// Null means not authorized, while an empty array means authorized with no group
		// obligation.
		if (!userAuth) return null;
		List groupData = getObligation(GROUP_OBLIGATION_ID);
		if (groupData == null) return new String[0];

		LinkedList<String> groupList = new LinkedList<String>();

		// group obligation - contains a list of Attributes
		Iterator attribSet = groupData.iterator();
		while (attribSet.hasNext()) {
			Attribute attrib = (Attribute)attribSet.next();
			AttributeValue value = attrib.getValue();
			// The class must match exactly, so only plain StringAttribute values become group
			// names.
			if (value.getClass().equals(StringAttribute.class)) { // String attribute
				groupList.add(((StringAttribute)value).getValue());
			} else {
				logger.info("Unexpected GroupAccess attribute "+value.getClass().getName());
			}
		}

		return groupList.toArray(new String[0]);
	}

	/**
	 * Return obligation attributes and values
	 *
	 */
	public HashMap getObligationList() {
		if (response == null) return null;
		HashMap obligations = new HashMap();
		// get all the results
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
			Result result = (Result)resultSet.next();
			// consider only result which have obligations
			Iterator obSet = result.getObligations().iterator();
			while (obSet.hasNext()) {
				// obligation has a name (AttributeId), and a list of attributes
				Obligation ob = (Obligation)obSet.next();
				HashMap attributes = new HashMap();
				Iterator attribSet = ob.getAssignments().iterator();
				while (attribSet.hasNext()) {
					Attribute attrib = (Attribute)attribSet.next();
					AttributeValue value = attrib.getValue();
					String valueString = null;
					if (value.getClass().equals(StringAttribute.class)) {
						valueString = ((StringAttribute)value).getValue();
					} else {
						valueString = value.toString();
					}
					attributes.put(attrib.getId().toString(), valueString);
				}
				// An obligation id that appears in several results keeps the last one's
				// assignments. Within one obligation, a repeated attribute id keeps its last
				// value.
				obligations.put(ob.getId().toString(), attributes);
			}
		}
		return obligations;
	}

	/**
	 * Return specific obligation
	 *
	 */
	public List getObligation(String obligationId) {
		if (response == null) return null;
		// get all the results
		Iterator resultSet = response.getResults().iterator();
		while (resultSet.hasNext()) {
			Result result = (Result)resultSet.next();
			// consider only result which have obligations
			Iterator obSet = result.getObligations().iterator();
			while (obSet.hasNext()) {
				// obligation has a name (AttributeId), and a list of attributes
				Obligation ob = (Obligation)obSet.next();
				//return List of AttributeAssignments
				if (ob.getId().toString().equals(obligationId)) {
					// Returns the first matching obligation across all results; later results are
					// never examined.
					return ob.getAssignments();
				} else {
					// report present obligations we don't know about
					if (!ob.getId().toString().equals(GROUP_OBLIGATION_ID) &&
					    !ob.getId().toString().equals(UID_OBLIGATION_ID)) {
						logger.warning("Unknown Obligation: "+ob.getId().toString());
					}
				}
			}
		}
		return null;
	}

 	/**
	 * For testing purposes only
	 *
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: user-dn resource action");
			System.exit(1);
		}
		// instantiate the PEP object
		MgridPEP pep = new MgridPEP(args[0], args[1], args[2]);
		// send the request
		pep.sendRequest();
		System.out.println("");
		// read the authorization service response
		if (pep.getDecision()) {
			System.out.println("Request Permitted :-)");
		} else {
			System.out.println("Request Denied :-(");
		}

		System.out.println("UserName: "+pep.getUserName());  // get back mapped LDAP userName

		// list all obligations
		HashMap obMap = pep.getObligationList();
		Iterator obKeySet = obMap.keySet().iterator();
		while (obKeySet.hasNext()) {
			String obId = (String)obKeySet.next();
			System.out.println("ObligationId: "+obId);
			HashMap attrMap = (HashMap)obMap.get(obId);
			Iterator attrKeySet = attrMap.keySet().iterator();
			while (attrKeySet.hasNext()) {
				String attrId = (String)attrKeySet.next();
				System.out.println("\t"+attrId+" = "+attrMap.get(attrId));
			}
		}
    	}
}
