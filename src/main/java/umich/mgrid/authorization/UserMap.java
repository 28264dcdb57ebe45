/*
 * Leases a fixed pool of guest local account names to certificate DNs and stores each lease as a
 * one-line tag file in the account's home directory. getGuestUserId builds candidate names with
 * formatGuestUserId and fills the in-memory caches from tag files through isGuestUserAvail. It
 * then picks the DN's current account, or else an account with no tag file, or else one whose last
 * use is older than the grace period and whose mgrid directory holds no files. saveGuestUser
 * records each new lease, and on later scans the tag file's modification time counts as the
 * last-use time. The constructor reads the paths and the grace period from the properties file.
 */
package umich.mgrid.authorization;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserMap {

    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

    private Properties properties = new Properties();
    private static String PROPFILE = new String("/etc/mgrid.properties");

    private String HOME_DIR       = new String("/home/");
    private String GLOBUS_MGRID_DIR   = new String("/.globus/mgrid/");
    private String GLOBUS_MGRID_FILE = new String("/.mgrid");

    /**
     * Maps account id to the Date of its last known use; an entry also shows that the account's
     * tag file has been scanned or that the account was leased here.
     */
    private Hashtable usageMap    = new Hashtable();
    /**
     * Maps DN to account id, with UserIDtoDN as the inverse; step 3 removes the DN side when it
     * reclaims an account.
     */
    private Hashtable DNtoUserID  = new Hashtable();
    private Hashtable UserIDtoDN  = new Hashtable();

    private static int MS_PER_DAY = 24*60*60*1000; // 1 day worth of ms
    private int GRACE_PERIOD_DAYS = 1;
    /**
     * Computed from the one-day default; the constructor replaces it when the properties file
     * loads.
     */
    private int GRACE_PERIOD_MS   = GRACE_PERIOD_DAYS * MS_PER_DAY;
    private DecimalFormat decimalFormat = new DecimalFormat();
    /**
     * Digit symbols for the base-26 account suffix, where index 0 is 'a'.
     */
    private char[] alphaFormat = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n',
                                  'o','p','q','r','s','t','u','v','w','x','y','z'};
         
    public UserMap() {
        try {
            properties.load( new FileInputStream(PROPFILE) );
        } catch(Exception e) {
            // If the file cannot be read, the defaults above stay in force: a one-day grace period
            // and the /home/ paths.
            return;
        }

        // grace period configuration
        String grace = properties.getProperty("Auth.debug_grace_period");
        // A debug value in milliseconds takes precedence; otherwise Auth.grace_period counts days,
        // so 2 gives 172800000 ms.
        if (grace != null) {
            // grace period specified in ms
            GRACE_PERIOD_MS = Integer.valueOf(grace).intValue();
        } else {
            // grace period specified in days
            grace = properties.getProperty("Auth.grace_period",String.valueOf(GRACE_PERIOD_DAYS));
            GRACE_PERIOD_MS = Integer.valueOf(grace).intValue() * MS_PER_DAY;
        }

        HOME_DIR = properties.getProperty("Auth.home_dir",HOME_DIR);
        GLOBUS_MGRID_DIR = properties.getProperty("Auth.mgrid_dir",GLOBUS_MGRID_DIR);
        GLOBUS_MGRID_FILE = properties.getProperty("Auth.mgrid_file",GLOBUS_MGRID_FILE);
     }

    private void saveGuestUser(String userDn, String userId) {
        // With the defaults, account guest01 gives /home/guest01/.mgrid.
        File authz_file = new File( HOME_DIR+userId+GLOBUS_MGRID_FILE );
        try {
            // Overwrites any earlier tag, so the file holds only the current DN and its
            // modification time becomes the new last-use time.
            PrintWriter wtr = new PrintWriter(new FileOutputStream(authz_file));
            wtr.println(userDn);
            wtr.close();
        } catch (Exception e) {
            logger.log(Level.SEVERE, 
                    "Unable to write tagfile for "+userId, e);
        }
    }    

    private boolean isGuestUserAvail(String userId) {
       File authz_file = new File( HOME_DIR+userId+GLOBUS_MGRID_FILE );
       // A missing tag file means the account is free; nothing is cached for it in that case.
       if (!authz_file.exists()) return true;
       Date lastUsage = new Date(authz_file.lastModified());
       // Recorded before the file is read, so the account counts as used even if its DN line
       // cannot be read.
       usageMap.put(userId, lastUsage);
       String userDn=null;
       try {
          BufferedReader rdr = new BufferedReader( new FileReader(authz_file) );
          userDn = rdr.readLine();
          rdr.close();
          if ( userDn != null ) {
            DNtoUserID.put(userDn, userId);
            UserIDtoDN.put(userId, userDn);
          } else {
            logger.severe("Invalid tagfile input: "+userId);
          }
       } catch (Exception e) {
           logger.log(Level.SEVERE, 
                    "Unable to read tagfile for "+userId, e);
       }
       // Any existing tag file, readable or not, makes the account unavailable.
       return false;
    }

    public String formatGuestUserId( String userIdBase, String userIdFormat, long userIdNum ) {
       StringBuffer userId = new StringBuffer(userIdBase);
       // Any format that is not all zeros is treated as letters; getGuestUserId lets through only
       // all-zero or all-'a' formats.
       if ( !userIdFormat.matches("^0+$") ) {
           for (int i=0; i<userIdFormat.length(); i++) 
                 userId.append("a");
           // The suffix is (userIdNum - 1) in base 26, written from the rightmost pad letter
           // leftwards: base "guest", format "aa" and number 28 give n=27, digits 1 and 1, so
           // "guestbb"; number 1 leaves n=0 and the pad "guestaa".
           int pos = userId.length()-1,
               n   = ((int)userIdNum)-1;
           while (n != 0) {
              int digit = n % alphaFormat.length;
              userId.setCharAt( pos, alphaFormat[digit] );
              n = n / alphaFormat.length;
              pos--;
              // Stops once every pad position is written, so digits beyond the format length are
              // dropped.
              if (pos < userIdBase.length()) break;
           }
        } else {
          try {
            // Zeros pad the number, so pattern "000" and 7 give "007"; a null return makes the
            // callers' loops stop.
            decimalFormat.applyPattern(userIdFormat);
            userId.append(decimalFormat.format(userIdNum));
          } catch (Exception e2) {
            logger.log(Level.SEVERE, "guest userid format error" + userIdFormat, e2);
            return null;
          }
        }
        return userId.toString();
    }

    public String getGuestUserId(String userDn, String userIdBase, long userIdCount, String userIdFormat) {
        Date localtime = new Date(); // compare time against tagfile
        String userId = null;  // the guest tempid account

        if ( userIdBase == null || userIdBase.equals("") ) {
           logger.severe("UserIdBase must be specified for guest user id");
         return null;
        }
        if ( userIdFormat == null || userIdFormat.equals("") ) {
           logger.severe("UserIdFormat must be specified for guest user id");
         return null;
        }
        if ( userIdCount < 1 ) {
           logger.severe("UserIdCount must be specified for guest user id");
         return null;
        }
        if ( !userIdFormat.matches("^0+$") && !userIdFormat.matches("^a+$") ) {
           logger.severe("Invalid UserIdFormat (" + userIdFormat +")");
         return null;
        }

        // ------------------------
        // get map cache up to date
        // ------------------------
        String tempuserId = formatGuestUserId( userIdBase,userIdFormat, 1 );
        // If the first id has no usageMap entry, every tag file is scanned; a free first account
        // never gets an entry, so this scan repeats on each call until that account is leased.
        if ( usageMap.get(tempuserId) == null ) {
           for (long i=1; i<=userIdCount; i++) {
             tempuserId = formatGuestUserId(userIdBase,userIdFormat, i);
             if (tempuserId==null) break;
             isGuestUserAvail(tempuserId);
           }
        }
        
        // ------------------------
        // 1. Does the user already have a temp local userid tag?
        // ------------------------
        userId = (String)DNtoUserID.get(userDn);

        // ------------------------
        // 2. Grab next temp local userid not currently allocated
        // ------------------------
        if (userId == null) {
            for (long i=1; i<=userIdCount; i++) { // start with 1st guest userid
                userId = formatGuestUserId(userIdBase,userIdFormat, i); // re-map to userid
                if (userId==null) break;
                Date lastUsage = (Date)usageMap.get(userId);
                // Only ids with no usageMap entry are probed, so accounts leased or scanned
                // earlier are skipped even if their tag file has since gone.
                if (lastUsage == null && isGuestUserAvail(userId)) {
                    break;
                }
                userId = null;      // not available
            }
        }

        // ------------------------
        // 3. Grab a token prev/late used, has expired, and has *no services running*
        // ------------------------
        if (userId == null) {
           // Every id reached here has a usageMap entry: step 2 either stored one through
           // isGuestUserAvail or would have returned that id, so lastUsage is not null below.
           for (long i=1; i<=userIdCount; i++) { // start with 1st guest userid
                userId = formatGuestUserId(userIdBase,userIdFormat, i);
                if (userId==null) break;
                Date lastUsage = (Date)usageMap.get(userId);
                Date expire  = new Date(lastUsage.getTime()+GRACE_PERIOD_MS);
                if (localtime.after(expire)) {
                   File authz_dir = new File( HOME_DIR+userId+GLOBUS_MGRID_DIR );
                   File tagfiles[] = authz_dir.listFiles();
                   // listFiles gives null when the directory is absent; an absent or empty
                   // directory both count as no services running.
                   if (tagfiles==null || tagfiles.length==0) {
                       // check dir modification date
                       Date dirLastUsage = new Date(authz_dir.lastModified());
                       // A newer directory modification time moves the last use forward, so recent
                       // activity there restarts the grace period.
                       if (dirLastUsage.after(lastUsage)) lastUsage = dirLastUsage;
                       expire  = new Date(lastUsage.getTime()+GRACE_PERIOD_MS);
                       usageMap.put(userId, lastUsage);
                       if (localtime.after(expire)) {
                            String oldUserDn = (String)UserIDtoDN.get(userId);
                            // Drops the previous owner's DN so that owner gets a fresh lookup next
                            // time; its UserIDtoDN entry is overwritten in step 4.
                            if (oldUserDn != null) DNtoUserID.remove(oldUserDn);
                            break;
                        }
                    }
                }
                userId = null;
           }
        }

        // ------------------------
        // 4. We won't grab a active token
        // ------------------------
        if (userId != null) {
            DNtoUserID.put(userDn,userId);                       // update cache
            UserIDtoDN.put(userId,userDn);                       //   both ways
            // Stamped with the current time so step 3 cannot reclaim the account until the grace
            // period has passed.
            usageMap.put(userId, localtime);

            // usageMap is used to track token use within expire grace period
            saveGuestUser(userDn, userId);
            logger.info( userDn
                    + ": mapped to guest local userid: "
                    + userId
            );
        } else {
            logger.severe( "Unable to map to temp local userid: "+userDn + " (" + userIdBase + " guest users in use)" );
        }
        
        return userId;
    }
}
