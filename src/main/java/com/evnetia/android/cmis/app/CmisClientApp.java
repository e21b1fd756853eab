/*
 * Lazily creates one shared wrapper that starts and restarts telemetry against a monitoring URL
 * built from the client configuration and service properties. getApmUrl picks that URL in order: a
 * configured base URL, then a cloud-service template filled with the cloud service URL, then a
 * host template filled with the configured host name or the stored login URL. initApm sets its
 * static flag only after a successful setup, so a failed attempt is tried again on a later call,
 * while reInitApm recomputes the URL and re-runs setup on every call.
 */
package com.evnetia.android.cmis.app;

import com.faba5.android.utils.BaseApplication;
import com.faba5.android.utils.app.BaseClientApp;
import com.faba5.android.utils.common.StringUtils;
import com.faba5.android.utils.format.MessageFormatter;
import com.faba5.android.utils.log.Logger;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.auth.CloudServiceUrls;
import com.evnetia.android.cmis.client.config.ClientConfig;

/**
 * The main application instance for wrapping various classes.
 * 
 */
public class CmisClientApp extends BaseClientApp
{
	protected static final Logger log = Logger.getLogger(CmisClientApp.class);

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static CmisClientApp instance = null;
	/**
	 * Static, so it is shared by every caller; it turns true only when initTelemetry returns
	 * without throwing.
	 */
	private static boolean apmInitialized = false;

	protected CmisClientApp()
	{
	}

	public static CmisClientApp getInstance()
	{
		if (instance == null)
			instance = new CmisClientApp();

		return instance;
	}
	
	private ClientConfig getClientConfig()
	{
		return getApplication().getClientConfig();
	}

	public void initApm()
	{
		if (!apmInitialized)
		{
			final String apmUrl = getApmUrl();
			try
			{
				super.initTelemetry(apmUrl, getApplication().getApmSettings().get(0L));
				apmInitialized = true;
			}
			catch (Throwable e)
			{
				log.error("CmisClientApp::initAPM: failed to initialize app.telemetry...", e);
			}
		}
	}

	protected String getApmUrl()
	{
		String apmUrl = null;
		// A missing configuration counts as enabled; only a present configuration with telemetry
		// disabled leaves the result null.
		if (getClientConfig() == null || getClientConfig().isApmEnabled())
		{
			String apmBaseUrl;
			ClientConfig config = getClientConfig();
			if (config != null && config.getAppConfiguration() != null)
			{
				apmBaseUrl = getClientConfig().getApmBaseUrl();
			}
			else
			{
				apmBaseUrl = null;
			}

			// if no baseUrl has been set, create it from the cloud service url
			if (StringUtils.isEmpty(apmBaseUrl))
			{
				final String apmUrlPropName = "service.cmis.apmurl.cloud_service";
				final String baseUrlTemplate = getApplication().getServiceProperties().getProperty(apmUrlPropName);
				// apmUrl is filled only when the template exists; an empty cloud URL leaves the
				// base empty, so the host template is tried next.
				if (baseUrlTemplate != null)
					apmUrl = CloudServiceUrls.getCloudServiceUrl(getApplication());

				if (!StringUtils.isEmpty(apmUrl))
					apmBaseUrl = StringUtils.normalize(MessageFormatter.format(baseUrlTemplate, new Object[]{apmUrl}));
			}

			// otherwise build the apmUrl from the host name, or use the given one
			if (StringUtils.isEmpty(apmBaseUrl))
			{
				// With no configured or cloud-derived base, the result falls back to an empty
				// string rather than null when no template or host value is found.
				final String apmUrlTemplate = getApplication().getServiceProperties().getProperty("service.cmis.apmurl");

				if (apmUrlTemplate != null)
				{
					// Without a client configuration, apmUrl can still hold the cloud service URL
					// from the step above, and that value is then used as the host.
					if (getClientConfig() != null)
					{
						apmUrl = getClientConfig().getHostname();
					}

					// fall back to the stored login url
					if (StringUtils.isEmpty(apmUrl))
						apmUrl = getApplication().getPreferences().getLoginUrl();

					if (!StringUtils.isEmpty(apmUrl))
						apmUrl = MessageFormatter.formatHost(apmUrl, apmUrlTemplate);
					else
						apmUrl = "";
				}
				else
					apmUrl = "";
			}
			else
				apmUrl = apmBaseUrl;
		}

		return apmUrl;
	}

	protected CmisApplication getApplication()
	{
		return CmisApplication.getInstance();
	}

	public void reInitApm(long timeout)
	{
		final String apmUrl = getApmUrl();
		try // in case something fails...
		{
			// Unlike initApm, this ignores and never changes the apmInitialized flag.
			reinitTelemetry(apmUrl);
		}
		catch (Throwable e)
		{
			log.error("CmisClientApp::reInitAPM: failed to initialize app.telemetry...", e);
		}
	}
	
	@Override
	protected BaseApplication getBaseApplication()
	{
		return getApplication();
	}

}
