/*
 * Drives the servlet over HTTP the way the admin, browser users and WAP users would, against one
 * web app that is started once for the whole class from src/main/webapp. Because every case shares
 * that app, each case uses rooms with names of its own. Users post forms and read pages as
 * ISO-8859-1 text, and the cases match pages by substrings or regular expressions. Documents go up
 * through the multipart helper at the end and come back as raw bytes.
 */
package com.lanbetra.community;

import static com.lanbetra.community.WebApp.HTML;
import static com.lanbetra.community.WebApp.WAP;
import static com.lanbetra.community.WebApp.enc;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

//what admins, browser users and WAP users do, against the shipped web.xml and config file
class CommunityTest
{
    /**
     * Started in start and stopped in stop, so every case shares its server and state.
     */
    static WebApp app;

    @BeforeAll
    static void start () throws Exception
    {
        app = new WebApp ("src/main/webapp");
    }

    @AfterAll
    static void stop () throws Exception
    {
        app.server.stop ();
    }

    @Test
    void adminLogsInWithThePassword () throws Exception
    {
        WebApp.User admin = app.user (HTML);
        // An HTML client without a session gets the password form, and posting the configured
        // password brings the search form. A fresh WAP client that names no room is asked for the
        // community's id.
        assertTrue (admin.get ("").contains ("Password:"));
        assertTrue (admin.post ("", "password=welcome").contains ("Keyword:"));
        assertTrue (app.user (WAP).get ("").contains ("<p>Please, set Community's Id</p>"));
    }

    @Test
    void wrongAdminPasswordGivesThePasswordFormAgain () throws Exception
    {
        WebApp.User admin = app.user (HTML);
        String page = admin.post ("", "password=wrong");
        assertTrue (page.contains ("Password:"));
        assertFalse (page.contains ("Keyword:"));
        // The failed login leaves the session without admin rights, so a search posted next does
        // not list the rooms.
        assertFalse (admin.post ("", "srch=a").contains ("Existing chats"));
    }

    @Test
    void adminSearchListsMatchingRooms () throws Exception
    {
        // Three rooms are set up: one with a message, one that is only entered and read, and one
        // whose name lacks the search word.
        app.join ("searched-talk", "ann").post ("?id=searched-talk&actn=nmsg", "msg=hi");
        app.join ("searched-quiet", "bob").get ("?id=searched-quiet&actn=dwnfr");
        app.join ("elsewhere", "eve").get ("?id=elsewhere&actn=dwnfr");
        WebApp.User admin = app.user (HTML);
        admin.post ("", "password=welcome");
        String page = admin.post ("", "srch=searched");
        assertTrue (page.contains ("Existing chats (rooms)"));
        // Each hit links to the room's start page. A room with messages shows the time of its last
        // one as two-digit hours and minutes, and a room without any shows none.
        assertTrue (Pattern.compile ("<a href=\"" + Pattern.quote (app.url + "?searched-talk") +
            "\".*last message: <i>\\d\\d:\\d\\d</i>").matcher (page).find ());
        assertTrue (Pattern.compile ("<a href=\"" + Pattern.quote (app.url + "?searched-quiet") +
            "\".*last message: <i>none</i>").matcher (page).find ());
        assertFalse (page.contains ("elsewhere"));
        //a room may bear the name of a config key
        app.join ("title", "tim").post ("?id=title&actn=nmsg", "msg=hi");
        // The search still lists it, with a link ending in ?title.
        assertTrue (admin.post ("", "srch=title").contains ("?title\""));
    }

    @Test
    void userEntersARoomThroughTheStartPage () throws Exception
    {
        WebApp.User ann = app.user (HTML);
        // A bare room query redirects by script to that room's login page, which holds the name
        // field. Posting a name then gives the frameset of the three frames checked below.
        assertTrue (ann.get ("?lobby").contains ("location.href='" + app.url + "?id=lobby&actn=login'"));
        assertTrue (ann.get ("?id=lobby&actn=login").contains ("name=\"user\""));
        String frames = ann.post ("?lobby", "user=ann");
        for (String frame : new String[] { "mnfr", "upfr", "dwnfr" })
            assertTrue (frames.contains ("<frame name=\"" + frame + "\""), frame);
        //a session of another room starts again
        assertTrue (ann.get ("?id=hall&actn=mnfr").contains ("location.href='" + app.url + "?id=hall&actn=login'"));
        //a room name is written into the pages' addresses encoded
        assertTrue (ann.get ("?id=Bob's+room").contains ("location.href='" + app.url + "?id=Bob%27s+room&actn=login'"));
        // The login form posts back to the room's address with the same encoding: the apostrophe
        // becomes %27 and the plus for the space stays.
        assertTrue (ann.get ("?id=Bob's+room&actn=login").contains ("action=\"" + app.url + "?id=Bob%27s+room\""));
    }

    @Test
    void emptyNameAndEmptyMessageAreRefused () throws Exception
    {
        WebApp.User ann = app.user (HTML);
        // A name made only of a space, sent as +, brings the login form back, and the WAP client
        // with an empty name gets the login card again.
        assertTrue (ann.post ("?quiet", "user=+").contains ("name=\"user\""));
        assertTrue (app.user (WAP).post ("?quiet", "user=").contains ("<card id=\"logincard\""));
        ann.post ("?quiet", "user=ann");
        // A message made only of a space adds no line, so the reply holds no writeln call.
        assertFalse (ann.post ("?id=quiet&actn=nmsg", "msg=+").contains ("writeln"));
    }

    @Test
    void framesShowTheTitleAndTheForms () throws Exception
    {
        WebApp.User ann = app.join ("frames", "ann");
        String main = ann.get ("?id=frames&actn=mnfr");
        // The main frame carries the title heading and the paragraph that lines are written into.
        // The upper frame holds one form each for the nmsg, nst and ndcmnt actions.
        assertTrue (main.contains ("<center><h1>") && main.contains ("<p id=\"mnfr\">"));
        String up = ann.get ("?id=frames&actn=upfr");
        for (String action : new String[] { "nmsg", "nst", "ndcmnt" })
            assertTrue (up.contains ("?id=frames&actn=" + action + "\""), action);
    }

    @Test
    void messagesReachEveryUserOfTheRoom () throws Exception
    {
        WebApp.User ann = app.join ("chat", "ann");
        WebApp.User bob = app.join ("chat", "bob");
        ann.post ("?id=chat&actn=nmsg", "msg=hello");
        String reply = ann.post ("?id=chat&actn=nmsg", "msg=again");
        // The reply to ann's second message writes only the line she had not yet got, with a time
        // stamp and her name in bold. Her first message is left out, and a timer is set to call f1
        // again.
        assertTrue (reply.matches ("(?s).*parent\\.mnfr\\.document\\.writeln\\(\"<br>\"\\+\"<b>\\d\\d:\\d\\d&nbsp;ann:</b>&nbsp;again\"\\);.*"));
        assertFalse (reply.contains ("hello"));
        assertTrue (reply.contains ("setTimeout(\"f1()\",10000);"));
        // With this Internet Explorer agent the lower frame writes lines through pp.ff calls
        // instead. bob gets both messages in the order sent, and a second read right after has no
        // new line to write.
        bob.agent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows 98)";
        String down = bob.get ("?id=chat&actn=dwnfr");
        assertTrue (down.contains ("pp.ff(\"<b>") && down.indexOf ("hello") > 0 && down.indexOf ("hello") < down.indexOf ("again"));
        assertFalse (bob.get ("?id=chat&actn=dwnfr").contains ("pp.ff("));
    }

    @Test
    void messageAndUserNameAreEscaped () throws Exception
    {
        WebApp.User ann = app.join ("escape", "a<n>");
        // Both name and message are HTML-escaped: angle brackets, quote and ampersand become
        // entities, and the backslash becomes &#92; so it cannot alter the script's string
        // literal.
        assertTrue (ann.post ("?id=escape&actn=nmsg", "msg=" + enc ("<i>\"x\" & y</i> C:\\"))
            .contains ("a&lt;n&gt;:</b>&nbsp;&lt;i&gt;&quot;x&quot; &amp; y&lt;/i&gt; C:&#92;\""));
    }

    @Test
    void trialNoticeFollowsTheSeventhMessageAndIsLeftOffTheWapCard () throws Exception
    {
        WebApp.User ann = app.join ("notice", "ann");
        // Messages one to six carry no notice, while the reply to the seventh has the trial line
        // after the message. A WAP user who joins afterwards reads m7 on the card without the
        // notice.
        for (int i = 1; i < 7; i++)
            assertFalse (ann.post ("?id=notice&actn=nmsg", "msg=m" + i).contains ("Trial version"));
        String reply = ann.post ("?id=notice&actn=nmsg", "msg=m7");
        assertTrue (reply.indexOf ("m7") < reply.indexOf ("Trial version of Community servlet."));
        String card = app.user (WAP).post ("?notice", "user=phone");
        assertTrue (card.contains ("m7") && !card.contains ("Trial version"));
    }

    @Test
    void sharedSiteIsAnnouncedWithItsEncodedAddress () throws Exception
    {
        WebApp.User ann = app.join ("sites", "ann");
        // The site is announced by a script that opens it, with the space and apostrophes
        // percent-encoded as %20 and %27, so the address stays inside the quoted script argument.
        assertTrue (ann.post ("?id=sites&actn=nst", "st=" + enc ("https://example.org/a b?q='x'"))
            .contains ("ann:</b>&nbsp;new site was suggested. <script>window.open('https://example.org/a%20b?q=%27x%27',"));
    }

    @Test
    void siteWithAnotherSchemeIsRefused () throws Exception
    {
        WebApp.User ann = app.join ("sites2", "ann");
        // An address with the javascript scheme adds no line to the room.
        assertFalse (ann.post ("?id=sites2&actn=nst", "st=" + enc ("javascript:alert(1)")).contains ("writeln"));
    }

    @Test
    void sharedDocumentIsReturnedByteForByte () throws Exception
    {
        WebApp.User ann = app.join ("docs", "ann");
        ByteArrayOutputStream file = new ByteArrayOutputStream ();
        // write(int) keeps only the low byte, so i * 7 runs through every byte value; for example,
        // i = 37 gives 259, which is written as 3. The tail puts a dash right after CR LF, like
        // the start of a delimiter.
        for (int i = 0; i < 1000; i++) file.write (i * 7);
        file.write ("\r\n-last line".getBytes ());
        String reply = upload (ann, "docs", "photo.png", file.toByteArray ());
        // The reply's script opens the document's address. Its number is captured to fetch the
        // file back, which must match the upload exactly and be served as image/png, shown inline
        // under its file name.
        Matcher m = Pattern.compile ("new document was suggested\\. <script>window\\.open\\('" +
            Pattern.quote (app.url + "?id=docs&actn=shdc&dcmnt=") + "(\\d+)'").matcher (reply);
        assertTrue (m.find ());
        HttpResponse<byte[]> doc = ann.send ("?id=docs&actn=shdc&dcmnt=" + m.group (1), null, null);
        assertArrayEquals (file.toByteArray (), doc.body ());
        assertEquals ("image/png", doc.headers ().firstValue ("Content-Type").get ());
        assertEquals ("inline;filename=photo.png", doc.headers ().firstValue ("Content-disposition").get ());
    }

    @Test
    void textDocumentHasNoDispositionAndUnknownOneIsRefused () throws Exception
    {
        WebApp.User ann = app.join ("docs2", "ann");
        // The file name carries a Windows path, and the content has line breaks and a dash. The
        // text comes back unchanged as text/plain, with no disposition header and a sandbox
        // policy, while a number that names no document gives the error page.
        Matcher m = Pattern.compile ("dcmnt=(\\d+)").matcher (upload (ann, "docs2", "C:\\notes.txt", "a\nb\n-c".getBytes ()));
        assertTrue (m.find ());
        HttpResponse<byte[]> doc = ann.send ("?id=docs2&actn=shdc&dcmnt=" + m.group (1), null, null);
        assertEquals ("a\nb\n-c", new String (doc.body ()));
        assertTrue (doc.headers ().firstValue ("Content-Type").get ().startsWith ("text/plain"));
        assertFalse (doc.headers ().firstValue ("Content-disposition").isPresent ());
        assertEquals ("sandbox", doc.headers ().firstValue ("Content-Security-Policy").get ());
        assertTrue (ann.get ("?id=docs2&actn=shdc&dcmnt=12345").contains ("Could not show this file"));
    }

    @Test
    void wapUserReadsAndSendsMessages () throws Exception
    {
        // ann shares a site and sends a message with a dollar sign before the phone joins.
        WebApp.User ann = app.join ("mixed", "ann");
        ann.post ("?id=mixed&actn=nst", "st=" + enc ("http://example.org/"));
        ann.post ("?id=mixed&actn=nmsg", "msg=" + enc ("browser says $5"));
        WebApp.User phone = app.user (WAP);
        assertTrue (phone.get ("?mixed").contains ("<card id=\"logincard\""));
        String card = phone.post ("?mixed", "user=phone");
        // On the card the dollar sign is doubled, since WML reserves a single one for variables,
        // and the site notice keeps its text without the script.
        assertTrue (card.contains ("ann:</b>&nbsp;browser says $$5</p>"));
        assertTrue (card.contains ("new site was suggested. </p>") && !card.contains ("<script>"));
        // Links on the card escape the ampersand as &amp;, and the send link leads to a card with
        // a msg postfield.
        assertTrue (card.contains ("?id=mixed&amp;actn=dwnfr") && card.contains ("?id=mixed&amp;actn=upfr\">Send</a>"));
        assertTrue (phone.get ("?id=mixed&actn=upfr").contains ("<postfield name=\"msg\""));
        card = phone.post ("?id=mixed&actn=nmsg", "msg=" + enc ("from phone"));
        // The card lists the newest line first, and the browser user's lower frame gets the
        // phone's message too.
        assertTrue (card.indexOf ("phone:</b>&nbsp;from phone") < card.indexOf ("browser says"));
        assertTrue (ann.get ("?id=mixed&actn=dwnfr").contains ("phone:</b>&nbsp;from phone"));
    }

    //a browser's multipart form with one file in the field fname
    private String upload (WebApp.User user, String room, String name, byte[] content) throws Exception
    {
        // The body is built by hand with boundary XyZ: part headers, the raw content, then the
        // closing delimiter after CR LF. The reply is decoded in the platform charset.
        ByteArrayOutputStream body = new ByteArrayOutputStream ();
        body.write (("--XyZ\r\nContent-Disposition: form-data; name=\"fname\"; filename=\"" + name +
            "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes ());
        body.write (content);
        body.write ("\r\n--XyZ--\r\n".getBytes ());
        return new String (user.send ("?id=" + room + "&actn=ndcmnt", "multipart/form-data; boundary=XyZ",
            body.toByteArray ()).body ());
    }
}
