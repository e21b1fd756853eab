/*
 * Keeps the client's settings as typed accessors over named preference keys, using either the
 * getString/putString calls or the readString/writeString calls that take a trailing true flag.
 * Login and proxy passwords are stored encrypted: the constructor makes sure each has a
 * transformation, a random pepper and an IV, and when it first creates the IV it migrates any
 * password already stored. Encryption prepends the pepper, joins a random seed with the Android
 * ID, and moves to the next transformation when one fails; decryption reverses this and strips the
 * pepper. It also holds the idle lock code as a salted derived key or iterated hash, plus per-key
 * mobile app configurations as JSON.
 */
package com.evnetia.android.cmis.client;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.faba5.android.utils.common.ByteEncoder;
import com.faba5.android.utils.common.HashUtils;
import com.faba5.android.utils.common.StringUtils;
import com.faba5.android.utils.config.mobile.model.OrderSettings;
import com.faba5.android.utils.prefs.BasePreferences;
import com.faba5.android.utils.prefs.PreferenceCrypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientPreferences extends BasePreferences {

    /**
     * Removed by removeDeprecatedPreferences, at most once per increase of the app version code.
     */
    private static final String[] deprecatedKeys = new String[]{
            "preference_login_oldurl",
            "preference_login_defined_by_version",
            "preference_old_login_url",
            "preference_idp_url"};

    /**
     * Cloud service, idle lock, login URL and proxy keys, including every parameter of the
     * encrypted proxy password.
     */
    public static final String[] clearAllKeys = new String[]{
            "preference_cb_clearall",
            "preference_cloud_service_name",
            "preference_cloud_service_url",
            "preference_btn_idle_lock",
            "preference_idle_lock_code",
            "preference_idle_lock_code_algorithm",
            "preference_idle_lock_code_secure",
            "preference_idle_lock_salt",
            "preference_str_login_url",
            "preference_str_proxy_url",
            "preference_cb_proxy_enabled",
            "preference_str_proxy_password",
            "preference_str_proxy_password_iv",
            "preference_str_proxy_password_pepper",
            "preference_str_proxy_password_seed",
            "preference_str_proxy_password_transformation",
            "preference_str_proxy_port",
            "preference_str_proxy_user"
    };


    /**
     * Storage must be set up by super before the password parameters are read. Both password
     * setups run on every construction but only create parameters when they are missing, and the
     * idle lock salt is created up front so checkIdleLockCode and setIdleLockCode always find one.
     */
    public ClientPreferences(Context context) {
        super(context, null);
        initLoginPassword(context);
        initProxyPassword(context);
        getOrCreateIdleLockSalt();
    }

    /**
     * Keeps the IV, so the next initLoginPassword creates a new transformation and pepper but
     * skips migration, because migration only runs when the IV is absent too.
     */
    private void clearLoginPasswordParams() {
        putString("preference_str_login_password_transformation",
                null);
        putString("preference_str_login_password_pepper",
                null);
        putString("preference_str_login_password_seed",
                null);
    }

    private String getLoginPasswordTransformation() {
        return getString("preference_str_login_password_transformation",
                null);
    }

    /**
     * Defaults to an empty string so that joining it with the password still works when no pepper
     * is stored.
     */
    private String getLoginPasswordPepper() {
        return getString("preference_str_login_password_pepper",
                "");
    }

    private String getLoginPasswordSeed() {
        return getString("preference_str_login_password_seed",
                null);
    }

    private String getLoginPasswordIv() {
        return getString("preference_str_login_password_iv",
                null);
    }

    /**
     * Like the login variant, this keeps the IV, so a later initProxyPassword renews the
     * parameters without migrating.
     */
    private void clearProxyPasswordParams() {
        writeString("preference_str_proxy_password_transformation", null, true);
        writeString("preference_str_proxy_password_pepper", null, true);
        writeString("preference_str_proxy_password_seed", null, true);
    }

    private String getProxyPasswordTransformation() {
        return readString("preference_str_proxy_password_transformation",
                null, true);
    }

    private String getProxyPasswordPepper() {
        return readString("preference_str_proxy_password_pepper",
                "", true);
    }

    private String getProxyPasswordSeed() {
        return readString("preference_str_proxy_password_seed",
                null, true);
    }

    private String getProxyPasswordIv() {
        return readString("preference_str_proxy_password_iv",
                null, true);
    }

    private void clearIdleLockSalt() {
        writeString("preference_idle_lock_salt", null, true);
    }

    /**
     * Creates and stores a salt from 64 random bytes on first use; afterwards the stored salt is
     * returned unchanged until clearIdleLockSalt removes it.
     */
    private String getOrCreateIdleLockSalt() {
        String salt = readString("preference_idle_lock_salt",
                null, true);
        if (salt == null) {
            salt = newRandomKey();
            writeString("preference_idle_lock_salt", salt, true);
        }
        return salt;
    }

    private String newRandomKey() {
        return randomHexString(64);
    }

    /**
     * Tries the stored transformation first. On an exception or an empty result it resets the key
     * for the IV, advances to PreferenceCrypto.nextTransformation and saves that as the current
     * transformation, so decryption later uses the one that finally worked. The loop ends on the
     * first non-empty output, when the chain runs out (null), or when encrypt returns an empty but
     * non-null string. Only a successful attempt's seed is kept; otherwise the seed is cleared and
     * null or an empty string is returned.
     */
    private String encryptLoginPassword(String pepper,
                                        Context context) {
        String transformation = getLoginPasswordTransformation();
        String iv = getLoginPasswordIv();

        String obfuscated = null;
        // fall back to the next transformation until one succeeds
        while (transformation != null && obfuscated == null) {
            // A null seed is used when PreferenceCrypto manages the key for this transformation
            // and IV; withDeviceId then also returns null.
            String seed = newSaltUnlessVerified(transformation, iv);
            try {
                obfuscated = PreferenceCrypto.encrypt(transformation,
                        withDeviceId(seed, context), iv, pepper);
                if (!StringUtils.isEmpty(obfuscated)) {
                    putString("preference_str_login_password_seed",
                            seed);
                    return obfuscated;
                }
            } catch (Exception ex) {
                // Drops any key held for this IV before the next transformation is tried.
                PreferenceCrypto.resetKey(iv);
            }
            transformation = PreferenceCrypto.nextTransformation(transformation);
            putString("preference_str_login_password_transformation",
                    transformation);
        }
        putString("preference_str_login_password_seed",
                null);
        return obfuscated;
    }

    /**
     * Appends the Android ID to the seed, so decryption must rebuild the same value on the same
     * device. A null or empty seed gives null, and if reading the ID throws, the seed is used
     * alone.
     */
    private String withDeviceId(String seed, Context context)
    {
        String ret = null;
        if (!StringUtils.isEmpty(seed))
        {
            try
            {
                ret = seed + getAndroidId(context);
            }
            catch (Exception e)
            {
                ret = seed;
            }
        }
        return ret;
    }

    /**
     * Proxy counterpart of encryptLoginPassword, with the same fallback chain, persisted through
     * writeString.
     */
    private String encryptProxyPassword(String pepper, Context context) {
        // Same stored-parameter lookup as the login variant, but read through the readString path
        // with the true flag.
        String transformation = getProxyPasswordTransformation();
        String iv = getProxyPasswordIv();

        String obfuscated = null;
        // fall back to the next transformation until one succeeds
        while (transformation != null && obfuscated == null) {
            String seed = newSaltUnlessVerified(transformation, iv);
            try {
                obfuscated = PreferenceCrypto.encrypt(transformation,
                        withDeviceId(seed, context), iv, pepper);
                if (!StringUtils.isEmpty(obfuscated)) {
                    writeString("preference_str_proxy_password_seed",
                            seed, true);
                    return obfuscated;
                }
            } catch (Exception ex) {
                PreferenceCrypto.resetKey(iv);
            }
            transformation = PreferenceCrypto.nextTransformation(transformation);
            writeString("preference_str_proxy_password_transformation",
                    transformation, true);
        }
        writeString("preference_str_proxy_password_seed",
                null, true);
        return obfuscated;
    }

    /**
     * Returns null when PreferenceCrypto reports the key as managed for this transformation and
     * IV; otherwise every call yields a fresh random seed, so each unmanaged encryption uses a new
     * seed.
     */
    private String newSaltUnlessVerified(String transformation, String iv) {
        String seed = null;
        if (!PreferenceCrypto.isKeyManaged(transformation, iv)) {
            seed = newRandomKey();
        }
        return seed;
    }

    /**
     * size counts random bytes before encoding, so randomHexString(16), used for the IVs, encodes
     * 16 bytes and randomHexString(66), used for peppers, encodes 66.
     */
    private String randomHexString(int size) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return ByteEncoder.encode(bytes, false).toString();
    }

    /**
     * Colons become hyphens, so aa:bb:cc is returned as aa-bb-cc; null results when there is no
     * Wi-Fi service, no connection info or no address.
     */
    private String getWifiMacAddress(Context context)
    {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        if (wifiManager != null)
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getMacAddress() != null) 
                macAddress = wifiInfo.getMacAddress().replace(':', '-');
        }
        return macAddress;
    }
    
    private String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * New parameters are created only when both the transformation and the pepper are absent: the
     * default transformation and a pepper from 66 random bytes. A new IV and migration of an
     * existing password follow only if the IV is also absent, which holds on first run but not
     * after clearLoginPasswordParams. Migration runs after the parameters are stored because
     * encryptLoginPassword reads them back.
     */
    private void initLoginPassword(Context context) {
        String transformation = getString("preference_str_login_password_transformation", null);
        String pepper = getString("preference_str_login_password_pepper", null);
        String iv = getString("preference_str_login_password_iv", null);
        if (pepper == null && transformation == null) {
            transformation = PreferenceCrypto.defaultTransformation();
            pepper = randomHexString(66);
            putString(
                    "preference_str_login_password_transformation",
                    transformation);
            putString("preference_str_login_password_pepper",
                    pepper);

            if (iv == null) {
                iv = randomHexString(16);
                putString("preference_str_login_password_iv", iv);
                migrateLoginPassword(context);
            }
        }
    }

    /**
     * Proxy counterpart of initLoginPassword, stored through writeString; setProxyPassword also
     * calls it to restore parameters after a clear.
     */
    private void initProxyPassword(Context context) {
        String transformation = readString("preference_str_proxy_password_transformation", null, true);
        String pepper = readString("preference_str_proxy_password_pepper", null, true);
        String iv = readString("preference_str_proxy_password_iv", null, true);
        if (pepper == null && transformation == null) {
            transformation = PreferenceCrypto.defaultTransformation();
            pepper = randomHexString(66);
            writeString(
                    "preference_str_proxy_password_transformation",
                    transformation, true);
            writeString("preference_str_proxy_password_pepper",
                    pepper, true);

            if (iv == null) {
                iv = randomHexString(16);
                writeString("preference_str_proxy_password_iv", iv, true);
                migrateProxyPassword(context);
            }
        }
    }

    /**
     * Rewrites the stored login password into the current format. The converter keeps each key
     * name, decrypts the old value with fixed AES/ECB parameters, prepends the current pepper and
     * re-encrypts through encryptLoginPassword. A null old value maps to null. The key name is
     * resolved through getProfileKey.
     */
    private void migrateLoginPassword(final Context context) {

        BasePreferences.ValueConverter decrypter = new BasePreferences.ValueConverter() {
            @Override
            public String convertKey(String key) {
                return key;
            }

            @Override
            public Object convertValue(Object obj) {
                String ret = null;
                if (obj != null) {
                    // decode the value stored in the old format first
                    String obfuscated = PreferenceCrypto.decrypt(
                            "AES/ECB/PKCS7Padding",
                            "7O295QrvZ324XX4A51D3954zUUuUo=Z,", null,
                            obj.toString());
                    String pepper = getLoginPasswordPepper()
                            + obfuscated;
                    ret = encryptLoginPassword(pepper, context);
                }
                return ret;
            }
        };

        String passwd = getProfileKey("preference_str_login_password");
        migrateValues(null, null,
                new String[]{passwd}, decrypter);
    }

    /**
     * Unlike the login migration, the old proxy value is taken as it stands: the pepper is
     * prepended and the result encrypted directly, under the raw key name without getProfileKey.
     */
    private void migrateProxyPassword(final Context context) {

        BasePreferences.ValueConverter decoder = new BasePreferences.ValueConverter() {
            @Override
            public String convertKey(String key) {
                return key;
            }

            @Override
            public Object convertValue(Object obj) {
                String ret = null;
                if (obj != null) {
                    String pepper = getProxyPasswordPepper()
                            + obj.toString();
                    ret = encryptProxyPassword(pepper, context);
                }
                return ret;
            }
        };

        String passwd = "preference_str_proxy_password";
        migrateValues(null, null,
                new String[]{passwd}, decoder);
    }

    /**
     * A stored value wins; otherwise the service property supplies the default, which may itself
     * be null.
     */
    public String getPublicCloudServiceUrl() {
        String defaultvalue = CmisApplication.getInstance().getServiceProperties()
                .getProperty("service.cmis.login_public_cloud_service_url");
        return readString("preference_public_cloud_service_url",
                defaultvalue, true);
    }

    public String getCloudServiceName() {
        return readString("preference_cloud_service_name",
                null, true);
    }

    public String getCloudServiceUrl() {
        return readString("preference_cloud_service_url",
                null, true);
    }

    public boolean isProxyAllowedByCloudService() {
        return getBoolean("preference_proxy_allowed_by_cloud_service", false);
    }

    public String getLoginUrl() {
        return getString("preference_login_url",
                null);
    }

    public String getCheckVersionUrl() {
        return getString("preference_check_version_url",
                null);
    }

    /**
     * Stored preference first, then the service property service.app.idleTimeout, then 300.
     */
    public int getIdleTimeout() {
        int defaultvalue = CmisApplication.getInstance().getServiceProperties()
                .getIntProperty("service.app.idleTimeout", 300);
        return getInt("preference_idle_timeout",
                defaultvalue);
    }

    public boolean isIdleLockEnabled() {
        return readBoolean("preference_btn_idle_lock",
                false, true);
    }

    public void disableIdleLock() {
        writeBoolean("preference_btn_idle_lock",
                false, true);
    }

    /**
     * Clearing the salt as well means the next setIdleLockCode or check creates a new salt; the
     * algorithm and secure flag stay as they were.
     */
    public void clearIdleLockCode() {
        writeString("preference_idle_lock_code",
                null, true);
        clearIdleLockSalt();
    }

    public boolean isLoggerEnabled() {
        return getBoolean(
                "preference_logger_enabled", false);
    }

    public boolean isTrustServer() {
        return getBoolean("preference_trust_server",
                false);
    }

    public void clearLoginUsername() {
        putString("preference_str_login_username", null);
    }

    public void clearLoginPassword() {
        // Only transformation, pepper and seed are cleared with the password; the IV stays.
        putString("preference_str_login_password",
                null);
        clearLoginPasswordParams();
    }

    public void clearCertificate() {
        setChooseCertificate(null);
    }

    public void clearSamlCertificate() {
        setSamlCertificate(null);
    }

    public String getStoredLoginUrl() {
        return getString("preference_str_login_url",
                null);
    }

    public boolean isAlwaysEnabled() {
        return true;
    }

    public boolean isLoginAuto() {
        return getBoolean("preference_login_auto", false);
    }

    public int getLoginMethod() {
        return getInt("preference_str_login_method", 1);
    }

    public boolean isLoginSaveCredentials() {
        return getBoolean(
                "preference_login_save_credentials", false);
    }

    public boolean isProxyEnabled() {
        return readBoolean("preference_cb_proxy_enabled", false, true);
    }

    public String getProxyUrl() {
        return readString("preference_str_proxy_url", null, true);
    }

    /**
     * Returns -1 when the value is unset or not an integer, which matches setProxyPortValue
     * storing null for -1.
     */
    public int getProxyPort() {
        String value = readString("preference_str_proxy_port", null, true);
        int port = -1;
        if (value != null) {
            try {
                port = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                port = -1;
            }
        }
        return port;
    }

    public String getProxyUser() {
        return readString("preference_str_proxy_user", null, true);
    }

    public boolean isClearAll() {
        return readBoolean("preference_cb_clearall", false, true);
    }

    public boolean isOfflineEnabled() {
        return getBoolean("preference_offline_enabled",
                false);
    }

    /**
     * Sets or clears bit 8 to match isShowFileIcon; the XOR runs only when the bit is set, so it
     * always clears and never toggles. Example: flags 13 (8+4+1) gives 13|8 = 13 with the option
     * on and 13^8 = 5 with it off.
     */
    public int withFileIconFlag(int flags) {
        if (isShowFileIcon()) {
            flags = flags | 8;
        } else if ((flags & 8) == 8) {
            flags ^= 8;
        }
        return flags;
    }

    /**
     * Null without a context or without a last user; otherwise the SHA-512 of the Android ID
     * followed by the last user name, so the same user hashes differently on another device.
     */
    public String getUserHash(Context context) {
        if (context == null) {
            return null;
        }
        String lastUser = getLastUser();
        if (lastUser == null) {
            return null;
        }
        String androidID = getAndroidId(context);
        return HashUtils.hash(androidID + getLastUser(),
                "SHA-512");
    }

    /**
     * A stored replacement wins; the Wi-Fi MAC is read only when nothing is stored and
     * substituteIfNotSet is true.
     */
    public String getMacReplacement(Context context, boolean substituteIfNotSet)
    {
        String macAddress = readString("preference_mac_replacement", null, true);
        if (macAddress == null && substituteIfNotSet) {
            macAddress = getWifiMacAddress(context);
        }
        return macAddress;
    }

    /**
     * Persists the definition first, then mirrors it into the live app configuration only if a
     * client config with an app configuration is loaded. A JSON failure stores null.
     */
    public void saveOrderByDefinition(OrderSettings.OrderItem orderByDefinition) {
        JSONObject obj = null;
        try {
            obj = OrderSettings.OrderItem.toJson(orderByDefinition);
        } catch (JSONException e) {
        }
        putString(
                "preference_mobileappconfiguration_orderbydefinition",
                obj != null ? obj.toString() : null);
        if (CmisApplication.getInstance().getClientConfig() == null || CmisApplication.getInstance().getClientConfig().getAppConfiguration() == null) {
            return;
        }
        CmisApplication.getInstance().getClientConfig().getAppConfiguration().setOrderByDefinition(orderByDefinition);
    }

    /**
     * Nothing is written for a null configuration, an empty key or a null JSON result. Otherwise
     * platform, type and JSON are written under prefixes suffixed with the configuration key, and
     * getMobileAppConfiguration reads the JSON entry back by that same suffix.
     */
    public void saveMobileAppConfiguration(OrderSettings mobileAppConfiguration) {
        if (mobileAppConfiguration == null) {
            return;
        }
        String key = mobileAppConfiguration.getKey();
        if (!StringUtils.isEmpty(key)) {
            JSONObject config = mobileAppConfiguration.toJson();
            if (config != null) {
                writeString(
                        "preference_mobileappconfiguration_platform_prefix_"
                                + key, mobileAppConfiguration.getPlatform(), true);
                writeString(
                        "preference_mobileappconfiguration_type_prefix_" + key,
                        mobileAppConfiguration.getType(), true);
                writeString(
                        "preference_mobileappconfiguration_json_prefix_" + key,
                        config.toString(), true);
            }
        }
    }

    /**
     * Removal runs only when the current version code exceeds the recorded one (0 if none), and
     * that version is then recorded. For example, stored 41 and current 42 removes the keys and
     * stores 42, and a later launch with 42 skips removal.
     */
    public void removeDeprecatedPreferences(CmisApplication parent) {
        int lastVersionCodeWhenDeprecationsWereRemoved = readInt(
                "preference_deprecated_removed_for_version", 0,true);

        int currentVersionCode = parent.getVersionCode();
        boolean newerVersionCode = currentVersionCode > lastVersionCodeWhenDeprecationsWereRemoved;
        if (newerVersionCode)
        {
            removeKeys(deprecatedKeys);

            writeInt("preference_deprecated_removed_for_version",
                    currentVersionCode, true);
        }
    }

    /**
     * An empty or null password clears the stored value and its parameters. Otherwise
     * initProxyPassword recreates any cleared parameters before pepper plus password is encrypted;
     * if every transformation fails, null or an empty string is written.
     */
    public void setProxyPassword(String password, Context context) {
        if (StringUtils.isEmpty(password)) {
            password = null;
            clearProxyPasswordParams();
        } else {
            initProxyPassword(context);
            password = encryptProxyPassword(getProxyPasswordPepper() + password,
                    context);
        }

        writeString("preference_str_proxy_password", password, true);
    }

    /**
     * The parent is notified before the new value is stored, so reading getCertificateEncryption
     * inside that callback still returns the previous value.
     */
    public void setCertificateEncryption(String enc,
                                         CmisApplication parent) {
        parent.onCertificateEncryptionChanged();
        putString("preference_btn_security_choose_cert_encryption",
                enc);
    }

    /**
     * When credentials are not saved, user name and password are both written as null, but the URL
     * and login method are still stored. Saving runs initLoginPassword first so cleared parameters
     * exist before encryption.
     */
    public void saveLoginCredentials(String user, String password, String url, int loginMethod, boolean saveCredentials, Context context) {
        setSaveCredentials(saveCredentials);

        if (saveCredentials) {
            initLoginPassword(context);
            password = encryptLoginPassword(getLoginPasswordPepper() + password, context);
        } else {
            password = null;
            clearLoginPasswordParams();
            user = null;
        }

        String[] keys = new String[]{"preference_str_login_username",
                "preference_str_login_password",
                "preference_str_login_url"};
        String[] values = new String[]{user, password, url};

        putStrings(keys, values);
        setLoginMethod(loginMethod);
    }

    /**
     * When the replacement is disabled, a value equal to the current Wi-Fi MAC is dropped, and
     * empty values become null, so null is written in both cases.
     */
    public void setMacReplacement(String macAddress, boolean macAddressEnabled, Context context)
    {
        if (!macAddressEnabled && StringUtils.isEqual(macAddress, getWifiMacAddress(context)))
            macAddress = null;
        
        if (macAddress == null || StringUtils.isEmpty(macAddress))
            macAddress = null;

        writeString("preference_mac_replacement", macAddress, true);
    }

    public void setShowFileIcon(boolean showfileicon) {
        putBoolean(
                "preference_cb_showfileicon_value", showfileicon);
    }

    public boolean isAutomaticOfflineMode() {
        return readBoolean("preference_test_automatic_offline_mode",
                false, true);
    }

    public int[] getSupportedLoginMethods() {
        return new int[]{1, 2};
    }

    public OrderSettings getCurrentConfiguration() {
        return getMobileAppConfiguration(getStoredLoginUrl());
    }

    /**
     * A missing or empty entry gives null; unparsable JSON leaves json null, which is still passed
     * to OrderItem.fromJson.
     */
    public OrderSettings.OrderItem getOrderByDefinition() {
        String key = "preference_mobileappconfiguration_orderbydefinition";
        String configString = getString(key,
                null);
        OrderSettings.OrderItem ret = null;
        if (!StringUtils.isEmpty(configString)) {
            JSONObject json = null;
            try {
                json = new JSONObject(configString);
            } catch (JSONException e) {
            }
            ret = OrderSettings.OrderItem.fromJson(json);
        }

        return ret;
    }

    public void setIdleTimeout(int timeout) {
        putInt("preference_idle_timeout", timeout);
    }

    /**
     * Passes the Android ID with the replacement disabled, so it is stored unless it equals the
     * Wi-Fi MAC.
     */
    public void resetMacReplacement(Context context) {
        String macAddress = getAndroidId(context);
        setMacReplacement(macAddress, false, context);
    }

    public void resetCertificateEncryption(
            CmisApplication parent) {
        setCertificateEncryption(null, parent);
    }

    public void setSamlAutologin(boolean autologin) {
        putBoolean(
                "preference_btn_security_choose_cert_autologin_saml_value",
                autologin);
    }

    public void setLoginMethod(int loginMethod) {
        putInt("preference_str_login_method", loginMethod);
    }

    public void setIconUrl(String id, String iconUrl) {
        if (iconUrl != null) {
            putString(
                    "preference_str_iconurl_" + id, iconUrl);
        } else {
            remove(
                    "preference_str_iconurl_" + id);
        }
    }

    public void setAutoDecrypt(boolean autoDecrypt) {
        putBoolean(
                "preference_cb_autodecrypt_value", autoDecrypt);
    }

    /**
     * Returns five strings: user name, decrypted password, stored login URL, login method and the
     * save flag. Decryption mirrors encryptLoginPassword with the stored transformation, the seed
     * joined with the Android ID, and the IV. The pepper is then removed with replace, which
     * strips every occurrence of it, not just the leading one. An IllegalArgumentException yields
     * a null password while the other fields are still filled.
     */
    public String[] getSavedCredentials(Context context) {
        String[] str = new String[5];
        String pw = null;
        String obfuscated = null;
        try {
            obfuscated = getString("preference_str_login_password",
                    null);

            if (!StringUtils.isEmpty(obfuscated)) {
                String transformation = getLoginPasswordTransformation();
                String seed = getLoginPasswordSeed();
                String iv = getLoginPasswordIv();
                pw = PreferenceCrypto.decrypt(transformation,
                        withDeviceId(seed, context), iv, obfuscated);
                if (pw != null) {
                    pw = pw.replace(getLoginPasswordPepper(),
                            "");
                }
            } else {
                pw = null;
            }
        } catch (IllegalArgumentException e) {
            pw = null;
        }
        str[0] = getString("preference_str_login_username",
                null);
        str[1] = pw;
        str[2] = getStoredLoginUrl();
        str[3] = getLoginMethod() + "";
        str[4] = isLoginSaveCredentials() + "";
        return str;
    }

    /**
     * Proxy counterpart of the password part of getSavedCredentials, reading every parameter
     * through readString.
     */
    public String getProxyPassword(Context context) {
        String pw = null;
        String obfuscated = null;
        try {
            obfuscated = readString("preference_str_proxy_password", null, true);

            if (!StringUtils.isEmpty(obfuscated)) {
                String transformation = getProxyPasswordTransformation();
                String seed = getProxyPasswordSeed();
                String iv = getProxyPasswordIv();
                pw = PreferenceCrypto.decrypt(transformation,
                        withDeviceId(seed, context), iv, obfuscated);
                if (pw != null) {
                    pw = pw.replace(getProxyPasswordPepper(), "");
                }
            } else {
                pw = null;
            }
        } catch (IllegalArgumentException e) {
            pw = null;
        }
        return pw;
    }

    /**
     * -1 means no port: null is stored, which getProxyPort reads back as -1.
     */
    public void setProxyPortValue(int proxyPortValue) {
        String portValue = null;
        if (proxyPortValue != -1) {
            portValue = proxyPortValue + "";
        }
        writeString("preference_str_proxy_port", portValue, true);
    }

    public boolean isSupportShake() {
        return readBoolean("preference_cb_support_shake_value",
                true, true);
    }

    public void setSupportShake(boolean bool) {
        writeBoolean(
                "preference_cb_support_shake_value", bool,true);
    }

    public String getChooseCertificate() {
        return getString("preference_btn_security_choose_cert",
                null);
    }

    public void setChooseCertificate(String key) {
        putString("preference_btn_security_choose_cert", key);
    }

    public boolean isSupportScreenshot() {
        return readBoolean("preference_cb_support_screenshot_value",
                true, true);
    }

    public void setSupportScreenshot(boolean bool) {
        writeBoolean(
                "preference_cb_support_screenshot_value", bool,true);
    }

    public String getSamlCertificate() {
        return getString("preference_btn_security_choose_cert_saml",
                null);
    }

    public void setSamlCertificate(String chooseCertificate) {
        putString("preference_btn_security_choose_cert_saml",
                chooseCertificate);
    }

    public boolean isUseAspects() {
        return getBoolean("preference_use_aspects", false);
    }

    public void setUseAspects(boolean useaspects) {
        putBoolean("preference_use_aspects",
                useaspects);
    }

    public String getLastStorageId() {
        return getString("preference_last_storage_id",
                null);
    }

    public void setLastStorageId(String laststorageid) {
        putString("preference_last_storage_id",
                laststorageid + "");
    }

    public void setProxyAllowedByCloud(boolean allowed) {
        putBoolean("preference_proxy_allowed_by_cloud_service",
                allowed);
    }

    public boolean isRepaintOnResume() {
        return readBoolean("preference_repaint_on_resume", false,
                true);
    }

    /**
     * The prefix is prepended to the key name, so each prefix reads its own entry.
     */
    public String getDeviceBindingByPrefix(String prefix) {
        return readString(prefix + "preference_device_binding", null, true);
    }

    public void enableRepaintOnResume() {
        writeBoolean("preference_repaint_on_resume", true, true);
    }

    public void setIdleLockEnabled(boolean lock) {
        writeBoolean("preference_btn_idle_lock", lock, true);
    }

    public void disableRepaintOnResume() {
        writeBoolean("preference_repaint_on_resume", false, true);
    }

    public void setDeviceBinding(String userhash) {
        putString("preference_device_binding", userhash);
    }

    public void setLoggerEnabled(boolean enable) {
        putBoolean("preference_logger_enabled", enable);
    }

    public String getLastUserByPrefix(String prefix) {
        return readString(prefix + "preference_last_user", null, true);
    }

    public void setTrustServer(boolean trustserver) {
        putBoolean("preference_trust_server",
                trustserver);
    }

    public boolean isShowFileIcon() {
        return getBoolean("preference_cb_showfileicon_value",
                false);
    }

    public void setLastUser(String lastuser) {
        putString("preference_last_user", lastuser + "");
    }

    public void setSaveCredentials(boolean login_save_credentials) {
        putBoolean("preference_login_save_credentials", login_save_credentials);
    }

    public void setLoginAuto(boolean loginAuto) {
        putBoolean("preference_login_auto", loginAuto);
    }

    public boolean isAutoDecrypt() {
        return getBoolean("preference_cb_autodecrypt_value",
                true);
    }

    /**
     * Recomputes the code the way setIdleLockCode stored it. With the secure flag set, HASH_OWN
     * means 5000 rounds of HashUtils.digest over salt plus code, and any other stored algorithm
     * derives a key with that algorithm and the salt, printed in hex. Without the flag, a plain
     * SHA-256 of the code is compared. A missing algorithm or a failed derivation leaves the
     * computed code null.
     */
    public boolean checkIdleLockCode(String given) {
        String idleLockCode = null;
        boolean secureIdleLockCode = readBoolean("preference_idle_lock_code_secure", false, true);
        if (secureIdleLockCode) {
            String salt = getOrCreateIdleLockSalt();
            String code = null;
            String algorithm = readString("preference_idle_lock_code_algorithm", null, true);
            if (algorithm != null) {
                if (StringUtils.isEqual(algorithm, "HASH_OWN")) {
                    int cycles = 5000;
                    code = salt + given;
                    for (int i = 0; i < cycles; i++) {
                        code = HashUtils.digest(code);
                    }
                } else {
                    SecretKey secretKey = HashUtils.deriveKey(algorithm, given, salt.getBytes(StandardCharsets.UTF_8));
                    if (secretKey != null) {
                        // new BigInteger reads the key bytes as a signed number, so leading zero
                        // bytes vanish and a set top bit prints with a minus sign; for example
                        // bytes 00 1f give 1f and a single ff gives -1. setIdleLockCode formats
                        // the same way, so both sides match.
                        code = String.format("%x", new BigInteger(secretKey.getEncoded()));
                    } else {
                        code = null;
                    }
                }
            }
            idleLockCode = code;
        } else {
            idleLockCode = HashUtils.hash(given, "SHA-256");
        }

        return StringUtils.isEqual(readString("preference_idle_lock_code", null, true), idleLockCode);
    }

    /**
     * Passes no algorithm to deriveKey and stores the name the returned key reports, which
     * checkIdleLockCode passes back to deriveKey. The salt is created first if it is missing, and
     * the secure flag is written last, after code and algorithm.
     */
    public void setIdleLockCode(String given) {
        String code = null;
        String salt = getOrCreateIdleLockSalt();
        String algorithm;
        SecretKey secretKey = HashUtils.deriveKey(null, given, salt.getBytes(StandardCharsets.UTF_8));
        if (secretKey != null) {
            code = String.format("%x", new BigInteger(secretKey.getEncoded()));
            algorithm = secretKey.getAlgorithm();
        } else {
            // no key derivation available: iterate the own hash instead
            int cycles = 5000;
            // code starts as salt followed by the given code, and each of the 5000 rounds digests
            // the previous output.
            code = salt + given;
            for (int i = 0; i < cycles; i++) {
                code = HashUtils.digest(code);
            }
            algorithm = "HASH_OWN";
        }

        writeString("preference_idle_lock_code", code, true);
        writeString("preference_idle_lock_code_algorithm", algorithm, true);
        writeBoolean("preference_idle_lock_code_secure", true, true);
    }

    public void setStoredLoginUrl(String loginurl) {
        putString("preference_str_login_url", loginurl);
    }

    public String getLoginUrlByPrefix(String prefix) {
        return readString(prefix + "preference_str_login_url", null, true);
    }

    public void clearDeviceBinding() {
        putString("preference_device_binding",
                null);
    }

    public void setCloudServiceName(String cloudServiceName) {
        writeString("preference_cloud_service_name", cloudServiceName, true);
    }

    public String getLastUser() {
        return getString("preference_last_user",
                null);
    }

    public void setCloudServiceUrl(String cloudServiceUrl) {
        writeString("preference_cloud_service_url", cloudServiceUrl, true);
    }

    public void setProxyUrl(String proxyUrl) {
        writeString("preference_str_proxy_url", proxyUrl, true);
    }

    public void setProxyUser(String proxyUser) {
        writeString("preference_str_proxy_user", proxyUser, true);
    }

    public String getUseAspectsUrl() {
        return getString("preference_use_aspects_url",
                null);
    }

    public void setUseAspectsUrl(String url) {
        putString("preference_use_aspects_url", url);
    }

    public String getIconUrl(String name) {
        return getString("preference_str_iconurl_" + name,
                null);
    }

    public void setCheckVersionUrl(String checkVersionUrl) {
        putString("preference_check_version_url", checkVersionUrl);
    }

    public void setPublicCloudServiceName(String cloudServiceName) {
        writeString("preference_public_cloud_service_name", cloudServiceName, true);
    }

    public void setPublicCloudServiceUrl(String cloudServiceUrl) {
        writeString("preference_public_cloud_service_url", cloudServiceUrl, true);
    }

    public String getPublicCloudServiceName() {
        String defaultvalue = CmisApplication.getInstance().getServiceProperties()
                .getProperty("service.cmis.login_public_cloud_service_name");
        return readString("preference_public_cloud_service_name", defaultvalue, true);
    }

    public void setProxyEnabled(boolean b) {
        writeBoolean("preference_cb_proxy_enabled", b, true);
    }

    /**
     * An empty login URL gives null, a missing entry gives a fresh OrderSettings for that URL, and
     * unparsable JSON passes null to fromJson.
     */
    public OrderSettings getMobileAppConfiguration(String loginUrl) {
        if (!StringUtils.isEmpty(loginUrl)) {
            String prefix = "preference_mobileappconfiguration_json_prefix_";
            String key = prefix + loginUrl;

            String config = readString(key, null, true);

            if (!StringUtils.isEmpty(config)) {

                JSONObject json = null;
                try {
                    json = new JSONObject(config);
                } catch (JSONException e) {
                }

                return OrderSettings.fromJson(loginUrl,
                        json);
            } else {
                return OrderSettings.create(loginUrl);
            }
        }
        return null;
    }

    public void setOfflineEnabled(boolean offlineEnabled) {
        putBoolean("preference_offline_enabled", offlineEnabled);
    }

    /**
     * Tells a never-set value apart from false; clearSamlAutologin removes the key to return to
     * that unset state.
     */
    public boolean hasSamlAutologin() {
        return contains("preference_btn_security_choose_cert_autologin_saml_value");
    }

    public void setAutomaticOfflineMode(boolean testAutomaticOfflineMode) {
        writeBoolean("preference_test_automatic_offline_mode", testAutomaticOfflineMode, true);
    }

    public boolean isSamlAutologinEnabled() {
        return getBoolean("preference_btn_security_choose_cert_autologin_saml_value", false);
    }

    public void clearSamlAutologin() {
        remove("preference_btn_security_choose_cert_autologin_saml_value");
    }

    public String getCertificateEncryption() {
        return getString("preference_btn_security_choose_cert_encryption", null);
    }

    public void setLoginUrl(String loginUrl) {
        putString("preference_login_url", loginUrl);
    }


}
