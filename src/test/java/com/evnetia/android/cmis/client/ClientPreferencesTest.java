/*
 * Checks `ClientPreferences` in several areas. It checks encrypted storage of the login and proxy
 * passwords, including that they are tied to the device's `ANDROID_ID` and that older values still
 * read back. It also checks the idle lock code, app configurations stored per URL and the order-by
 * item, removal of deprecated keys by package version code, the user hash, MAC replacement, and
 * the file icon flag. Each test works on the application's shared preferences instance, and some
 * build a new `ClientPreferences` to show that values were persisted.
 */
package com.evnetia.android.cmis.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.provider.Settings;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.config.mobile.model.OrderSettings.OrderItem;
import com.faba5.android.utils.prefs.PreferenceCrypto;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientPreferencesTest {
    CmisApplication a = CmisApplication.getInstance();
    ClientPreferences p = a.getPreferences();

    /**
     * Formats the digest as lowercase hex, zero-padded to two characters per byte (64 for
     * SHA-256). Without the width, `BigInteger` would drop leading zero digits.
     */
    static String h(String g, String s) throws Exception {
        byte[] d = MessageDigest.getInstance(g).digest(s.getBytes());
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }

    @Test
    public void credentials() throws Exception {
        String k = "preference_str_login_password";
        // When the fifth argument is false, only the URL, the method number and the flag are kept;
        // the user name and password read back as null.
        p.saveLoginCredentials("al", "pw", "http://h/a", 2, false, a);
        assertArrayEquals(new String[]{null, null, "http://h/a", "2", "false"}, p.getSavedCredentials(a));
        p.saveLoginCredentials("al", "pw-secret", "http://h/b", 1, true, a);
        assertArrayEquals(new String[]{"al", "pw-secret", "http://h/b", "1", "true"}, p.getSavedCredentials(a));
        // The stored value, once Base64-decoded, does not contain the plaintext, so the password
        // is encrypted and not merely encoded.
        assertFalse(new String(Base64.getDecoder().decode(p.getString(k, null))).contains("pw-secret"));
        // Changing `ANDROID_ID` makes the saved password unreadable, which shows the encryption is
        // tied to the device id.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        assertNull(p.getSavedCredentials(a)[1]);
        // Replaces all preferences with a value encrypted under a fixed AES/ECB key and not tied
        // to the device. After `onCreate` rebuilds the preferences, the value still reads back.
        a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().clear().putString(k,
                PreferenceCrypto.encrypt("AES/ECB/PKCS7Padding", "7O295QrvZ324XX4A51D3954zUUuUo=Z,", null, "old")).commit();
        a.onCreate();
        assertEquals("old", a.getPreferences().getSavedCredentials(a)[1]);
    }

    @Test
    public void proxy() {
        String k = "preference_str_proxy_password";
        p.setProxyPassword("px1", a);
        assertEquals("px1", p.getProxyPassword(a));
        assertFalse(new String(Base64.getDecoder().decode(p.readString(k, null, true))).contains("px1"));
        // Setting an empty password removes it, so the getter returns null rather than "".
        p.setProxyPassword("", a);
        assertNull(p.getProxyPassword(a));
        p.setProxyPassword("px2", a);
        assertEquals("px2", p.getProxyPassword(a));
        // An unset proxy port reads as -1, and so does a stored value that is not a number.
        assertEquals(-1, p.getProxyPort());
        p.writeString("preference_str_proxy_port", "x", true);
        assertEquals(-1, p.getProxyPort());
        // A plain, unencrypted stored value is still returned as it stands by a freshly built
        // instance.
        a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().clear().putString(k, "old").commit();
        assertEquals("old", new ClientPreferences(a).getProxyPassword(a));
    }

    @Test
    public void idleLock() throws Exception {
        p.setIdleLockCode("1234");
        // A new instance accepts the code, which shows that it was persisted, while a wrong code
        // is refused.
        assertTrue(new ClientPreferences(a).checkIdleLockCode("1234"));
        assertFalse(p.checkIdleLockCode("1235"));
        p.clearIdleLockCode();
        assertFalse(p.checkIdleLockCode("1234"));
        // With the secure flag off, a stored plain SHA-256 hex digest of the code is also
        // accepted.
        p.writeBoolean("preference_idle_lock_code_secure", false, true);
        p.writeString("preference_idle_lock_code", h("SHA-256", "1234"), true);
        assertTrue(p.checkIdleLockCode("1234"));
    }

    @Test
    public void appConfiguration() throws Exception {
        OrderItem i = new OrderItem("cmis:name", "Name", false, true);
        // The configuration is stored under its key URL and reads back with the same order items.
        // An unknown URL yields a default whose key is that URL and whose platform is `android`.
        p.saveMobileAppConfiguration(OrderSettings.fromJson("http://h/a", new JSONObject("{orderItems:[" + OrderItem.toJson(i) + "]}")));
        OrderSettings r = p.getMobileAppConfiguration("http://h/a");
        assertEquals("http://h/a", r.getKey());
        assertEquals(Arrays.asList(i), r.getOrderItems());
        r = p.getMobileAppConfiguration("http://h/b");
        assertEquals("http://h/b android", r.getKey() + " " + r.getPlatform());
        // The order-by item is saved against the stored login URL, and the client config's app
        // configuration returns the same item.
        p.setStoredLoginUrl("http://h/a");
        p.saveOrderByDefinition(i);
        assertEquals(i, p.getOrderByDefinition());
        assertEquals(i, a.getClientConfig().getAppConfiguration().getOrderByDefinition());
    }

    @Test
    public void deprecatedKeys() {
        // The key survives under the package's default version code and under version code 2; it
        // is removed only under version code 3.
        PackageInfo i = shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName());
        String k = "preference_idp_url";
        p.putString(k, "x");
        p.removeDeprecatedPreferences(a);
        assertEquals("x", p.getString(k, null));
        i.versionCode = 3;
        p.removeDeprecatedPreferences(a);
        assertNull(p.getString(k, null));
        p.putString(k, "x");
        i.versionCode = 2;
        p.removeDeprecatedPreferences(a);
        assertEquals("x", p.getString(k, null));
    }

    @Test
    public void deviceIdentity() throws Exception {
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        // The user hash stays null until a last user is set. It is then the SHA-512 hex of
        // `ANDROID_ID` followed by the user name, for example `a1d` + `bob`.
        assertNull(p.getUserHash(a));
        p.setLastUser("bob");
        assertEquals(h("SHA-512", "a1dbob"), p.getUserHash(a));
        String m = "02-00-00-00-00-00";
        // With nothing stored, `false` gives null and `true` gives the default replacement. The
        // lines below trace how each store or reset call changes what is read back.
        assertNull(p.getMacReplacement(a, false));
        assertEquals(m, p.getMacReplacement(a, true));
        p.setMacReplacement(m, true, a);
        assertEquals(m, p.getMacReplacement(a, false));
        p.setMacReplacement(m, false, a);
        assertNull(p.getMacReplacement(a, false));
        p.setMacReplacement("x", false, a);
        assertEquals("x", p.getMacReplacement(a, true));
        p.setMacReplacement("", true, a);
        assertNull(p.getMacReplacement(a, false));
        p.resetMacReplacement(a);
        assertEquals("a1d", p.getMacReplacement(a, false));
        // 13 is 5 plus 8. While file icons are off, the 8 bit is cleared (13 becomes 5, and 5
        // stays 5); once they are on, it is set (5 becomes 13).
        assertEquals(5, p.withFileIconFlag(13));
        assertEquals(5, p.withFileIconFlag(5));
        p.setShowFileIcon(true);
        assertEquals(13, p.withFileIconFlag(5));
    }
}
