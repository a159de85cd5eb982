/*
 * Runs a multi-room chat as one servlet, serving desktop browsers an HTML frameset and WAP phones
 * WML cards, with shared links, shared uploaded files and a password-protected room listing. Every
 * request goes through doGet, which takes the room id from the query string, branches on the
 * Accept header and then on the actn value or a posted user name. Rooms live in a static table of
 * Vectors whose entries are String arrays of user name, time in milliseconds, a global sequence
 * number and the HTML text. The session keeps the room id, escaped user name, index of the last
 * delivered entry and its sequence number, which each poll reads and advances so only newer
 * entries are sent. init must run first: it loads the configuration with defaults and empties the
 * upload directory, and any error it records turns every later request into an error page.
 */
package com.lanbetra.community;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Everything but the context is static, so all instances and request threads share the same rooms,
 * settings and document registry; concurrent posts and polls on one room take turns through
 * synchronized blocks on that room's Vector, and the two lock objects serialize the sequence
 * counter and id generation.
 */
public class Community extends HttpServlet 
{
    
    /**
     * Kept only so lookupFile can resolve a relative config path against the web application root.
     */
    private ServletContext context;
    /**
     * Guards globalCounter in getUniqueNumber, so two messages added at the same moment still get
     * different sequence numbers.
     */
    public static Object forLock = new Object ();
    /**
     * Serializes getId; each call still builds its own Random, so the lock only orders the calls.
     */
    public static Object SessionIdLock = new Object ();
    
    //number of random digits appended to generated ids
    private static final int HOW_LONG = 6;
    
    //max number of messages to store
    private static final int MAX_MESSAGES = 100;
    
    //max number of characters for Wap client
    private static final int MAX_WML=800;
    
    /**
     * Footer markup printed with VERSION at the bottom of the login, input-frame and admin pages.
     */
    private static final String CPR = "&nbsp;&copy;&nbsp;<a href=mailto:info@brightleaf.example>Brightleaf Labs</a>&nbsp;";
    private static final String VERSION = "ver. 1.9";
    
    //default configuration parameters
    private static final String DEFBGCOLOR1 = "#FFFFFF";
    /**
     * Defaults below are stored as strings because readConfig puts them into the same table as
     * values read from the file.
     */
    private static final String DEFBGCOLOR2 = "#FFFFFF";
    private static final String DEFFORECOLOR1 = "#000000";
    private static final String DEFFORECOLOR2 = "#000000";
    private static final String DEFTITLE = "Brightleaf community";
    /**
     * Seconds between reloads of the bottom frame; downPage appends "000" to it, so "10" becomes a
     * 10000 ms timer.
     */
    private static final String DEFTIMEOUT= "10";
    /**
     * Seconds a room may stay silent before getVector replaces its message list with an empty one;
     * 1800 is half an hour.
     */
    private static final String DEFTIMEOUT1= "1800";
    /**
     * Session inactivity limit in seconds, applied when a user joins from either kind of client.
     */
    private static final String DEFINACTIVITY= "600";
    /**
     * Used to URL-encode room ids in every generated link and as the fallback request charset in
     * decodeString.
     */
    private static final String DEFENCODING = "ISO-8859-1";
    /**
     * "1" lets Internet Explorer clients receive messages through the ff function of the main
     * frame; any other value forces document.writeln output.
     */
    private static final String DEFDHTML = "1";
    /**
     * Message layout chosen in addMessage: "1" time and name, "2" time only, "3" name only,
     * anything else the bare text.
     */
    private static final String DEFFORMAT = "1";
    /**
     * Width attribute of the text and file inputs in the input frame.
     */
    private static final String DEFINPUT = "50";
    private static final String DEFSHAREFILES = "1";
    private static final String DEFSHARESITES = "1";
    /**
     * Admin password used only when the config file sets none.
     */
    private static final String DEFPASSWORD = "welcome";
    /**
     * Feature string passed as the third argument of window.open when a shared site or document is
     * announced.
     */
    private static final String DEFWINDOW = "width=400,height=300,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes";
    private static final String DEFANNOUNCE_SITE = "new site was suggested.";
    private static final String DEFANNOUNCE_DOCUMENT = "new document was suggested.";
    
    //configuration parameters
    
    private static final String BGCOLOR1 = "bgcolor1";
    private static final String BGCOLOR2 = "bgcolor2";
    private static final String FORECOLOR1 = "fgcolor1";
    private static final String FORECOLOR2 = "fgcolor2";
    /**
     * Config key of the upload directory; readConfig makes sure the stored value ends with the
     * file separator.
     */
    private static final String BASE= "dir";
    private static final String TITLE = "title"; 
    private static final String SIZE = "size";
    private static final String FACE = "face";
    /**
     * Names a file whose whole content getBanner copies above the title of the main and login
     * pages.
     */
    private static final String HEAD= "header";
    private static final String DHTML = "dhtml";
    /**
     * Name of the servlet init parameter that gives the config file path.
     */
    private static final String CONFIG = "config";
    private static final String TIMEOUT= "timeout"; 
    private static final String TIMEOUT1= "timeout1"; 
    private static final String INACTIVITY="inactivity"; 
    private static final String ENCODING = "encoding";
    /**
     * Serves twice: as a config key naming a custom login page file, and as the actn value that
     * asks for the login page.
     */
    private static final String LOGIN = "login";
    private static final String FORMAT="format";
    /**
     * The key strings below are read straight from cfgs in the page writers, so renaming one
     * changes which config line it reads.
     */
    private static final String INPUT="input";  
    private static final String SHAREFILES="sharefiles";
    private static final String SHARESITES="sharesites";
    private static final String WINDOW="window";
    /**
     * Admin password key; adminPage compares the posted value with it.
     */
    private static final String PASSWORD="password";
    private static final String ANNOUNCE_SITE="announce1";
    private static final String ANNOUNCE_DOCUMENT="announce2";
    
    //keys
    private static final String ERROR = "error";
    private static final String USERNAME="user";
    /**
     * As a request parameter it carries the message text; as a session key it holds the index of
     * the last entry delivered to that session.
     */
    private static final String MSG = "msg";
    private static final String ID="id";
    /**
     * Name of a dummy parameter; the WML pages give it a fresh getId value so every generated link
     * differs.
     */
    private static final String FICT="fct";
    private static final String ACTION="actn";
    
    //action keys
    private static final String NEWMSG="nmsg";
    /**
     * Also used as a session key holding the sequence number of the last entry delivered, which
     * lets downPage find where to resume.
     */
    private static final String LAST="lst";
    private static final String SEARCH="srch";
    private static final String SITE="st";
    private static final String NEWSITE="nst";
    private static final String DOCUMENT="dcmnt";
    private static final String NEWDOCUMENT="ndcmnt";
    /**
     * Action that streams an uploaded document; the document's key travels in the dcmnt parameter.
     */
    private static final String SHOWDOC="shdc";
    
    //action values
    private static final String UP="upfr";
    /**
     * These values are at once actn values and frame names: joinTo names the frames with them, and
     * the generated scripts address parent.mnfr and parent.upfr.
     */
    private static final String MAIN="mnfr";
    private static final String DOWN="dwnfr";
    
    //cfgs hashtable - place for config key
    private static Hashtable cfgs;
    
    //rooms hashtable - place for every room name
    private static Hashtable rooms;
    
    //document hashtable
    //key=unique file name
    //value=document name
    private static Hashtable documents;
    
    //global counter
    private static int globalCounter;
    
    /**
     * Replaced in init by the platform line separator; uploadFile uses its length when trimming
     * the last line of an upload.
     */
    private static String NEWLINE = "\n";
    /**
     * Replaced in init by the platform file separator and appended to the upload directory
     * wherever a full path is built.
     */
    private static String separator =  "/";
    
    //implementation of init        
    @Override
    public void init (ServletConfig servletConfig) throws ServletException
    {
  	
        //invoke parent method
        super.init(servletConfig);
        // Stored before the config is read because lookupFile needs it to resolve a relative
        // config path.
        context = servletConfig.getServletContext();
        
        //read the line separator char
        NEWLINE = System.getProperty ("line.separator");
        
        //read the system separator char
        separator =  System.getProperty ("file.separator");
        
        // Sequence numbers restart at 1 on each init, and the tables are rebuilt empty, so no chat
        // history survives a reload.
        globalCounter = 0;
        
        //initialize cfgs
        cfgs = new Hashtable ();
        rooms = new Hashtable ();
        
        //initialize documents
        documents = new Hashtable ();
        
        //read  config file
        //get an initial parameter
        String str= getInitParameter (CONFIG);
        
        // Without the config init parameter an error is recorded and every request later shows it.
        if (str == null) 
        {
            //error
            //put this error to cfgs
            cfgs.put (ERROR, "Could not get an initial parameter config");
        }
        else 
        {
            
            //read this configuration file
            if (!readConfig(str, cfgs)) return;
            
            //clearing the documents base directory
            
            String dir = (String) cfgs.get (BASE);
            
            // A null dir here means the config file had no dir line; when the directory check in
            // readConfig fails, readConfig returns false and init has already returned. A null
            // list from an unreadable directory throws inside the try and is ignored.
            if (dir != null)
            {
                
                //trying to clear this directory
                try 
                {
                    
                    //get all files of this directory
                    String[] files = (new File (dir)).list ();
                    
                    //delete each file. we don't have to ask is it direcory or not, because
                    //the directory must sontains only files
                    for (int i=0; i<files.length; i++) (new File (dir, files[i])).delete ();
                    
                }
                catch (Exception e) 
                {
                    //do nothing, important only to be able to write in directory
                }
                
            }
            else cfgs.put (ERROR, "Could not get work directory");
            
        }
        
    }
      
        
    //implementation of doPost
    public void doPost (HttpServletRequest httpReq, HttpServletResponse httpRes) 
        	throws ServletException, IOException 
    {
        //do the same by doGet
        doGet(httpReq, httpRes);
    }


    //implementation of doGet
    public void doGet (HttpServletRequest httpReq, HttpServletResponse httpRes) 
        	throws ServletException, IOException 
    {
        
        
        //ID
        String id = "";        
        
        //Style
        String style = null;
        // Set to 1 when an existing session belonged to a different room, so this request is
        // treated like a first visit unless it asks for the login page.
        int sessionReset = 0;
        
        //get a url of current page;
        String url =  HttpUtils.getRequestURL(httpReq).toString ();
        // Drops anything from the first question mark onward so url can serve as the base of every
        // generated link.
        int j = -1;
        if ((j = url.indexOf("?")) > 0) url = url.substring(0, j);
        
        //get parameters
        String par = httpReq.getQueryString ();
        
        //getting session
        HttpSession session =   httpReq.getSession (false);
        
        //if there is not any parameters (empty url)
        //then it's a mistake by user
        if (par == null) par = "";
        
        //get an id
        id = getFromQuery (par, ID + "=");
        // With no id= key the whole query string becomes the room id, so a link like url?lobby
        // selects room "lobby"; infoPage builds its room links this way.
        if (id.length() == 0) id = par;
        
        //get an action
        String action = getFromQuery (par, ACTION + "=");
        
        //look for error
        if (cfgs.get (ERROR) != null)
        {
            // Configuration errors are checked on every request, after parsing, and stop all
            // further handling.
            errorMessage ((String) cfgs.get (ERROR), httpReq, httpRes);
            return;
        }
        
        // No room selected: WAP clients get an error card, everyone else gets the admin pages.
        if (id.length() == 0)
        {
            
            //not selected community
            //accept header
            String headers = httpReq.getHeader("Accept");
            // WAP clients are recognised by "wap.wml" anywhere in the Accept header; the same test
            // appears in newMsg and errorMessage.
            if (headers != null && headers.indexOf ("wap.wml") >= 0)
            {
                //error because not selected community
                errorMessage ("Please, set Community's Id", httpReq, httpRes);
            }
            else
                //admin page
                adminPage (url, httpReq, httpRes);
            return;
            
        }
        else
        {
            
            //community is selected
            //check is there session
            if (session != null)
            {
		
                //the selected community's id is changed ?
                if (!id.equals(session.getAttribute (ID))) 
                {
                    //remove this parameters from the session
                    session.removeAttribute (ID);
                    // Clearing these makes the session look new for the newly chosen room, so
                    // downPage and the routing below no longer use the old room's state.
                    session.removeAttribute (USERNAME);
                    session.removeAttribute (MSG);
                    session.removeAttribute (LAST);
                    sessionReset = 1;
                }
                
            }
            
        }
        
        //getting Accept header
        String headers = httpReq.getHeader("Accept");
        // Same Accept test as above; WAP requests are routed only by wmlCommunity from here on.
        if (headers != null && headers.indexOf ("wap.wml") >= 0)
        {
            
            //Wap client
            wmlCommunity (url, id, action, session, httpReq, httpRes);
            return;
            
            
        }
        else
        {
            
            //browser client
            //username
            String username = null;
            
            //get a parameter 
            if ((username = httpReq.getParameter (USERNAME)) != null)
            {
                
		//look for username. if we got from the client an empty user
		//(user have left the text box empty) then show he initial page
		//else we take a username
		username = username.trim ();
                
		// A posted user field, even one made only of spaces, takes priority over any action; an
		// empty name sends the user back to the login form.
		if (username.length() == 0)
		{
		    
                    //empty query
                    //show exit page
		    loginPage (url, id, httpRes);
                    
                    //exit
		    return;
                    
		}
		else
		{
                    
                    //join to this chat room
		    joinTo (url, id, username, httpReq, httpRes);
		}
                
            }
            else
            {
                
                // Actions run only for a session already bound to this room, or for the login
                // action, which needs no session; everything else falls back to startPage, which
                // redirects to the login action.
                if ((session != null && sessionReset == 0) || action.equals (LOGIN))
		{
                    
                    //ok, user has came earlier (has got session) and asked for some action
                    
                    if (action.equals (MAIN))
                    {
                        
                        //asked mnfr frame
                        mainPage (httpRes);
                    }
                    else if (action.equals (UP))
                    {
                        //asked for upframe
                        upPage (url, id, httpRes);
                        
                    }
                    else if (action.equals (DOWN))
                    {
                        
                        //Asked for downframe
                        downPage (url, id, session, httpReq, httpRes);
                        
                    }
                    else if (action.equals (NEWMSG))
                    {
                        
                        //sending new message
                        newMsg (url, id, session, httpReq, httpRes);
                    }
                    else if (action.equals (LOGIN)) 
                    {
                        
                        //asked for exit new frame
                        loginPage (url, id, httpRes);
                        
                    }
                    else if (action.equals (NEWSITE)) 
                    {
                        
                        //new site was suggested
                        newSitePage (url, id, session, httpReq, httpRes);
                        
                    }
                    else if (action.equals (NEWDOCUMENT)) 
                    {
                        
                        //new document was suggested
                        newDocumentPage (url, id, session, httpReq, httpRes);
                        
                    }
                    else if (action.equals (SHOWDOC)) 
                    {
                        
                        //view the document
                        String doc = getFromQuery (par, DOCUMENT + "=");
                        // The value of dcmnt is URL-decoded by getFromQuery and must be a key
                        // registered by newDocumentPage.
                        showDocument (doc, httpRes);
                    }
                    else startPage (url, id, httpRes);
                    
                }
                else
                {
            
                    //first time
                    //show startPage
                    startPage (url, id, httpRes);
                    
                }	
            }
            
        }
        
    }



    //Function wmlCommunity
    private void wmlCommunity (String url, String id, String action, HttpSession session, 
        			HttpServletRequest httpReq, HttpServletResponse httpRes) 
        			throws IOException 
    {
        
        //get a parameter 
        String username = null;
         
        // A posted user field means the WAP login card was submitted.
        if ((username = httpReq.getParameter (USERNAME)) != null)
        {
            
	    // Spaces are trimmed before the empty check, so an all-space name counts as empty.
	    username = username.trim ();
	    if (username.length() == 0)
	    {
	        //empty query
		//show exit page
		loginWmlPage (url, id, httpRes);
		return;
	    }
	    else
	    {
		//show main chat page
		//write user to session
		//check for session 
		joinToWml (url, id, username, httpReq, httpRes);
	     }
         
        }
	else
	{
	    
	    //decide what to do
	    if (session == null)
	    {
		
		//show login page
		loginWmlPage (url, id, httpRes);
		// Without a session there is no user name or delivery state, so only the login card can be
		// shown.
		return;
	    }
	    else
	    {
	        
	        //send or down
	        if (action.equals (DOWN)) 
		{
		    //we have session
		    //download messages
		    mainWml (url, id, session, httpRes);
		    // DOWN on WAP returns the message card, which reloads itself through its timer.
		    return;
		}
		else if (action.equals (UP)) 
		{
		    //send message
		    sendWmlPage (url, id, httpRes);
		    // UP shows the card for typing a message.
		    return;
		    
		}
		else if (action.equals (NEWMSG)) 
		{
		    //letting user to send a new messages
		    
		    newMsg (url, id, session, httpReq, httpRes);
		    // newMsg itself sees the WAP Accept header and answers with the message card.
		    return;
		}
		else
		{
		    //unknow or smth else
		    //show login page
		    loginWmlPage (url, id, httpRes);
		    // Unknown actions restart from the login card.
		    return;
		}
	    }
	}
    }   

    
    //Function sendWmlPage
    private void sendWmlPage (String url, String id, HttpServletResponse httpRes) throws IOException
    {

        //set header application/vnd.wap.wml
	httpRes.setContentType("text/vnd.wap.wml");
    	// The card posts the typed text as the msg field: $(sMsg) is replaced by the phone with
    	// the value of the sMsg input, and ampersands in the link are written as &amp; because WML
    	// is XML.
    	PrintWriter pw = httpRes.getWriter (); 


        //write message
	pw.println( "<?xml version=\"1.0\"?>");

        //write doctype
        pw.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
    		   "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
	
    	pw.println ("<wml>");
	pw.println ("<card id=\"nmessages\" title=\"Send message\">");
	pw.println ("<do type=\"accept\" label=\"Send\">");
	//Write url
    	pw.println ("<go href=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&amp;" + ACTION + "=" + NEWMSG + "\" method=\"post\">");
    	pw.println ("<postfield name=\"" + MSG + "\" value=\"$(sMsg)\"/>");
    	pw.println ("</go>");
    	pw.println ("</do>");
        // emptyok="false" asks the phone not to accept an empty message.
        pw.println("<p>Msg: <input name=\"sMsg\" emptyok=\"false\" /></p>");
        pw.println ("</card>");
        pw.println ("</wml>");
        pw.flush ();
        pw.close ();
        
    }


    //Function adminPage
    private void adminPage (String url, HttpServletRequest httpReq, 
        			HttpServletResponse httpRes) throws IOException 
    {

	//get session
	HttpSession session = httpReq.getSession(true);
	// The admin state is only a "password" attribute in this session; once set, later requests
	// skip the password step.
	String search =  httpReq.getParameter (SEARCH);
	
	String password =  httpReq.getParameter ("password");

	// Not logged in: no password shows the password form, a matching one marks the session and
	// shows the search form at once, and a wrong one shows the password form again.
	if (session.getAttribute ("password") == null) 
	{

	    if (password == null) adminInit (url, httpReq, httpRes);
	    else if (password.equals (cfgs.get (PASSWORD)))
	    {

		// Any non-null value marks the session as logged in; only its presence is tested.
		session.setAttribute ("password", new Integer (1));
		searchInit (url, httpReq, httpRes);

	    }
	    else adminInit (url, httpReq, httpRes);

            //kill page
	    return;
	}

	//we are logged 
	//tread the parameters

	//keyword
	if (search == null) searchInit (url, httpReq, httpRes);
	else infoPage (url, search, httpReq, httpRes);
    }
 

    //Function newDocumentPage
    private void newDocumentPage (String url, String id, HttpSession session, HttpServletRequest httpReq,
                                HttpServletResponse httpRes) throws IOException
    {

        //get a form from the request
        String[] filenames = uploadFile (httpReq);

        // uploadFile returns the client's file name and the local path; getFileName strips
        // directories from both, so filename is the generated name on disk and documentName the
        // client's base name.
        String filename = getFileName (filenames[1]);
        String documentName = getFileName (filenames[0]);

        // Registers the upload so showDocument can serve it; the generated name is the key and the
        // client's name is kept for the content type and the download header.
        documents.put (filename, documentName);

        // The announcement carries a script that opens the document link in a new window; the main
        // frame's ff function or document.writeln runs it when the message is delivered.
        String message = cfgs.get (ANNOUNCE_DOCUMENT) + " <script>" +
            "window.open('" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + SHOWDOC + "&" + DOCUMENT + "=" +
            filename + "','','" + cfgs.get (WINDOW) + "');</script>";

        String username = (String) session.getAttribute (USERNAME);

        //show mainframe
        addMessage (id, username,  message);
        // The reply goes to the bottom frame, which also delivers the announcement just added.
        downPage (url, id, session, httpReq, httpRes);

    }    


    //Function newSitePage
    private void newSitePage (String url, String id, HttpSession session, HttpServletRequest httpReq,
                                HttpServletResponse httpRes) throws IOException
    {

        //get the parameter
        String site = httpReq.getParameter (SITE);

        // Missing, empty or non-web values are ignored, but the bottom frame is still refreshed.
        if (site != null)
        {

            site = site.trim ();
            // isWebAddress accepts scheme-less text and only the http and https schemes.
            if (site.length() > 0 && isWebAddress (site))
            {

                // Percent-encoding leaves no quote characters, so the address cannot end the
                // JavaScript string literal it is placed in.
                site = encodeSiteUrl (site);

                String message = cfgs.get (ANNOUNCE_SITE) + " <script>" +
                    "window.open('" + site + "','','" + cfgs.get (WINDOW) + "');</script>";

                String username = (String) session.getAttribute (USERNAME);

                //announce message
                addMessage (id, username,  message);

             }

       }
        //show mainframe
        downPage (url, id, session, httpReq, httpRes);
    }

	
    //Function isWebAddress
    private boolean isWebAddress (String site)
    {

        // No colon means no scheme, so the text is taken as a relative or host-only address.
        int colon = site.indexOf (':');
        if (colon < 0) return true;

        // A colon that comes after a slash, question mark or hash is not a scheme separator; for
        // example "a/b:c" is accepted here.
        for (int i=0; i<colon; i++)
        {
            char c = site.charAt (i);
            if (c == '/' || c == '?' || c == '#') return true;
        }

        String scheme = site.substring (0, colon).toLowerCase ();
        return scheme.equals ("http") || scheme.equals ("https");
    }


    //Function encodeSiteUrl
    private String encodeSiteUrl (String site) throws IOException
    {

        // Builds a percent-encoded copy of the address, leaving ASCII letters, digits and URL
        // reserved or unreserved characters as they are.
        StringBuffer sb = new StringBuffer ("");
        // Quotes, apostrophes, spaces, angle brackets and backslashes are not in this list, so
        // they are always encoded.
        String allowed = "-._~:/?#[]@!$&()*+,;=%";
        int i = 0;
        while (i < site.length ())
        {
            // Walking by code point keeps a surrogate pair together, so a character outside the
            // Basic Multilingual Plane is encoded as its four UTF-8 bytes.
            int cp = site.codePointAt (i);
            i += Character.charCount (cp);
            if ((cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') ||
                (cp >= '0' && cp <= '9') || (cp < 128 && allowed.indexOf (cp) >= 0))
            {
                sb.append ((char) cp);
            }
            else
            {
                // Each other character becomes its UTF-8 bytes, each written as %XX; for example
                // "é" gives bytes C3 A9 and so "%C3%A9".
                byte[] b = new String (Character.toChars (cp)).getBytes ("UTF-8");
                for (int k=0; k<b.length; k++)
                {
                    sb.append ('%');
                    // OR-ing 0x100 gives three hex digits so dropping the first leaves two with a
                    // leading zero: byte 0x0A gives "10a", then "0a", then "0A".
                    sb.append (Integer.toHexString ((b[k] & 0xFF) | 0x100).substring (1).toUpperCase ());
                }
            }
        }

        return sb.toString ();
    }


    //Function startPage
    private void startPage (String url, String id, HttpServletResponse httpRes) throws IOException
    {


	//show join
	httpRes.setContentType("text/html");
	// Sends only a redirect script, pointing to the login action, so a reload inside the frameset
	// replaces the whole frameset instead of nesting a login page in one frame.
	PrintWriter pw = httpRes.getWriter (); 

        //write html
        pw.println ("<html>");

	//Have to write a simple script that will point us to
	//login action

	pw.println ("<script language=\"JavaScript\">");

	// If this page loaded inside a frame, the parent window is redirected; otherwise the current
	// window is.
	pw.println ("if (parent.frames[0])");
	pw.println ("parent.window.location.href='" + url + "?" + ID + "=" + 
	URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + LOGIN +"';");

	// Either branch lands on the login action, which doGet serves with loginPage.
	pw.println ("else");
	pw.println ("window.location.href='" + url + "?" + ID + "=" + 
	URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + LOGIN + "';");

	pw.println( "</script>");

	//close pw
	pw.println ("</html>");
	pw.flush ();
	pw.close ();
    }

    //Function newMsg
    private void newMsg (String url, String id, HttpSession session, HttpServletRequest httpReq,
    HttpServletResponse httpRes) throws IOException
    {

        //we have a got a session (user is in chat)
        //so we can get aa new message

	String msg = httpReq.getParameter (MSG);

        //decode msg
        msg = decodeString (msg, httpReq.getCharacterEncoding(),   
        	(String) cfgs.get (ENCODING));

        //add a message to the chat
        msg = prepareMsg (msg);
        // The text is trimmed and HTML-escaped by prepareMsg; nothing is stored if that leaves it
        // empty, but the client is still refreshed.
        if (msg.length () > 0)
        {
            // The stored name was escaped when the user joined, so it can be inserted into the
            // message markup as it is.
            String username = (String) session.getAttribute (USERNAME);
            //add a message to the chat
            addMessage (id, username, msg);
        }

        //wap client, do refresh ?
	String headers = httpReq.getHeader("Accept");
	// The reply format follows the client: a WAP message card or the bottom polling frame.
	if (headers != null && headers.indexOf ("wap.wml") >= 0)
        {
	    //wap
	    mainWml (url, id, session, httpRes);
	}
	else
	    //send a new DOWN
	    downPage (url, id, session, httpReq, httpRes);

    }


    //Function addMessage
    private void addMessage (String id, String username, String msg)
    {

        //get a vector 
        Vector v = getVector (id);
 
        // One Date supplies both the stored millisecond time, used by getVector's idle check and
        // infoPage, and the displayed HH:MM.
        Date nowDate = new Date ();

        //get an message format
        String mformat = (String) cfgs.get (FORMAT);

        //build a last element
        String[] message = new String[] 
        {
	    username, nowDate.getTime() + "", getUniqueNumber () + "", msg
        };

        // Formats 1 to 3 wrap the text with a bold prefix; with any other value message[3] keeps
        // the bare text given in the array initializer.
        if (mformat.equals ("1"))
        {
	    //Time, username
	    message[3] = "<b>" + formatTime (nowDate) + "&nbsp;" + username + ":</b>&nbsp;" + msg;
        }
	else if (mformat.equals ("2"))
        {
	    //time only
	    message[3] = "<b>" + formatTime (nowDate) + ":</b>&nbsp;" + msg;
        }
	else if (mformat.equals ("3"))
        {
	    //username only
	    message[3] = "<b>" + username + ":</b>&nbsp;" + msg;
        }

        //add element to the vector
        synchronized (v)
        {

            // Keeps each room at no more than MAX_MESSAGES entries by dropping the oldest before
            // adding; downPage's backward search copes with the shifted indexes.
            if (v.size() >= MAX_MESSAGES) v.removeElementAt(0);
            v.addElement (message);
         
            // When the size after adding is a multiple of 7, a fixed notice entry with its own
            // sequence number follows; for example size 7 becomes 8.
            if (v.size() % 7 == 0)
            {
            
                Date nowDate1 = new Date ();
            
                //add a logo
                //Build message. First message
                String[] message1 = new String[]
                {
                    "Brightleaf", nowDate1.getTime() + "", getUniqueNumber () + "",
                            "Trial version of Community servlet. &nbsp;&copy;&nbsp;" +
                            "<a href=mailto:info@brightleaf.example>Brightleaf Labs</a>&nbsp;" +
                            VERSION
                };
            
                // The same cap applies to the notice entry.
                if (v.size() >= MAX_MESSAGES) v.removeElementAt(0);
                v.addElement (message1);
                
            }
            
        }
    }


    //Function getVector
    private synchronized Vector getVector (String key)
    {

        //geta vector 
        Vector v = (Vector) rooms.get (key);

        // A room is created on its first lookup, so any id that reaches a page writer leaves an
        // entry in rooms.
        if (v == null) 
        {
	    v = new Vector ();
	    rooms.put (key, v);
        }
        else
        {

            //now we have to test  last message time
    	    synchronized (v)
            {

		//get a last message time
		if (v.size() > 0)
                {
	
                    // The last entry is the newest because entries are only ever appended.
                    String[]   m = (String[]) v.elementAt(v.size() - 1);
                    long   ll = Long.parseLong(m[1]);
            
                    //get now time
                    long now = System.currentTimeMillis();
            
                    // TIMEOUT1 is a positive integer string after readConfig, so parseLong
                    // succeeds.
                    long timeout1 = Long.parseLong ((String) cfgs.get (TIMEOUT1));
       
                    // If the room has been silent longer than TIMEOUT1 seconds (1800 means 30
                    // minutes) its history is replaced by a new empty Vector; sessions keep their
                    // old index and sequence number, which downPage and mainWml handle.
                    if ((now - ll) > (timeout1 * 1000))
                    {
                        //do create new vector
                        v = new Vector ();
                        rooms.put (key, v);
                    }
		}
            }
        }
        // Callers lock the returned Vector themselves before reading or changing it.
        return v;

    }	

		
    //Function mainPage
    private void mainPage (HttpServletResponse httpRes) throws IOException
    {

        //show main page
        //Always html
        httpRes.setContentType("text/html");
        // The main frame is an empty paragraph plus the ff function that the bottom frame calls
        // for each new message.
        PrintWriter pw = httpRes.getWriter ();

        pw.println( "<html>");

        //Write the most important JavaScript function to this page
        pw.println("<head>");
        pw.println( "<script language=\"JavaScript\">");
        // ff appends s after a line break to the paragraph with id mnfr, then runs the text
        // between the first opening and closing script tags in s; i+8 skips the 8 characters of
        // the opening tag. It relies on document.all, which is why downPage uses it only for
        // Internet Explorer.
        pw.println( "function ff(s)");
        pw.println( "{ s0=document.all.tags(\"p\").item(\"" + MAIN + "\").innerHTML;");
        pw.println( "  document.all.tags(\"p\").item(\"" + MAIN + "\").innerHTML=s0+\"<br>\"+s;");
        // The tags are built from two pieces so the literal text does not end or open a script
        // block in this page.
        pw.println( "i=s.indexOf(" + "'<'+'script>'); " + "j=s.indexOf(" + "'<'+'/script>');");
        pw.println( "if (i>=0 && j>i) {");
        pw.println( " s1=s.substring(i+8,j); eval(s1);");
        pw.println( "} }");
        pw.println( "</script>");
        pw.println ("</head>");

        String str = null;
        // The page body's colour and font come from the first colour pair; the input frame uses
        // the second.
        pw.println( "<body bgcolor=\"" + cfgs.get (BGCOLOR1) + "\">");

        //write font
        String font = getFont (cfgs, 1);

        pw.println (font);

        //do we have a HEAD file?
        if ((str = (String) cfgs.get (HEAD)) != null)
        {
            // The header file is read again on every request, so changes to it show without a
            // restart.
            pw.println (getBanner (str)+ "<br>");
        }

        //write title
        pw.println( "<center><h1>" + cfgs.get (TITLE) + "</h1></center>");

        //here will be outputted a messages from server
        pw.println( "<p id=\"" + MAIN + "\">");
        // New messages are added inside this empty paragraph by ff.
        pw.println( "</p>");

        pw.println( "</font></body>");

        pw.println( "</html>");

        pw.flush ();
        pw.close ();


    }	


    //Function upPage	
    private void upPage (String url, String id, HttpServletResponse  httpRes) throws IOException
    {

        httpRes.setContentType("text/html");
        // All three forms target the bottom frame, so their replies are served by downPage there
        // and this frame keeps its typed state.
        PrintWriter pw = httpRes.getWriter ();
        pw.println( "<html>");

        //write body
        pw.println( "<body bgcolor=\"" + cfgs.get (BGCOLOR2) + "\">");

        //write font
        String font = getFont (cfgs, 2);

        //write font
        pw.println (font);

        //write table
        pw.println( "<table border=0>");

        //write url
        pw.println( "<form method=\"post\" action=\"" + 
     		    httpRes.encodeURL (url + "?" +	
                    ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + NEWMSG)  +
                    "\" target=\"" + DOWN + "\">");


        // The message form posts msg to the nmsg action.
        pw.print( "<tr>");
        pw.print( "<td nowrap align=right>" + font + "Msg:</font></td>");
        pw.print( "<td nowrap>" + font + "<input type=\"text\" size=\"" +  
                    cfgs.get(INPUT) + "\" name=\"" + MSG +
                    "\"></font></td>");

        pw.print( "<td nowrap>" + font + "<input type=\"Submit\" value=\"Send\">" + 
                    "</font></td>");
        pw.println( "</tr>");
        pw.println( "</form>");

        // The site form appears only when sharesites is exactly "1".
        if (((String) cfgs.get (SHARESITES)).equals ("1"))
        {
            //add a url input space
            pw.println( "<form method=\"post\" name=\"" + SHARESITES + "\" action=\"" + 
                httpRes.encodeURL (url + "?" +
                ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + NEWSITE)  +
                "\" target=\"" + DOWN + "\">");

            pw.print( "<tr>");
            pw.print( "<td nowrap align=right>" + font + "Url:</font></td>");
            pw.print( "<td nowrap>" + font + "<input type=\"text\" size=\"" +
                    cfgs.get(INPUT) + "\" name=\"" + SITE +
                    "\"></font></td>");

            pw.print( "<td nowrap>" + font + "<input type=\"Submit\" value=\"Show\">" + 
                    "</font></td>");
            pw.println( "</tr>");
            pw.println( "</form>");

        }

        // The file form appears only when sharefiles is exactly "1"; it posts multipart data that
        // uploadFile parses by hand.
        if (((String) cfgs.get (SHAREFILES)).equals ("1"))
        {
            //add a file input space
            pw.println( "<form method=\"post\" name=\"" + SHAREFILES + "\" enctype=\"multipart/form-data\" " +
                    "action=\"" + httpRes.encodeURL (url + "?" +
                    ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + NEWDOCUMENT)  +
                    "\" target=\"" + DOWN + "\">");



            pw.print( "<tr>");
                pw.print( "<td nowrap align=right>" + font + "File:</font></td>");
                pw.print( "<td nowrap>" + font + "<input type=\"file\" name=\"fname\" size=\"" +
                    cfgs.get(INPUT) + "\"></font></td>");
                pw.print( "<td nowrap>" + font + "<input type=\"Submit\" value=\"Open\">" +
                    "</font></td>");
            pw.println( "</tr>");
            pw.println( "</form>");

        }


        //close down table
        pw.println( "</table>");
        // CPR and VERSION end the form area; no closing tags follow the table apart from these.
        pw.println( "<br>" + CPR + VERSION);


        pw.println( "</font></body>");

        pw.println( "</html>");

    }	


    //Function downPage
    private void downPage (String url, String id, HttpSession session, HttpServletRequest httpReq,
                            HttpServletResponse httpRes) throws IOException
    {


	// Collects one JavaScript call per message to send in a single script block.
	StringBuffer sb = new StringBuffer ("");

	//check where from we have came
	//javascript or wap

	int msg = ((Integer) session.getAttribute (MSG)).intValue ();
	// Casting MSG assumes the session went through joinTo or joinToWml, which set it to -1.
	boolean javascript = ((String) cfgs.get (DHTML)).equals ("1");

	//get user agent from headers
	boolean ie = getIE (httpReq);

	// no_ok ends up true when DHTML is off or the browser is not Internet Explorer; then messages
	// are written with document.writeln instead of ff.
	boolean no_ok=false;
	//last msg;
	int lts = 0;

	// LAST is unset until the first delivery; 0 then means every entry is newer than what was
	// seen, since sequence numbers start at 1.
	Integer integer = (Integer) session.getAttribute (LAST);
	if (integer != null) lts = integer.intValue ();

	//write http response
	httpRes.setContentType("text/html");
	PrintWriter pw = httpRes.getWriter ();
	pw.println( "<html>");

	//Write url
	pw.println( "<form method=\"post\" action=\"" + httpRes.encodeURL (url + "?" +	
	ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + DOWN) + 
	"\">");
	// A hidden field makes this a real form post; f1 submits it back to the DOWN action, which is
	// how the bottom frame polls.
	pw.println( "<input type=\"hidden\" name=\"" + FICT + "\">");
	pw.println( "</form>");

	//write reload function
	pw.println( "<script language=\"JavaScript\">");
	pw.println( "function f1()");
	pw.println( "{");
	pw.println( "document.forms[0].submit();");
	pw.println( "}");

	// pp is the first frame of the parent, which is the main frame because joinTo lists it first.
	pw.println( "var pp=parent.frames[0].window;");

        // Both settings are checked because ff only works when DHTML is on and the browser is
        // Internet Explorer.
        if (!javascript) no_ok = true;
	else
	{

	//we arew here, so javascript is enabled
	//Look for ie version
	if (!ie) no_ok = true;

	}

	//Get a vector for current community
	//(key passed as a parameter) from cfgs
        Vector v = getVector (id);

	//append all message to this servlet again with refresh
	//1st step- checking is we have any messages
	synchronized (v)
        {

            // The stored index can be stale after the cap removes old entries or after a room is
            // replaced, so it is clamped and then the search walks back to the newest entry whose
            // sequence number is at most LAST.
            if (v.size() > 0)
            {
                //ok
                //have some messages from start 
                //looking for the "start" messages 
                if (msg >= v.size ()) msg = v.size () - 1;
                // A session that has received nothing has index -1, so the search is skipped and
                // msg becomes 0 below, delivering all history.
                if (msg >= 0)
                {

                    //looking for first start
                    for (int i=msg; i>= 0; i--)
                    {

                        //get a current message
                        String[] temp_s = (String[]) v.elementAt (i);
                        // Example: sequence numbers [5,6,7,9], LAST 7, index 3: entry 3 has 9 so
                        // the walk continues, entry 2 has 7 so delivery starts at index 3 and only
                        // sequence 9 is sent.
                        int msgorder = Integer.parseInt (temp_s[2]);

                        if (msgorder <= lts) 
                        {
                            // The entry just found was already delivered, so delivery starts one
                            // past it.
                            i++;
                            msg = i;

                            break;
                            //we got a first element
                        }
                        else if (i==0) 
                        {
                            // Every entry down to index 0 is newer than LAST, for instance after
                            // the room was replaced, so everything is sent.
                            msg = 0;
                            break;
                        }

                    }
                }

                if (msg < 0) msg = 0;

                // When msg equals the size, nothing new is sent and the session keeps its old
                // index and LAST.
                for (int i=msg; i<v.size(); i++) 
                {

                    //get a message
                    String[] temp_s = (String[]) v.elementAt (i);

                    // A closing script tag inside a message would end this script block, so only
                    // the text before it is emitted and the tag is rebuilt from two string pieces
                    // in JavaScript; any text after it is left out.
                    int jsi = temp_s[3].indexOf ("</script>");

                    // The message text goes into a double-quoted JavaScript string; prepareMsg has
                    // already turned quotes and backslashes in user text into entities.
                    if (javascript && no_ok==false)
                    {
                        //single case for both ie and javascript
                        if (jsi < 0) sb.append ("pp.ff(" + "\"" + temp_s[3] + "\");\n");
                        else sb.append ("pp.ff(" + "\"" + 
                        temp_s[3].substring (0, jsi) + "\"+" + "\"<\"+" + "\"/script>\");");
                    }
                    else
                    {
                        // The fallback writes each message into the main frame's document with
                        // document.writeln, after a line break.
                        if (jsi < 0)  sb.append ("parent.mnfr.document." +
                                    "writeln(\"<br>\"+" + "\"" + 
                                    temp_s[3] +	"\");\n");
                        else sb.append ("parent.mnfr.document." +
                                    "writeln(\"<br>\"+" + "\"" + 
                                    temp_s[3].substring (0, jsi) + "\"+" + "\"<\"+" + "\"/script>\");");
                    }

                    //find the last element
                    if (i == v.size() - 1)
                    {
                        // The index and sequence number of the last entry sent are saved so the
                        // next poll starts after it.
                        session.setAttribute (MSG, new Integer (i));

                        session.setAttribute (LAST, new Integer (temp_s[2]));

                    }
                }
            }
        }

        //send a data from stringbuffer
        pw.println (sb.toString());
 

	// Only when something was sent does the script clear and refocus the message field in the
	// input frame and scroll the main frame to its end.
	if (sb.length () > 0)
	{
	    //clear the input menu
	    pw.println( "if (parent.upfr.document.forms[0]) {");
	    pw.println( "parent.upfr.document.forms[0]." + MSG + ".value='';");
	    pw.println( "parent.upfr.document.forms[0]." + MSG + ".focus();}");
	    //scroll down to bottom
	    pw.println( "parent.mnfr.window.scroll(0,999999);");
	}

	// TIMEOUT is a positive integer string, so appending "000" turns seconds into milliseconds:
	// "10" gives 10000.
	pw.println( "setTimeout(\"f1()\"," + cfgs.get (TIMEOUT) + "000);");
	pw.println( "</script>");
	pw.println( "</html>");

	pw.flush ();
	pw.close ();


    }


    //Function joinToWml
    private void joinToWml (String url, String id, String username, HttpServletRequest httpReq, 
			 HttpServletResponse httpRes) throws IOException
    {


	// getSession(true) creates the session when there is none; the null test sends the login card
	// if none is returned.
	HttpSession session = null;
	if ((session = httpReq.getSession (true)) == null)
	{
	    
	    //write login page
	    loginWmlPage (url, id, httpRes);
	    return;
	}

	//kill after inactivity
	session.setMaxInactiveInterval (Integer.parseInt ((String) cfgs.get (INACTIVITY)));

	//write username, escaped for the markup it is shown in
	session.setAttribute (USERNAME, prepareMsg (username));

        // Index -1 marks a session that has received nothing yet.
        session.setAttribute (MSG, new Integer (-1));
        // Binding the room id lets doGet clear this state when the same session later asks for
        // another room.
        session.setAttribute (ID, id);
   
	// The WAP client gets its first message card in the reply to the login post.
	mainWml (url, id, session, httpRes);
	return;

    }
    


    //Function mainWml
    private void mainWml (String url, String id, HttpSession session, HttpServletResponse httpRes) throws IOException
    {

	//Get a vector of messages specified by key
	//(community name)
	String lastId = null;
        // May replace an idle room, exactly as for browser clients.
        Vector v = getVector (id);

	// Collects the message paragraphs of the card, bounded by MAX_WML characters.
	StringBuffer sb = new StringBuffer ("");

	//synchronize
	synchronized (v)
	{
	    //send all messages from v to wap by <p></p>
	    //message max the std size
	    int size = v.size ();
	    // Unlike downPage, each card shows the newest messages that fit, regardless of what the
	    // session saw before.
	    int j = size - 1;

     	    // Walking from newest to oldest, the card lists the newest message first and stops at
     	    // the first one that would take it to MAX_WML characters or more.
     	    for (int i=j; i >= 0; i--)
            {

	    	//get a temp string
            	String[] s = (String[]) v.elementAt(i);

            	// The newest entry's sequence number is stored as LAST below, even if that entry
            	// is itself left out.
            	if (i==j) lastId = s[2];

            	String mm = s[3];

		    // Text from the opening script tag onward is dropped, so announcements keep only their
		    // leading words; a tag at position 0 leaves the text whole.
		    int q = mm.indexOf ("<script>");
		    if (q > 0) mm = mm.substring (0, q);


		    // Any message containing "<a href=" is left out of the card entirely.
		    if (mm.indexOf ("<a href=") < 0)
		    {

			// The limit counts characters of the text before replaceDollar and without the
			// paragraph tags.
			if (sb.length() + mm.length() >= MAX_WML)
			{
			    break;
			}
			else
			{
			    //replace $ with $$
			    mm = replaceDollar (mm);
			    // WML reads $ as the start of a variable reference, so each $ is doubled to show
			    // it literally.
			    sb.append ("<p>" + mm + "</p>\n");
			}

		    }

		}

		//write the size to session
		session.setAttribute (MSG, new Integer (j));

		//write last id ID
		if (lastId != null) 
		    session.setAttribute (LAST, new Integer (lastId));

	}

	//send all messages
	
	//write http response
	//set header application/vnd.wap.wml
	httpRes.setContentType("text/vnd.wap.wml");
    	// The WML writers all start with the same XML declaration and WML 1.1 doctype.
    	PrintWriter pw = httpRes.getWriter (); 

        //write message
	pw.println( "<?xml version=\"1.0\"?>");

        //write doctype
        pw.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
    		    "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");

	// The card reloads itself through ontimer with the DOWN action; WML timer values count tenths
	// of a second, so 10 times TIMEOUT is TIMEOUT seconds, for example "10" gives 100.
	pw.println ("<wml>");

	//write card
	pw.println ("<card id=\"messages\" title=\"" + cfgs.get (TITLE) + "\" " +
	    	    "ontimer=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&amp;" + ACTION + "=" + DOWN + "&amp;" + 
		    FICT + "=" + getId() + "\">");

	//(correct) timeout * 10
	pw.println ("<timer value=\"" + 10*Integer.parseInt ((String) cfgs.get (TIMEOUT)) + "\"/>");
	
	//refresh by accept
	pw.println ("<do type=\"accept\" label=\"Refresh\">");

	// Refresh repeats the ontimer request; the fct value makes each link different from the one
	// before.
	pw.println ("<go href=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&amp;" + ACTION + "=" + DOWN + "&amp;" + 
	    FICT + "=" + getId() + "\">");
	pw.println ("</go>");
    	pw.println ("</do>");

	//Write url
	pw.println ("<p><a href=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&amp;" + ACTION + "=" + UP + "\">Send</a></p>");

	// The Send link comes before the messages so it stays at the top of the card.
	if (sb.length() != 0) pw.println (sb.toString());

	pw.println ("</card>");
	pw.println ("</wml>");
	pw.flush ();
	pw.close ();

    }


    //Function joinTo
    private void joinTo (String url, String id, String username, HttpServletRequest httpReq, 
			 HttpServletResponse httpRes) throws IOException
    {

	// Same session creation as joinToWml, but the browser receives the frameset in the reply to
	// the login post.
	HttpSession session = null;
	if ((session = httpReq.getSession (true)) == null)
	{
	    //write login page
	    loginPage (url, id, httpRes);
	    return;
	}

	//write http response
	//Client - browser
	httpRes.setContentType("text/html");
	
	// Session values are written before the frameset is sent because the three frames request
	// pages that read them at once.
	PrintWriter pw = httpRes.getWriter ();

	//kill after inactivity
	session.setMaxInactiveInterval (Integer.parseInt ((String) cfgs.get (INACTIVITY)));

	//write username, escaped for the markup it is shown in
	session.setAttribute (USERNAME, prepareMsg (username));

        // Index -1 makes the first poll from the bottom frame deliver the whole room history.
        session.setAttribute (MSG, new Integer (-1));
        session.setAttribute (ID, id);
   
        pw.println( "<html>");
        pw.println( "<head>");

        pw.println( "<title>" + cfgs.get (TITLE) + "</title>");
        pw.println( "</head>");

        // Three rows: the message frame gets 70%, the input frame 30% and the polling frame
        // whatever is left.
        pw.println( 
        "<frameset rows=\"70%,30%,*\" border=1 frameborder=1 framespacing=0>");

	//upper frame

	//Write 3 frames
	pw.println( "<frame name=\"" + MAIN + "\" src=\"" + 
	  httpRes.encodeURL 		(url + "?" + ID + "=" +  URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + MAIN)
	+	"\">");

	//middle frame
	pw.println( "<frame name=\"" + UP + "\" src=\"" + 
	  httpRes.encodeURL 		(url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + UP)
	+	"\">");

	//down frame
	pw.println( "<frame name=\"" + DOWN + "\" src=\"" + 
	  httpRes.encodeURL 		(url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&" + ACTION + "=" + DOWN)
	+	"\">");

        // Each frame source goes through encodeURL, so the session id is added to the link when
        // the container uses URL rewriting.
        pw.println( "</frameset>");

	pw.flush ();
	pw.close ();

    }
    

    //Function loginPage
    private void loginPage (String url, String id, HttpServletResponse httpRes) throws IOException
    {

	//write http response
	//Client - browser
	httpRes.setContentType("text/html");
	// When a login file is configured, its content replaces the whole built-in login form.
	PrintWriter pw = httpRes.getWriter ();

	String str = null;
	if ((str = (String) cfgs.get (LOGIN)) != null)
        {
        	pw.println (getBanner (str));
	}
	else
	{

	    //write html
	    pw.println( "<html>");
	    pw.println( "<head>");

	    pw.println( "<title>" + cfgs.get (TITLE) + "</title>");
	    pw.println( "</head>");

	    //write body
	    pw.println( "<body bgcolor=\"" + cfgs.get (BGCOLOR1) + "\">");

	    //write font
	    String font = getFont (cfgs, 1);

	    //write font
	    pw.println (font);

	    // The same optional header file as the main page is copied above the title.
	    if ((str = (String) cfgs.get (HEAD)) != null)
	    {
		pw.println (getBanner (str)+ "<br>");
	    }

	    //write title
	    pw.println( "<center><h1>" + cfgs.get (TITLE) + "</h1></center>");

	    //write url
	    pw.println( "<form method=\"post\" action=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "\">");
 
            //table
            pw.println( "<table><tr>");
            // Posting the user field makes doGet call joinTo, because the field is checked before
            // any action.
            pw.println( "<td>" + font + "Username:" + "<input type=\"text\" name=\"" +
                USERNAME + "\">&nbsp;<input type=\"Submit\" value=\"Submit\">" + 
                "</font></td>");
            pw.println( "</tr></table></form>");

	}

	//write CPR
	pw.println( "<br><br>" + CPR + "&nbsp;" + VERSION);

	// These closing tags are written after a custom login file too.
	pw.println( "</font></body>");
	pw.println( "</html>");
	pw.flush ();
	pw.close ();

    }

    //Function loginWmlPage
    private void loginWmlPage (String url, String id, HttpServletResponse httpRes) throws IOException
    {

	//write http response
	//set header application/vnd.wap.wml
	httpRes.setContentType("text/vnd.wap.wml");
    	// Same card layout as sendWmlPage, asking for a user name instead of a message.
    	PrintWriter pw = httpRes.getWriter (); 

        //write message
	pw.println( "<?xml version=\"1.0\"?>");

        //write doctype
        pw.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " +
    		   "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
	
    	pw.println ("<wml>");

	// newcontext="true" clears the phone's WML variables and history when this card is entered.
	pw.println ("<card id=\"logincard\" title=\"Community\" newcontext=\"true\">");

	pw.println ("<do type=\"accept\" label=\"Login\">" + NEWLINE);

	//Write url
    	pw.println ("<go href=\"" + url + "?" + ID + "=" + URLEncoder.encode (id, DEFENCODING) + "&amp;" + FICT + "=" + getId() + "\" method=\"post\">");
    	// The typed name travels as the user field, which wmlCommunity checks first.
    	pw.println ("<postfield name=\"" + USERNAME + "\" value=\"$(sUser)\"/>");

    	pw.println ("</go>");
    	pw.println ("</do>");

	// The configured title is written into the card as it is.
	pw.println( "<p align=\"center\"><b>" + cfgs.get (TITLE) + "</b></p>");

        pw.println("<p>User: <input name=\"sUser\" emptyok=\"false\" /></p>");

        pw.println ("</card>");
        pw.println ("</wml>");
        pw.flush ();
        pw.close ();



    }
	
    
    //Function showDocument
    private void showDocument (String shortFileName, HttpServletResponse httpRes) throws IOException
    {

        // Streams a registered upload from the work directory, or writes a short error page when
        // the key is unknown.
        OutputStream os = null;
        
        String dir = (String) cfgs.get (BASE);

	if (!dir.endsWith (separator)) dir = dir + separator;
        // The path uses the requested key; only keys found in documents below are served.
        String localName = dir + shortFileName;

        //do we got the valid file name exist
        String fullFileName = (String) documents.get (shortFileName);

        // Keys are only ever added by newDocumentPage, so an unknown or made-up name gets the
        // error page.
        if (fullFileName == null)
        {

            //show an error
            //write http response
            //Client - browser
            httpRes.setContentType("text/html");
            PrintWriter pw = httpRes.getWriter ();
        
            pw.println( "<html>");
            pw.println( "<br>Could not show this file");
            pw.println( "</html>");
            pw.flush ();
            pw.close ();

        }
        else
        {

            // The content type comes from the extension of the client's original file name, not
            // the generated local name.
            String contentType = getContentType (fullFileName);
        
            os = httpRes.getOutputStream ();
    
            //Ok, so let's say that everything is fine
            httpRes.setContentType (contentType);

            // Non-text types are marked inline with the client's base name; text, HTML and XML are
            // served with a sandbox Content-Security-Policy header.
            if (!isTextType (contentType)) 
            {
                httpRes.setHeader("Content-disposition", "inline;filename=" + getFileName (fullFileName));
            }
            else httpRes.setHeader ("Content-Security-Policy", "sandbox");
        
            // File bytes are copied straight into the response; the result of dumpFile is not
            // checked.
            dumpFile (localName, os);

            os.flush ();
            os.close ();
        }

    }
            

    //Function isTextType
    private boolean isTextType (String contentType)
    {

        // Exactly three types count as text; all others get the Content-disposition header in
        // showDocument.
        boolean ret = false;

        if (contentType.equals ("text/html")) ret = true;
        else if (contentType.equals ("text/plain")) ret = true;
        else if (contentType.equals ("text/xml")) ret = true;

        return ret;

    }

    //Function getFileName
    private String getFileName (String s)
    {
        
        // Tries a backslash first, for Windows client paths, then a forward slash: "C:\docs\a.txt"
        // gives "a.txt".
        int i = s.lastIndexOf ("\\");
        // A separator that is missing or is the last character does not count; "/tmp/x/" comes
        // back whole because its only usable separator is at the end.
        if (i<0 || i >= s.length()-1) 
        {
            i = s.lastIndexOf ("/");
            if (i<0 || i >= s.length()-1) return s;
        }
        return s.substring(i+1);

    }

    //Function dumpFile
    private boolean dumpFile (String fileName, OutputStream os)
    {
     
        boolean result = true;
        // Copies in 4096-byte chunks until read returns -1.
        byte[] buf = new byte[4096];
        int i = 0;
        FileInputStream fin = null;

	try
        {
	    //open a file and return stream
	    fin = new FileInputStream (fileName);
        
	    //read file
	    while ((i = fin.read (buf)) != -1) 
	    {
		//write first 'i' bytes
		os.write (buf, 0, i);
	    }
            
	    //close a file
	    fin.close ();
	}
	catch (Exception e)
        {
            // Any failure returns false; bytes already written to the output stay there.
            result = false;
            try { if (fin != null) fin.close (); } catch (IOException e1) { }
        }
        
	return result;

    }

    //Function getContentType
    private String getContentType (String fileName)
    {

        int i = -1;
        String ext = "";

        // text/html is the answer when there is no name, no dot, a dot as the first character, or
        // a dot at the end.
        String ret = "text/html";

	if (fileName == null) return ret;

        else if ((i = fileName.lastIndexOf ('.')) <= 0) return ret;
        else if (i == fileName.length() - 1) return ret;

        // Upper-casing makes the match case-insensitive: "Photo.JpG" gives "JPG" and image/jpeg.
        ext = fileName.substring (i+1).toUpperCase();

        // Tests run in order and the prefix tests accept any extension starting with those
        // letters, so "HTML" matches the "HTM" test; anything unmatched becomes
        // application/octet-stream.
        if (ext.equals ("GIF")) return "image/gif";
        else if (ext.equals ("PNG")) return "image/png";
        else if (ext.equals ("JPG") || ext.equals ("JPEG")) 
                                                        return "image/jpeg";
        else if (ext.startsWith ("HTM") || ext.equals ("JSP") || 
        	ext.equals ("SHTML") ||
                ext.equals ("JHTML")) 			return "text/html";
        else if (ext.equals ("TXT") || ext.equals ("JAVA") ||                      
                 ext.equals ("C") || ext.equals ("CPP") || 
                 ext.equals ("PHP")||
                 ext.equals ("PL")) 			return "text/plain";
        else if (ext.equals ("PS")) return "application/postscript";
        else if (ext.equals ("PDF")) 			return "application/pdf";
        else if (ext.equals ("MP3"))			return "audio/mpeg";
        else if (ext.equals ("MPEG") || ext.equals ("MPE") 
           || ext.equals ("MPG") || ext.equals ("MPA")) return "video/mpeg";
        else if (ext.equals ("MID") || ext.equals ("MIDI")) 
                                                        return "audio/mid";
        else if (ext.equals ("AU"))                     return "audio/basic";
        else if (ext.equals ("AVI"))                    return "video/avi";
        else if (ext.equals ("MOV") || ext.equals ("QT")) 
                                                        return "video/quicktime";
        else if (ext.equals ("RPM"))                        
                                                        return "audio/x-pn-realaudio-plugin";
        else if (ext.equals ("RAM") || ext.startsWith ("RA")) 
                                                        return "audio/x-pn-realaudio";
        else if (ext.equals ("WAV")) 			return "audio/wav";
        else if (ext.equals ("DOC") || ext.equals ("RTF") 
            || ext.equals ("DOT"))                      return "application/vnd.ms-" +
								"word";
        else if (ext.equals ("XLS") || ext.equals ("XLM") || 
        	ext.equals ("XLT"))                     return "application/vnd.ms-excel";
        else if (ext.equals ("XML") || ext.equals ("XSL"))     return "text/xml";
	else return "application/octet-stream";

    }

    //Function isFile
    private boolean isFile (String str)
    {
        
        // Tells a local path from a web address: HTTP: gives false; FILE:, a leading file
        // separator, or ':' or '|' as the second character, as in "C:\x" or "C|/x", give true.
        String ss = str.toUpperCase();

        if (ss.startsWith ("HTTP:")) return false;
	else if (ss.startsWith ("FILE:")) return true;
        else if (ss.startsWith (separator)) return true;
        // Reads the second character, so the string needs at least two characters to reach this
        // test.
        char c = ss.charAt (1);
        if (c == ':' || c == '|') return true;
        else return false;

    }

    //Function uploadFile
    private String[] uploadFile (HttpServletRequest httpReq) throws IOException
    {

        // Parses a multipart/form-data body by hand: it finds the file part's file name, skips its
        // headers, copies the body lines into a new file and drops the final line break before the
        // closing boundary.
        ServletInputStream sis = httpReq.getInputStream ();

       	// A null encoding makes readLine use the platform default charset.
       	String encoding = httpReq.getCharacterEncoding ();
	String contentType = httpReq.getContentType();

        String beginBoundary = null;
        // Without a boundary parameter the whole content type serves as the end marker.
        String endBoundary = contentType;
        String line = null;
        String line1 = null;

        byte[] ba = new byte[4096];
        byte[] ba1 = new byte[4096];

        // One-element arrays work as out-parameters: readLine stores the byte count of the line it
        // read there.
        int[] i1 = new int[1];
        int[] i2 = new int[1];
        String uniqueName = "";

        // Holds the client file name and the full local path, in that order.
        String[] result = new String[]{ "", "" };

	int try_i = contentType.indexOf ("boundary=");
        if (try_i != -1)
	{
            // Adding 9 skips "boundary="; for "multipart/form-data; boundary=XYZ" the end marker
            // becomes "--XYZ", which matches both the part delimiter and the closing "--XYZ--".
            beginBoundary = contentType.substring (try_i + 9);
            endBoundary = "--" + beginBoundary;
	}

        //find a filename()
        while ((line = readLine (ba, i1, sis, encoding)) != null)
        {

            //try to find "filename="
            try_i = line.indexOf ("filename=");

            // Lines before the one holding filename= are skipped.
            if (try_i < 0) continue;
                                            
            //Have a some, parse a file name
            //
            line = line.substring (try_i + 10);
            // Adding 10 skips filename= and its opening quote; cutting at the next quote turns
            // filename="C:\a\b.txt" into C:\a\b.txt.
            try_i = line.indexOf ("\"");

            if (try_i > 0) line = line.substring (0, try_i);
                                                             
            break;

        }

        //get a file name
        result[0] = line;

        //generate a file name
        String localDir = (String) cfgs.get (BASE);
        // The file is stored under a generated id, never under the client's name.
        uniqueName = getId ();

        //here, in winapp they place Content-Type which we have to skip
        line =  readLine (ba, i1, sis, encoding);
        // After the Content-Disposition line, a Content-Type line may come before the blank line;
        // reading one or two lines here consumes the part headers.
        if (line.indexOf ("Content-Type") >= 0) 
            line =  readLine (ba, i1, sis, encoding);

        //get a reference to a new page

        File f = new File (localDir, uniqueName);
        // Created in the configured work directory; closed by the finally block even if parsing
        // fails.
        FileOutputStream fos = new FileOutputStream (f);
        try {

        //out till the endBoundary
        while ((line = readLine (ba, i1, sis, encoding)) != null)
        {

            //test the endBoundary
            if (line.indexOf (endBoundary) == 0) if (ba[0] == '-') break;

            // Lines are read into two buffers in turn, so one line is always held back unwritten;
            // when the boundary shows up, the held-back line is the last data line.
            if (line1 != null) 
            {
                //OK, there is some data in buffer
                //Dump, flush
                fos.write (ba1, 0, i2[0]);
                fos.flush ();
            }

            // The next line goes into the second buffer before the first is written, so a boundary
            // in either buffer ends the loop before that line is written.
            line1 = readLine (ba1, i2, sis, encoding);

            //we got already a new line1
            //test if line1 is endBoundary
            if (line1 != null)
            {
               // Reaching the end of the stream also stops the loop, leaving the line in ba for
               // the tail handling below.
               if (line1.indexOf (endBoundary) == 0) if (ba1[0] == '-') break;
            }
            else break;

            // Written with its own line break, since more data follows it.
            fos.write (ba, 0, i1[0]);
            fos.flush ();

        }

        // Works out to two trimmed bytes either way: a one-character separator gives 1 times 2 and
        // a two-character one gives 2 times 1, matching the CRLF that comes before the boundary in
        // multipart data.
        int size = 1;
        if (NEWLINE.length() == 1) size = 2;
        else size = 1;

        // Whichever buffer holds the held-back data line is written without its last two bytes; a
        // line of two bytes or fewer is not written at all.
        if (line1 != null && line1.indexOf (endBoundary) != 0)
            //now we got a line having it's size - NEWLINE.length
	    if (i2[0] > NEWLINE.length() * size) 
                fos.write (ba1, 0, i2[0] - NEWLINE.length() * size);

        if (line != null && line.indexOf (endBoundary) != 0)
            //now we got a line having it's size - NEWLINE.length
	    if (i1[0] > NEWLINE.length() * size)  
                fos.write (ba, 0, i1[0] - NEWLINE.length() * size);

	} finally { fos.close (); }

        //concatenate the local directoy and file name
        if (!localDir.endsWith (separator)) localDir = localDir + separator;
        // Full local path; newDocumentPage reduces it to the generated name again with
        // getFileName.
        result[1] = localDir + uniqueName;

        return result;
    }


    //Function readLine
    private String readLine (byte[] ba, int[] i1, ServletInputStream sis, String encode)
    {

        // Reads one line, or at most ba.length bytes of it, into ba and returns it as a String;
        // the line ending stays in both.
        String result = null;
        
        try { 

            //read a line
            i1[0] = sis.readLine (ba, 0, ba.length); 
            // -1 from ServletInputStream.readLine means end of stream; an IO error or unknown
            // charset also gives null, which ends the caller's loops.
            if (i1[0] == -1) return null;
        }
        catch (IOException e) { return null; }

        try 
        { 
            // A null encoding decodes with the platform default charset.
            if (encode == null)
                result = new String (ba, 0, i1[0]);
            else result = new String (ba, 0, i1[0], encode); 
        } 
        catch (Exception e) 
        { 
            return null; 
        }

        return result;
    }
    
    /**
     * URL-decodes a query value: '+' becomes a space and %XX becomes the character with that byte
     * value, so "a+b%41" gives "a bA". Each byte becomes one char, so UTF-8 sequences such as
     * %C3%A9 come out as two separate chars.
     */
    private String decode (String s)
    {
        
        StringBuffer sb = new StringBuffer (0);
        int i, j;
        char c, c1;
        
        for (i=0; i<s.length(); i++)
        {
            
            c = s.charAt (i);
            
            if (c == '+') sb.append (' ');
            else if (c == '%')
            {
                
                //2 digit hex number
                j = 0;
                // Reads at most two characters after '%' and stops at the end of the string; a
                // lone '%' at the end appends character 0.
                for (int k=0; k<2 && i+1<s.length(); k++)
                {
                    // Shifting before adding builds the value digit by digit: "4" then "1" gives
                    // 4*16+1 = 65.
                    j *= 16;
                    c = s.charAt (++i);
                    if (c >= '0' && c <= '9') j += (c - '0');
                    else if ((c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))
                    {
                        
                        // Each hex letter in either case adds 10 to 15; a non-hex character ends
                        // the escape and is not appended.
                        switch (c)
                        {
                            
                            case 'A':
                            case 'a':
                                j += 10;
                                break;
                            case 'B':
                            case 'b':
                                j += 11;
                                break;
                            case 'C':
                            case 'c':
                                j += 12;
                                break;
                                
                            case 'D':
                            case 'd':
                                j += 13;
                                break;
                                
                            case 'E':
                            case 'e':
                                j += 14;
                                break;
                                
                            case 'F':
                            case 'f':
                                j += 15;
                                break;
                                
                            default:
                                break;
                                
                        }
                        
                    }
                    else break;
                    
                }
                sb.append ((char) j);
                
            }
            else sb.append (c);
                        
        }
        
        return sb.toString ();
        
    }
    
    /**
     * Builds an opening font tag: i == 1 picks the first foreground colour, any other value the
     * second, and size and face appear only when configured; callers close it with their own font
     * end tag.
     */
    private String getFont (Hashtable ht, int i)
    {

	//color value
	String cv = "<font color=\"" + 
	ht.get ((i == 1) ? FORECOLOR1 : FORECOLOR2) + "\"";

	String str = null;

	//size
        if ((str = (String) ht.get (SIZE)) != null) cv += " size=\"" + str + "\"";
    	//face
        if ((str = (String) ht.get (FACE)) != null) cv += " face=\"" + str + "\"";
	//right parenthesys
	cv += ">";

	return cv;

     }
    

    //Function getBanner
    private String getBanner (String s)
    {

        // Returns the whole file as text with each line ending in NEWLINE; any failure returns
        // what was read so far, which is empty if the file could not be opened.
        StringBuffer sb = new StringBuffer ("");

        //read the file line by line
        try
        {
            // Uses the platform default charset and takes the path as given.
            BufferedReader br = new BufferedReader 
            (new InputStreamReader (new FileInputStream (s)));
            String line = null;
            while ((line = br.readLine()) != null)
            {
                sb.append (line);
                sb.append (NEWLINE);
            }
            br.close ();
        }
        catch (Exception e) { };

        return sb.toString ();

    }


    //Function errorMessage
    private void errorMessage (String message, 
        HttpServletRequest httpReq,
        HttpServletResponse httpRes) throws IOException
    {
     
        // Writes the message as a WML card or an HTML page, chosen by the same Accept test as
        // doGet.
        PrintWriter pw = null;

        String headers = httpReq.getHeader("Accept");
        // The message is written into the markup as given.
        if (headers != null && headers.indexOf ("wap.wml") >= 0)
        {

            httpRes.setContentType("text/vnd.wap.wml");
            pw = httpRes.getWriter ();
    
            //Write header
            pw.println( "<?xml version=\"1.0\"?>");
            pw.println ("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" " + 
        		        "\"http://www.wapforum.org/DTD/wml_1.1.xml\">");
    	
    	pw.println ("<wml>");
    	pw.println ("<card id=\"errcard\" title=\"Error\">");
    	pw.println ("<p>" + message + "</p>");
        
        pw.println ("</card>");
        pw.println ("</wml>");
        }
        else
        {
        
            //write http response
            //Client - browser
            httpRes.setContentType("text/html");
            pw = httpRes.getWriter ();
    
            pw.println( "<html>");
            pw.println( "<p>" + message );
            pw.println( "</html>");
        }

        pw.flush ();
        pw.close ();

    }

    //Function getId
    private String getId ()
    {

        // Builds an id from the current milliseconds in decimal followed by HOW_LONG random
        // digits, each 1 to 6; for example time 5000 might give "5000314253".
        String newid = "";
        int i;

        // Calls are serialized, but two calls within the same millisecond may still produce equal
        // strings.
        synchronized (SessionIdLock)
        {

            //get a current time
            long ltime = System.currentTimeMillis ();

            //construcnt a Random
            Random rnd = new Random ();

            String s = String.valueOf (ltime);

            //now add a char to s
            for (i=1; i<=HOW_LONG; i++)
            {
                // 1 + 6 * nextDouble lies in [1, 7), so the cast gives a digit from 1 to 6.
                s += "" + (int) (1 + 6 * rnd.nextDouble());
            }

            newid = s;

        }

        return newid;
    }
    

    //Function getFromQuery
    private String getFromQuery (String query, String key)
    {
    
        // Returns the URL-decoded value after key up to the next '&', or "" when the query is null
        // or lacks the key; for "id=lobby&actn=upfr" and key "id=" it gives "lobby".
        int cnt1;
        int cnt2;

        // The key is found at its first occurrence anywhere in the string, not only at the start
        // of a parameter.
        if (query == null) return "";
        else if ((cnt1 = query.indexOf (key)) < 0) return "";
        else 
        {
            String str = query.substring (cnt1 + key.length ());
            if ((cnt2 = str.indexOf ("&")) < 0) return decode (str);
            else return decode (str.substring (0, cnt2));
        }
    }

    //implementation of getServletInfo
    public String getServletInfo ()
    {
	// Text returned to the container describing this servlet.
	return "A servlet that supports Community " + VERSION;
    }

    //Function decodeString
    private String decodeString (String s, String sourceCharSet, 
        			String targetCharSet)
    {

	// Re-reads text that the container decoded with the wrong charset: it turns the string back
	// into bytes with the request charset, or ISO-8859-1 when none was given, then decodes them
	// with the configured charset.
	String str = s;

	try 
        { 
	    byte[] b = s.getBytes (sourceCharSet == null ?
														DEFENCODING : sourceCharSet);
	    // Example: UTF-8 bytes C3 A9 read as ISO-8859-1 arrive as two chars and come back as "é"
	    // when the target is UTF-8.
	    str = new String (b, targetCharSet); 
	} 
	catch (Exception e) 
        { 
        }

	// On any failure the input comes back unchanged.
	return str;
    }


    //Function prepareMsg
    private String prepareMsg (String str)
    {

	// Trims the text and replaces < > " & and backslash with entities, so "a<b" becomes "a&lt;b";
	// the quote and backslash entities also keep user text from breaking the JavaScript string
	// literals built in downPage.
	StringBuffer sb = new StringBuffer ("");
        str = str.trim ();
        for (int i=0; i<str.length(); i++)
        {
            char c = str.charAt (i);
            if (c == '<') sb.append ("&lt;");
            else if (c == '>') sb.append ("&gt;");
            else if (c == '"') sb.append ("&quot;");
            else if (c == '&') sb.append ("&amp;");
            else if (c == '\\') sb.append ("&#92;");
            else sb.append (c);
        }

	return sb.toString ();
    }


    //Function replaceDollar
    private String replaceDollar (String str)
    {

	// Doubles every $ so WML shows it instead of reading a variable: "$5" becomes "$$5".
	StringBuffer sb = new StringBuffer ("");
        for (int i=0; i<str.length(); i++)
        {
            char c;
            if ((c = str.charAt (i)) == '$')
		    sb.append ("$$");
	    else sb.append (c);
        }

	return sb.toString ();
    }

    //Function readConfig
    private boolean readConfig (String str, Hashtable ht)
    {

	// Reads key=value lines into ht, fills defaults, then checks the work directory and the three
	// timeouts; it returns false when the file or the directory cannot be read.
	boolean result = true;
        String line = null;

        //now read a file
        try
        {
            
            BufferedReader br = new BufferedReader 
            (new InputStreamReader (new FileInputStream (lookupFile(str))));
            
            //read file
            while ((line = br.readLine()) != null)
            {
                
                //vocabulary is "key=value"          
                line = line.trim ();
                // Blank lines are skipped after trimming.
                if (line.length() > 0)
                {
                    
                    // Splits at the first '=', so values may contain '='; "title = My room" gives
                    // key "title" and value "My room".
                    int i = line.indexOf ("=");
                    // Lines with nothing before or after the '=', and lines starting with '#' or
                    // '//', are ignored; a later line for the same key replaces an earlier one.
                    if ( (i > 0) && (i < line.length() - 1))
                        if (line.charAt (0) != '#' && !line.startsWith ("//" ))
                            ht.put (line.substring (0, i).trim (), line.substring (i+1).trim ());
                    
                }
                
            }
            
            br.close ();
            
        }
        catch (Exception e) 
        { 
            //put this error to cfgs
            ht.put (ERROR, "Could not read config file " + str);
            // Defaults are still filled in below, but init stops when this returns false.
            result = false;
        }
        
        //test default parameters
        if (ht.get (BGCOLOR1) == null) ht.put (BGCOLOR1, DEFBGCOLOR1);
        if (ht.get (BGCOLOR2) == null) ht.put (BGCOLOR2, DEFBGCOLOR2);
        if (ht.get (FORECOLOR1) == null) ht.put (FORECOLOR1, DEFFORECOLOR1);
        if (ht.get (FORECOLOR2) == null) ht.put (FORECOLOR2, DEFFORECOLOR2);
        
	if (ht.get (TITLE) == null)  ht.put (TITLE, DEFTITLE);
        if (ht.get (DHTML) == null)  ht.put (DHTML, DEFDHTML);
        if (ht.get (ENCODING) == null) ht.put (ENCODING, DEFENCODING);
        if (ht.get (FORMAT) == null)  ht.put (FORMAT, DEFFORMAT);
        if (ht.get (SHARESITES) == null)  ht.put (SHARESITES, DEFSHARESITES);
        if (ht.get (SHAREFILES) == null)  ht.put (SHAREFILES, DEFSHAREFILES);
        if (ht.get (WINDOW) == null)  ht.put (WINDOW, DEFWINDOW);
        if (ht.get (INPUT) == null)  ht.put (INPUT, DEFINPUT);
        if (ht.get (PASSWORD) == null)  ht.put (PASSWORD, DEFPASSWORD);
        if (ht.get (ANNOUNCE_SITE) == null)  ht.put (ANNOUNCE_SITE, DEFANNOUNCE_SITE);
        if (ht.get (ANNOUNCE_DOCUMENT) == null)  ht.put (ANNOUNCE_DOCUMENT, DEFANNOUNCE_DOCUMENT);
        
        String s = null;
	// Only a directory given without a trailing separator gets the separator appended and is then
	// checked by listing it.
	if ((s = (String) ht.get (BASE)) != null) //there is a base dir in config
        {
            
            //check for last character
            if (!s.endsWith (separator))
	    {
                s += separator;
                ht.remove (BASE);
                ht.put (BASE, s);
            
                //try to open the specified directory
                try 
                {
                    
                    //get all files of this directory
                    String[] files = (new File (s)).list ();
                    
                    // A null listing means the path is not a readable directory; the error is
                    // stored and the key removed so no path is built from it.
                    if (files == null) 
                    {
                        ht.put (ERROR, "Could not access to work directory " + s);
                        ht.remove (BASE);   
                        result = false;
                
                    }
                
                }
                catch (Exception e) 
                {
                    
                    ht.put (ERROR, "Could not access to work directory " + s);
                    ht.remove (BASE);
                    result = false;
                    
                }
	    }
            
        }
        
        
        //test timeout
        int timeout = -1;
        s = null;
        
        // TIMEOUT becomes a positive integer string: missing, non-numeric or non-positive values
        // give the default, and "007" is stored as "7".
        if ((s = (String) ht.get (TIMEOUT)) == null) ht.put (TIMEOUT, DEFTIMEOUT);
	else
        {
            
            try { timeout = Integer.parseInt (s); }
            catch (Exception e) { timeout = -1; }
            ht.remove (TIMEOUT);
            if (timeout <= 0) ht.put (TIMEOUT, DEFTIMEOUT);
            else ht.put (TIMEOUT, "" + timeout);
        }
        
        
        //timeout 1
        timeout = -1;
        s = null;
        
        // The room idle limit is checked the same way, falling back to 1800 seconds.
        if ((s = (String) ht.get (TIMEOUT1)) == null) ht.put (TIMEOUT1, DEFTIMEOUT1);
	else
        {
            
            try { timeout = Integer.parseInt (s); }
            catch (Exception e) { timeout = -1; }
            ht.remove (TIMEOUT1);
            if (timeout <= 0) ht.put (TIMEOUT1, DEFTIMEOUT1);
            else ht.put (TIMEOUT1, "" + timeout);
        }
        
        //inactivity
        timeout = -1;
        s = null;
        
        // The session inactivity limit is checked the same way, falling back to 600 seconds.
        if ((s = (String) ht.get (INACTIVITY)) == null) ht.put (INACTIVITY, DEFINACTIVITY);
	else
        {
            
            try { timeout = Integer.parseInt (s); }
            catch (Exception e) { timeout = -1; }
            ht.remove (INACTIVITY);
            if (timeout <= 0) ht.put (INACTIVITY, DEFINACTIVITY);
            else ht.put (INACTIVITY, "" + timeout);
        }
        
	return result;

    }

    //Function adminInit
    private void adminInit (String url, HttpServletRequest httpReq, 
        			HttpServletResponse httpRes) throws IOException 
    {

        //Always html
	StringBuffer sb = new StringBuffer ("");
        // Password form of the admin area; it posts to the bare url, so doGet sees no room id and
        // routes back to adminPage.
        String f1 = getFont (cfgs, 1);

        //write http response
        //Client - browser
        httpRes.setContentType("text/html");
        PrintWriter pw = httpRes.getWriter ();

        sb.append ("<html>\n");
        sb.append ("<head>\n");
        sb.append ("<title>" + cfgs.get (TITLE) + "</title>\n");
        sb.append ("</head>\n");
        sb.append ("<body bgcolor=\"" + cfgs.get (BGCOLOR1) + "\">\n");

        //write font
	sb.append (f1);

        sb.append ("<p><center><font face=\"Arial\" size=+2><b>Administrative page</b></font></center>\n");
	// The field name "password" is what adminPage reads.
	sb.append ("<p><p><form method=\"post\" action=\"" + url + "\">\n");
	sb.append (
	"Password:&nbsp;<input type=password size=20 name=\"password\">&nbsp;&nbsp;" +
	"<input type=submit value=Login>\n");
	sb.append ("</form>\n");

        sb.append ("<p><p><p>" + CPR + VERSION);
        sb.append ("</font></body>\n");
        sb.append ("</html>\n");

        //send
        pw.println (sb.toString ());
        pw.flush ();
        pw.close ();


    }


    //Function searchInit
    private void searchInit (String url, HttpServletRequest httpReq, 
        			HttpServletResponse httpRes) throws IOException 
    {

        //Always html
	StringBuffer sb = new StringBuffer ("");
        // Keyword form shown after a successful login; it posts the srch field back to adminPage.
        String f1 = getFont (cfgs, 1);

        //write http response
        //Client - browser
        httpRes.setContentType("text/html");
        PrintWriter pw = httpRes.getWriter ();

        sb.append ("<html>\n");
        sb.append ("<head>\n");
        sb.append ("<title>" + cfgs.get (TITLE) + "</title>\n");
        sb.append ("</head>\n");
        sb.append ("<body bgcolor=\"" + cfgs.get (BGCOLOR1) + "\">\n");

        //write font
	sb.append (f1);

        sb.append ("<p><center><font face=\"Arial\" size=+2><b>Administrative page</b></font></center>\n");
	// Posting to the bare url keeps the request on the admin path.
	sb.append ("<p><p><form method=\"post\" action=\"" + url + "\">\n");
	sb.append (
	"Keyword:&nbsp;<input type=text size=30 name=\"" + SEARCH + "\">&nbsp;&nbsp;" +
	"<input type=submit value=Search>\n");
	sb.append ("</form>\n");

        sb.append ("<p><p><p>" + CPR + VERSION);
        sb.append ("</font></body>\n");
        sb.append ("</html>\n");

        //send
        pw.println (sb.toString ());
        pw.flush ();
        pw.close ();

    }

    //Function infoPage
    private void infoPage (String url, String search, HttpServletRequest httpReq, 
        			HttpServletResponse httpRes) throws IOException 
    {

        //Always html
	StringBuffer sb = new StringBuffer ("");
        // Repeats the keyword form with the last search filled in, then lists each room whose id
        // contains the keyword with the time of its last message.
        String f1 = getFont (cfgs, 1);

	//counter
	int counter = 0;

        //write http response
        //Client - browser
        httpRes.setContentType("text/html");
        PrintWriter pw = httpRes.getWriter ();

        sb.append ("<html>\n");
        sb.append ("<head>\n");
        sb.append ("<title>" + cfgs.get (TITLE) + "</title>\n");
        sb.append ("</head>\n");
        sb.append ("<body bgcolor=\"" + cfgs.get (BGCOLOR1) + "\">\n");

        //write font
	sb.append (f1);

        sb.append ("<p><center><font face=\"Arial\" size=+2><b>Administrative page</b></font></center>\n");
	sb.append ("<p><p><form method=\"post\" action=\"" + url + "\">\n");
	sb.append (
	"Keyword:&nbsp;<input type=text size=30 name=\"" + SEARCH + "\" value=\"" + prepareMsg (search) + "\">&nbsp;&nbsp;" +
	"<input type=submit value=Search>\n");
	sb.append ("</form>\n");

	// An empty keyword matches every room, because indexOf("") is 0.
	sb.append ("<p><u><b>Existing chats (rooms):</b></u><p>\n");

        //get all keys
        Enumeration en = rooms.keys ();

	sb.append ("<table>\n");

	// Enumerates the live table; rooms created or replaced during the loop may or may not appear.
	while (en.hasMoreElements ())
	{

	    String key = (String) en.nextElement ();

	    //check for key
	    if (rooms.get (key) instanceof Vector && key.indexOf (search) >= 0)
            {
	        //so we have a Vector
		//key is vector
		++counter;
		sb.append ("<tr>");
                // The room link is url?id, which doGet accepts because a query without id= is
                // taken whole as the room id; the key is escaped for HTML output.
                sb.append ("<td nowrap><a href=\"" + url + "?" + 
                	prepareMsg (key) + "\" target=_blank>" + prepareMsg (key) + "</a></td>");
		sb.append ("<td nowrap>");
                sb.append ("&nbsp;last message: ");

                Vector v = (Vector) rooms.get (key);
		synchronized (v)
		{
		    // A room with no entries, such as one just replaced by getVector, shows "none".
		    if (v.size() == 0)
                        sb.append ("<i>none</i>");
                    else
                    {
	    		// The newest entry is last, and its stored millisecond time is shown as HH:MM.
	    		String[] item = (String[]) v.elementAt (v.size() - 1);
			sb.append ("<i>");
	    		sb.append (formatTime (new Date (Long.parseLong (item[1]))));
			sb.append ("</i>");
                    }
		}
		sb.append ("</td></tr>\n");
	    }
	}
	sb.append ("</table>\n");

        sb.append ("<p><p>" + CPR + VERSION);
        sb.append ("</font></body>\n");
        sb.append ("</html>\n");


        //send
        pw.println (sb.toString ());
        pw.flush ();
        pw.close ();

    }


    //Function getUniqueNumber
    private int getUniqueNumber ()
    {

        //build a unique number
        int number = -1;
        // The increment happens under forLock so each message gets its own number; numbers grow by
        // one per message across all rooms.
        synchronized (forLock)
        {
            globalCounter++;
            number = globalCounter;
        }

	return number;
    }


    //Function getIE
    private boolean getIE (HttpServletRequest httpReq)
    {

	// True only when the User-Agent contains "MSIE"; the ff function of the main page depends on
	// document.all, which that check is used to allow.
	String userAgent = httpReq.getHeader("User-Agent");

	if (userAgent == null) return false;
	else if (userAgent.indexOf ("MSIE") >= 0) return true;
	else return false;

    }

    //Function formatTime
    private String formatTime (Date nowDate)
    {


	// Uses the server's default time zone and a 24-hour clock.
	Calendar ca = Calendar.getInstance ();
	ca.setTime (nowDate);

	//hour
	String hour = "" + ca.get (Calendar.HOUR_OF_DAY);
	// Pads to two digits: 9 hours 5 minutes gives "09:05".
	if (hour.length() == 1) hour = "0" + hour;
	//minutes
	String minute = "" + ca.get (Calendar.MINUTE);
	if (minute.length() == 1) minute = "0" + minute;

	return hour + ":" + minute;
    }

    //Function lookupFile
    private File lookupFile (String filepath) 
    {

        // An absolute path is used as is.
        File file = new File (filepath);

        if (file.isAbsolute ()) 
        {
            return file;
        } 
        else 
        {
            // A relative path is resolved against the web application root from getRealPath("/").
            return new File (context.getRealPath ("/"), filepath);
        }
    }
    
}
