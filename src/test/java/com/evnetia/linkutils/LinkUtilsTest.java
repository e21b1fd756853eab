package com.evnetia.linkutils;

import static com.evnetia.android.cmis.client.TestSupport.*;
import static com.evnetia.linkutils.LinkUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import cmis.server.CmisBrowserServer;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.faba5.android.utils.cmis.LinkTemplate;
import com.faba5.android.utils.cmis.model.*;
import com.faba5.android.utils.config.mobile.model.OrderSettings.OrderItem;
import com.faba5.android.utils.storage.StorageItem;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final String TXT = "http://h/s?objectId=o1&name=A%26B+%27x%27", H = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD W3 HTML//EN\"><HTML><BODY>",
            A = "<a href='http://h/s?objectId=o1&amp;name=A%26B+%27x%27'>A&amp;B &#39;x&#39;</a><br/></BODY></HTML>";
    CmisBrowserServer srv;
    CmisApplication app;
    ClientConfig s;
    Favorite fav;
    LinkTemplate lt;
    ContentInfo ci;

    @Before
    public void setUp() throws Exception {
        srv = startServer();
        login(startApp().get(), srv.getUrl(), "alice", "alice-secret");
        app = CmisApplication.getInstance();
        s = app.getClientConfig();
        fav = s.getFavorite();
        lt = new LinkTemplate(Integer.MAX_VALUE, fav.getFormatOptions(), app.getServiceProperties().getProperty("service.cmis.linkurl"), false);
        ci = new ContentInfo("A&B 'x'");
        ci.setServiceUrl(new URL("http://h/s"));
        ci.setObjectId("o1");
        ci.setTypeName("a&b");
    }

    @After
    public void tearDown() {
        srv.stop();
    }

    String html(boolean f) {
        return buildHtmlLink(s, lt, fav, ci, f, 0);
    }

    void icon(File f) throws Exception {
        app.getPreferences().setIconUrl("a&b", f.toURI().toURL().toString());
    }

    void png() throws Exception {
        File f = tmp.newFile();
        ImageIO.write(new BufferedImage(8, 8, 1), "png", f);
        icon(f);
    }

    File wr(File f, int n) throws Exception {
        Files.write(f.toPath(), new byte[n]);
        return f;
    }

    // link text (values URL-encoded, not the service URL) and link URL from the shipped format and the session's favourite, else null
    @Test
    public void rendersLinkTextAndUrl() throws Exception {
        assertEquals(TXT, renderLinkText(lt, fav, ci));
        assertNull(renderLinkText(null, fav, ci));
        URL u = new URL("http://h/s");
        assertEquals("http://h/s?objectId=f1&name=", buildLinkUrl(u, "f1"));
        assertNull(buildLinkUrl(u, ""));
        app.getServiceProperties().remove("service.cmis.linkurl");
        assertNull(buildLinkUrl(u, "f1"));
        app.getServiceProperties().setProperty("service.cmis.linkurl", "{1}");
        assertEquals("f1", buildLinkUrl(u, "f1"));
        s.clearLoginState();
        assertNull(buildLinkUrl(u, "f1"));
    }

    // encoded HTML link; as favourite the type's icon inlined as JPEG, none when it cannot be read
    @Test
    public void buildsHtmlLinkWithIcon() throws Exception {
        assertEquals(H + A, html(false));
        assertEquals(H + A, html(true));
        assertNull(buildHtmlLink(s, lt, fav, null, true, 0));
        png();
        String h = html(true), p = H + "<img border=0 width=16 height=16 src='data:image/jpg;base64,";
        assertTrue(h, h.startsWith(p) && h.endsWith("' alt='a&amp;b'></img>&nbsp;" + A));
        byte[] j = Base64.getDecoder().decode(h.substring(p.length(), h.indexOf('\'', p.length())));
        assertEquals(0xFFD8, (j[0] & 0xFF) << 8 | j[1] & 0xFF);
        assertEquals(H + A, html(false));
        icon(new File(tmp.getRoot(), "none.png"));
        assertEquals(H + A, html(true));
    }

    // the clipboard holds the HTML and the text
    @Test
    public void copiesLinkToClipboard() {
        assertTrue(copyLinkToClipboard(s, lt, fav, ci, 0));
        ClipData.Item c = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0);
        assertEquals(TXT, c.getText().toString());
        assertEquals(H + A, c.getHtmlText());
        assertFalse(copyLinkToClipboard(s, lt, null, ci, 0));
    }

    // shareLink starts an ACTION_SEND chooser with the text and the HTML (no icon)
    @Test
    public void publishesLink() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        png();
        assertTrue(publishLink(s, lt, fav, ci, true, 0));
        Intent c = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent i = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals(TXT, i.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(H + A, i.getStringExtra(Intent.EXTRA_HTML_TEXT));
        assertFalse(publishLink(s, null, fav, ci, true, 0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // sizes and deletion of a file alone and in a folder, compressed or not, and of the current item
    @Test
    public void sizesAndDeletesItems() throws Exception {
        File d = tmp.newFolder(), f = wr(new File(d, "a"), 1536), g = wr(new File(d, "b"), 512), x = wr(tmp.newFile(), 100);
        StorageItem in = new StorageItem(f, true), al = new StorageItem(x, false);
        assertEquals(1536, getItemSize(in, false));
        assertEquals(2048, getItemSize(in, true));
        assertEquals(100, getItemSize(al, true));
        assertEquals(-1, getItemSize(null, true));
        assertEquals(" (1.50 KB)", getFormattedItemSize(in, false));
        assertEquals("", getCurrentFormattedSize(true));
        s.setCurrentItem(in);
        assertEquals(2048, getCurrentItemSize(true));
        assertEquals(" (2.00 KB)", getCurrentFormattedSize(true));
        assertFalse(deleteItem(null, "F", true));
        assertTrue(deleteItem(new StorageItem(g, true), "F", false));
        assertTrue(!g.exists() && f.exists());
        assertTrue(deleteItem(al, null, true));
        assertTrue(!x.exists() && d.exists());
        app.getPreferences().putString("preference_current_folio", "F");
        assertTrue(deleteCurrentItem(true));
        assertTrue(!d.exists() && tmp.getRoot().exists());
    }

    // the target's order item, else the settings' default order item
    @Test
    public void resolvesTargetOrderItem() {
        OrderItem o = new OrderItem("cmis:name", "N", true, false), def = new OrderItem("cmis:creationDate", "D", false, false);
        app.getPreferences().saveOrderByDefinition(def);
        ContentInfo t = new ContentInfo("t");
        assertEquals(def, resolveTargetItem(t));
        t.setOrderItem(o);
        assertSame(o, resolveTargetItem(t));
    }
}
