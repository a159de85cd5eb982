/*
 * Starts a web app folder in embedded Jetty the way it is deployed, through its web.xml. It also
 * makes HTTP clients that each hold their own cookies, so every User is a separate session. Pages
 * are decoded as ISO-8859-1, one char per byte.
 */
package com.lanbetra.community;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

// Test helper: a web app folder started as it is deployed, through its web.xml, in embedded Jetty,
// and users that each keep their own session cookie.
class WebApp
{
    /**
     * These are Accept header values; with WAP the servlet answers in WML cards, as the tests
     * show.
     */
    static final String HTML = "text/html";
    static final String WAP = "text/vnd.wap.wml";

    final Server server;
    final String url;

    WebApp (String webappDir) throws Exception
    {
        // Created beforehand so that configs naming it as the work directory find it present.
        new File ("target/community").mkdirs ();
        // Port 0 lets the system pick a free port. The url is built after start, once that port is
        // known, by appending community to the server's root URI.
        server = new Server (new InetSocketAddress ("localhost", 0));
        server.setHandler (new WebAppContext (webappDir, "/"));
        server.start ();
        url = server.getURI () + "community";
    }

    User user (String accept)
    {
        return new User (accept);
    }

    //a browser user who has entered the room
    User join (String room, String name) throws Exception
    {
        User user = new User (HTML);
        user.post ("?" + room, "user=" + enc (name));
        return user;
    }

    static String enc (String s)
    {
        return URLEncoder.encode (s, StandardCharsets.UTF_8);
    }

    class User
    {
        /**
         * Each user has its own cookie manager, which keeps the sessions apart.
         */
        final HttpClient client = HttpClient.newBuilder ().cookieHandler (new CookieManager ()).build ();
        final String accept;
        /**
         * Tests change this to get the markup the servlet writes for another browser.
         */
        String agent = "Mozilla/5.0";

        User (String accept)
        {
            this.accept = accept;
        }

        HttpResponse<byte[]> send (String query, String contentType, byte[] body) throws Exception
        {
            HttpRequest.Builder request = HttpRequest.newBuilder (URI.create (url + query))
                .header ("Accept", accept).header ("User-Agent", agent);
            // Only a request with a body is sent as a POST, with its content type; without one it
            // is a GET.
            if (body != null) request.header ("Content-Type", contentType).POST (HttpRequest.BodyPublishers.ofByteArray (body));
            return client.send (request.build (), HttpResponse.BodyHandlers.ofByteArray ());
        }

        String get (String query) throws Exception
        {
            return new String (send (query, null, null).body (), StandardCharsets.ISO_8859_1);
        }

        String post (String query, String form) throws Exception
        {
            return new String (send (query, "application/x-www-form-urlencoded",
                form.getBytes (StandardCharsets.ISO_8859_1)).body (), StandardCharsets.ISO_8859_1);
        }
    }
}
