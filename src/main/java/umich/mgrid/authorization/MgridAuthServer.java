/*
 * Runs a socket service that, for each connection, reads three lines (subject DN, resource,
 * service), asks an MgridPEP for an authorization decision, and on permit writes back the local
 * user name the PEP returns. main builds the server and calls getRequests in a loop until it
 * returns false, which happens on an accept or stream failure or when the service line equals the
 * shutdown command. Both constructors run initProperties first, so the port, shutdown command, log
 * level and log file from the properties file are set before any socket is bound.
 */
package umich.mgrid.authorization;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MgridAuthServer
{
    /**
     * Default port; initProperties may replace it from Auth.pep_port before the constructor binds.
     */
    private int PEP_PORT = 7777;

    ServerSocket server = null;
    /**
     * Connection state shared within getRequests; one client is served at a time and each call
     * overwrites these.
     */
    Socket client = null;
    BufferedReader in = null;
    PrintWriter out = null;
    private Properties properties = new Properties();
    /**
     * The same path MgridPDP loads its settings from.
     */
    private static String propfile = new String("/etc/mgrid.properties");

    private Logger logger = Logger.getLogger(MgridAuthServer.class.getName());

    // command that stops the server
    private String shutdown_command = new String("shutdown");

    // make sure we have our socket closed on shutdown
    protected void finalize ()
    {
        try {
            if (server != null) 
                server.close();
        } catch (IOException e) {
        }
    }

    /**
     * Binds with a backlog of 50 to the address localhost resolves to, and exits the process if
     * binding fails, so this constructor never returns without a socket.
     */
    public MgridAuthServer() {
      initProperties();

      // Server socket should only listen to localhost!
      try {
          server = new ServerSocket(PEP_PORT, 50, 
                                    InetAddress.getByName("localhost"));
      } catch (IOException e) {
          logger.log(Level.SEVERE, "Could not listen on port " + PEP_PORT, e);
          System.exit(-1);
      }
    }

    /**
     * @param open_socket Setting open_socket true will cause the 
     *   MgridAuthServer to start listening for connections.
     */
    public MgridAuthServer(boolean open_socket)
    {
      initProperties();

        // When open_socket is false, server stays null while the properties are still loaded.
        if (open_socket) {
            try {
                server = new ServerSocket(PEP_PORT);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not listen on port "+PEP_PORT, e);
                System.exit(-1);
            }
        }
    }

    private void initProperties() 
    {
        try {
            properties.load(new FileInputStream(propfile));

        } catch (Exception e) {
            // It's ok if we can't find the properties file, just use the default
            // settings.
            return;
        }

        String port = properties.getProperty("Auth.pep_port",
                                             String.valueOf(PEP_PORT));
        // A non-numeric Auth.pep_port throws NumberFormatException out of the constructor.
        PEP_PORT = Integer.valueOf(port).intValue();

        // shutdown command may be set via '/etc/mgrid.properties'
        shutdown_command = properties.getProperty("Auth.shutdown", shutdown_command);

        String levelBuf = properties.getProperty("Auth.LogLevel", "SEVERE");
        // Accepts level names such as FINE or numeric values; an unknown value throws
        // IllegalArgumentException.
        Level debugLevel = Level.parse(levelBuf);
        logger.setLevel(debugLevel);

        String authfile = properties.getProperty("Auth.LogFile");
        if (authfile != null) try {
            // The true argument appends to an existing log file instead of overwriting it.
            FileHandler filehandler = new FileHandler(authfile,true);
            logger.addHandler(filehandler);
        } catch (IOException e) {
            logger.log(Level.SEVERE, 
                       "MgridAuthServer unable to add logfile handler "
                       + authfile, 
                       e);
        }
    }

    public boolean getRequests() throws IOException 
    {
        String service = null;

        try {
            // Blocks until a client connects.
            client = server.accept();

            // check remote address
            InetAddress client_addr = client.getInetAddress();
            // Connections from any address other than loopback or the host's own address are
            // closed, and true is returned so the loop keeps serving.
            if (!client_addr.isLoopbackAddress() && 
                !client_addr.equals(InetAddress.getLocalHost())) {
                logger.severe("Accept rejected from remote host "
                              + client_addr.toString());
                client.close();
                return true;
            }
        } catch (IOException e) {

	    // on accept failure, just return
	    logger.log(Level.SEVERE, "Accept failed on port " + PEP_PORT, e);
	    // false ends main's loop.
	    return false;
	}

        try {
       	    in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            out = new PrintWriter(client.getOutputStream(), true);
        } catch (IOException e) {

            // on stream failure, just return
            logger.log(Level.SEVERE, "InputStream failure on port " + PEP_PORT, e);
            return false;
        }

        try {
            // Each field is one newline-terminated line; a line missing at end of stream reads as
            // null and is handed to MgridPEP unchanged.
            String user_dn = in.readLine();
            String resource = in.readLine();
            service = in.readLine();

            MgridPEP pep = new MgridPEP(user_dn, resource, service);
            pep.sendRequest();

            // On deny, or on permit with no user name, nothing is written and the client sees the
            // connection close with no data.
            if (pep.getDecision()) {
                String localUserId = pep.getUserName();

                // note that if getUserName() returns null, the client must
                // be prepared to handle that

                if (localUserId != null) {
                    // Autoflush does not apply to print, so the explicit flush is what sends the
                    // name.
                    out.print(localUserId);
                    out.flush();
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Read/Write failed on port " + PEP_PORT, e);
        }
	
        // Reached even after a read/write failure, so each connection's streams are closed before
        // the next accept.
        in.close();
        out.close();

        // should we continue looping?
        if (service != null && service.equals(shutdown_command)) {
            return false;
        } else {
            return true;
        }
    }

    public static void main( String[] args ) 
	throws Exception 
    {
        MgridAuthServer auth = new MgridAuthServer();
        while (auth.getRequests());
    }
}
