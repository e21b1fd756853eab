/*
 * Exposes ISharedService through a bound service so that callers can read and change this app's
 * cache entries, shared accesses, shared entry, search parameters and session state. Every binder
 * method uses the same frame. It starts an OperationMonitor trace from the caller's bytes and
 * records a start event on the storage tracer. It works only when isPermissionValid passes, and in
 * finally it records the end event and stops the trace. Writes that change what the UI shows call
 * refreshMainFragment. Some methods catch Exception and return null, false or nothing, while the
 * others let exceptions reach the caller after finally runs.
 */
package com.evnetia.android.cmis.client.service;

import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.IBinder;

import com.faba5.android.utils.log.Logger;
import com.faba5.android.utils.storage.Storage;
import com.faba5.android.utils.ui.base.ActivityBase;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.tasks.sharing.SharedItemUpdater;
import com.evnetia.android.cmis.client.activities.MainActivity;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.evnetia.android.cmis.client.auth.CloudServiceUrls;
import com.evnetia.android.cmis.client.auth.MainFragment;
import com.evnetia.android.cmis.client.auth.SearchFragment;
import com.evnetia.android.cmis.client.auth.access.SharedAccessEntry;
import com.evnetia.android.cmis.client.login.SharedAccessCache;
import com.evnetia.android.cmis.client.login.SharedAccessCache.AccessInfo;
import com.evnetia.android.cmis.client.service.aidl.ISharedService;
import com.evnetia.linkutils.CacheEntry;
import com.monitoring.core.api.OperationMonitor;
import com.progress.lock.core.ProgressLock;

import java.util.List;
import java.util.Objects;

public class SharedAccessService extends Service {

	private static final Logger LOG = Logger.getLogger(SharedAccessService.class);

	public static String SHARED_SERVICE_ACTION = "com.evnetia.android.cmis.client.service.SharedService";

	public static String SHARED_ACCESS_ACTION = "com.evnetia.android.cmis.client.service.SHARED_ACCESS";

	protected Storage getStorage() {
		return this.getApp().getStorage();
	}

	protected CmisApplication getApp() {
		return CmisApplication.getInstance();
	}

	/**
	 * A single binder instance returned by onBind to every client. Its methods reach app state
	 * through getApp() rather than through service fields.
	 */
	private final IBinder binder = new ISharedService.Stub() {
		// Returns null when no MainActivity is registered or when its content fragment is not a
		// MainFragment.
		private MainFragment getMainFragment() {
			ActivityBase activity = getApp().getActivity(MainActivity.class);
			if (activity instanceof MainActivity) {
				Fragment content = ((MainActivity) activity).getContentFragment();
				if (content instanceof MainFragment) {
					return (MainFragment) content;
				}
			}
			return null;
		}

		// Without a visible MainFragment, a repaint is flagged so the change appears when the UI
		// next resumes.
		private void refreshMainFragment() {
			MainFragment mainFragment = getMainFragment();
			if (mainFragment != null) {
				mainFragment.refresh();
			} else {
				getApp().getPreferences().enableRepaintOnResume();
			}
		}

		@Override
		public void addCacheEntries(List<CacheEntry> cacheEntries, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			// The finally block records the end event and stops this trace on every exit path,
			// including returns and swallowed exceptions.
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1003L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid() && (cacheEntries != null)) {
					List<CacheEntry> cacheEntriesCurrent = CacheEntry.load(SharedAccessService.this.getApplicationContext(),
							CacheEntry.DEFAULT_SCOPE);
					// Only entries not already stored get saved. Example: stored [a,b] and
					// incoming [b,c] leaves [c], which is saved and triggers a refresh. Incoming
					// [a] leaves an empty list, so nothing happens. removeAll modifies the
					// caller's list.
					if (!Objects.equals(cacheEntriesCurrent, cacheEntries)) {
						if (cacheEntriesCurrent != null) {
							cacheEntries.removeAll(cacheEntriesCurrent);
						}
						if (!cacheEntries.isEmpty()) {
							CacheEntry.save(getApp().getAppContext(), cacheEntries);
							// we may need to refresh...
							refreshMainFragment();
						}
					}
				}
			} catch (Exception e) {
				// Any failure while loading or saving is swallowed here, and the caller sees a
				// normal return.
				return;
			} finally {
				tracer.update(traceID, 1003L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
		}

		@Override
		public List<CacheEntry> getCacheEntries(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1002L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					// The loaded list is returned from inside try, and finally still runs before
					// the caller receives it.
					return CacheEntry.load(getApplicationContext(), CacheEntry.DEFAULT_SCOPE);
				}
			} catch (Exception e) {
				return null;
			} finally {
				tracer.update(traceID, 1002L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return null;
		}

		@Override
		public void setCurrentAccess(AccessInfo access, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1007L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid() && (access != null)) {
					AccessInfo oldAccess = SharedAccessCache.getCurrent();
					// applyAccess runs only for an access different from the current one, and the
					// refresh happens only when it returns true. With no catch here, its
					// exceptions propagate after finally.
					if ((!Objects.equals(oldAccess, access) && CloudServiceUrls.applyAccess(getApp(), access, false, traceID))) {
						// refresh has to be triggered...
						refreshMainFragment();
					}
				}
			} finally {
				tracer.update(traceID, 1007L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
		}

		@Override
		public AccessInfo getCurrentAccess(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1006L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					return SharedAccessCache.getCurrent();
				}
			} finally {
				tracer.update(traceID, 1006L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return null;
		}

		@Override
		public List<AccessInfo> getAllAccesses(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1005L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					return SharedAccessCache.getAll();
				}
			} finally {
				tracer.update(traceID, 1005L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return null;
		}

		@Override
		public void storeAccess(AccessInfo access, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1008L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid() && (access != null)) {
					// The cache entry is rebuilt from the access fields with the flag true. No
					// refresh follows.
					SharedAccessCache.store(getApp().getClientConfig(), true, access.getServerUrl(), access.getUserName(),
							access.getRepositoryId(), access.getAuthToken(), traceID);
				}
			} finally {
				tracer.update(traceID, 1008L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
		}

		@Override
		public void updateAccess(AccessInfo access, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1009L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid() && (access != null)) {
					// The whole update is delegated to SharedItemUpdater with the current client
					// config and this trace ID.
					SharedItemUpdater.update(getApp().getClientConfig(), getApp(), true, access, traceID);
				}
			} finally {
				tracer.update(traceID, 1009L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
		}

		@Override
		public SharedAccessEntry getSharedEntry(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1010L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					return SharedAccessEntry.load(getApp());
				}
			} catch (Exception e) {
				return null;
			} finally {
				tracer.update(traceID, 1010L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return null;
		}

		@Override
		public void setSharedEntry(SharedAccessEntry entry, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1011L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid() && (entry != null)) {
					// Comparing with the stored entry means an identical write neither saves nor
					// refreshes.
					SharedAccessEntry oldEntry = SharedAccessEntry.load(getApp());
					if (!Objects.equals(oldEntry, entry)) {
						entry.save(getApp(), traceID);
						refreshMainFragment();
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				tracer.update(traceID, 1011L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
		}

		@Override
		public boolean isConnected(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1012L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					ClientConfig session = getApp().getClientConfig();
					// False when there is no client config, when the check fails or on any
					// exception.
					return (session != null) && session.isConnected();
				}
			} catch (Exception e) {
				return false;
			} finally {
				tracer.update(traceID, 1012L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return false;
		}

		@Override
		public boolean activate(byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1013L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					ClientConfig session = getApp().getClientConfig();
					if (session != null) {
						// True once activate returns without throwing. No session or an exception
						// gives false.
						session.activate(true, traceID);
						return true;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				tracer.update(traceID, 1013L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return false;
		}

		@Override
		public boolean checkAccess(int del, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1001L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					// True only when the permission check passes and del is 1. Every other value
					// gives false.
					return del == 1;
				}
			} finally {
				tracer.update(traceID, 1001L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}
			return false;
		}

		@Override
		public void setSearch(String name, String product, String dataText, byte[] callingApp) {
			final ProgressLock tracer = getStorage().getTracer();
			OperationMonitor.getInstance();
			final long traceID = OperationMonitor.start(0L, callingApp);
			try {
				tracer.updateFormatted(traceID, 1004L, (byte) 50, (byte) 1, new Object[0]);
				if (isPermissionValid()) {
					ClientConfig session = getApp().getClientConfig();
					if (session != null) {
						// The third search parameter is always passed as null here.
						session.setSearchParameters(name, product, null, dataText);
					}
					MainFragment mainFragment = getMainFragment();
					if (mainFragment != null) {
						Handler handler = mainFragment.getHandler();
						// Only a SearchFragment gets message 5, carrying name, product and
						// dataText and delayed 200 ms. Other MainFragments only see the stored
						// session parameters.
						if (mainFragment instanceof SearchFragment) {
							handler.sendMessageDelayed(handler.obtainMessage(5, new String[] { name,
									product, dataText }), 200L);
						}
					}
				}
			} catch (Exception e) {
				return;
			} finally {
				tracer.update(traceID, 1004L, (byte) 50, (byte) 2);
				OperationMonitor.stop(traceID);
			}

		}

		private String getPermissionName() {
			return getApp().getSharedPermissionName();
		}

		// the shared permission must be signature protected, otherwise another package has declared it
		private boolean isPermissionValid() {
			try {
				// NameNotFoundException, raised when no installed package declares the permission,
				// makes the check fail. Only a protection level exactly equal to
				// PROTECTION_SIGNATURE passes, and any other level logs the declaring package and
				// denies.
				PermissionInfo info = getPackageManager().getPermissionInfo(getPermissionName(), 0);
				if (info.protectionLevel != PermissionInfo.PROTECTION_SIGNATURE) {
					LOG.warn("permission " + getPermissionName() + " hijacked by package: " + info.packageName);
					return false;
				}
				return true;
			} catch (PackageManager.NameNotFoundException ignored) {
				return false;
			}
		}
	};

	public SharedAccessService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
