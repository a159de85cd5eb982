/*
 * Checks how the servlet reads WEB-INF/community.cfg. Each case copies the shipped web.xml into a
 * fresh temporary folder, writes its own config text or none, and starts a web app on it. The
 * cases cover comment lines and defaults, the error pages for a missing config or work directory,
 * and a room that is emptied once timeout1 has passed.
 */
package com.lanbetra.community;

import static com.lanbetra.community.WebApp.HTML;
import static com.lanbetra.community.WebApp.WAP;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//the configuration is static: each case starts its own web app, with the shipped web.xml
//and the config file that the case writes
class ConfigTest
{
    @TempDir
    Path webapp;

    /**
     * Set by start and stopped after each case, including the second app that one case starts.
     */
    WebApp app;

    @AfterEach
    void stop () throws Exception
    {
        app.server.stop ();
    }

    private WebApp start (String config) throws Exception
    {
        Files.createDirectories (webapp.resolve ("WEB-INF"));
        Files.copy (Paths.get ("src/main/webapp/WEB-INF/web.xml"), webapp.resolve ("WEB-INF/web.xml"));
        // With null no config file is written, so the app finds none.
        if (config != null) Files.writeString (webapp.resolve ("WEB-INF/community.cfg"), config);
        return app = new WebApp (webapp.toString ());
    }

    @Test
    void configIsReadWithDefaultsAndTheWorkDirectoryEmptied () throws Exception
    {
        Path stale = Paths.get ("target/community/stale");
        Files.createDirectories (stale.getParent ());
        Files.writeString (stale, "old");
        // Lines beginning with # or // are skipped. The stale file shows that starting the app
        // empties the work directory.
        start ("# comment=1\n// comment=2\ntitle = Config test\nformat=3\ndir=target/community\n");
        assertFalse (Files.exists (stale));
        WebApp.User ann = app.join ("cfg", "ann");
        assertTrue (ann.get ("?id=cfg&actn=mnfr").contains ("<h1>Config test</h1>"));
        assertTrue (ann.get ("?id=cfg&actn=upfr").contains ("actn=nst"));
        // With this config the message line has no time stamp before the name, and the upper frame
        // still offers the nst action.
        assertTrue (ann.post ("?id=cfg&actn=nmsg", "msg=hi").contains ("\"<b>ann:</b>&nbsp;hi\""));
    }

    @Test
    void unreadableConfigGivesTheErrorOnEveryPage () throws Exception
    {
        start (null);
        assertTrue (app.user (HTML).get ("?room").contains ("<p>Could not read config file WEB-INF/community.cfg"));
        assertTrue (app.user (WAP).get ("").contains ("<p>Could not read config file WEB-INF/community.cfg</p>"));
    }

    @Test
    void missingOrUnlistableWorkDirectoryGivesTheError () throws Exception
    {
        start ("title=x\n");
        // A config without dir gives this error on the start page.
        assertTrue (app.user (HTML).get ("").contains ("<p>Could not get work directory"));
        app.server.stop ();
        // The first app is stopped and web.xml deleted, because Files.copy in start will not
        // overwrite an existing file.
        Files.delete (webapp.resolve ("WEB-INF/web.xml"));
        start ("dir=target/no-such-directory\n");
        assertTrue (app.user (HTML).get ("?room").contains ("<p>Could not access to work directory target/no-such-directory/"));
    }

    @Test
    void roomStartsAfreshAfterTimeout1 () throws Exception
    {
        start ("dir=target/community\ntimeout1=1\n");
        WebApp.User ann = app.join ("afresh", "ann");
        WebApp.User bob = app.join ("afresh", "bob");
        ann.post ("?id=afresh&actn=nmsg", "msg=old1");
        ann.post ("?id=afresh&actn=nmsg", "msg=old2");
        bob.get ("?id=afresh&actn=dwnfr");
        // The sleep outlasts timeout1, so the next message starts the room again: neither the
        // sender's reply nor bob's frame shows the old lines.
        Thread.sleep (1100);
        String reply = ann.post ("?id=afresh&actn=nmsg", "msg=fresh");
        assertTrue (reply.contains ("fresh") && !reply.contains ("old"));
        String down = bob.get ("?id=afresh&actn=dwnfr");
        assertTrue (down.contains ("fresh") && !down.contains ("old"));
    }
}
