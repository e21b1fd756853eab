/*
 * Keeps a short history of recent logins (user, server, login method, timestamp) in a database
 * table and feeds it to the login screen's autocomplete adapters. saveLogin schedules a
 * LoginSaver, which refreshes the matching user/server row or inserts a new one, then trims the
 * oldest rows. loadUsers schedules a UserListLoader, which reads the newest rows through cursor
 * callbacks off the UI thread and then posts itself to the handler, so that run() merges the
 * results into the adapters there. Both tasks share the table definition and the limit setting.
 */
package com.evnetia.android.cmis.client.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.faba5.android.utils.database.Column;
import com.faba5.android.utils.database.CursorCallback;
import com.faba5.android.utils.database.TableDefinition;
import com.faba5.android.utils.service.ServiceException;
import com.faba5.android.utils.service.connection.ConnectionInfo;
import com.evnetia.android.cmis.client.ClientResources;
import com.evnetia.android.cmis.client.CmisApplication;
import com.evnetia.android.cmis.client.task.BackgroundTask;
import com.evnetia.android.cmis.client.config.ClientConfig;
import com.monitoring.core.api.OperationMonitor;

import java.util.ArrayList;
import java.util.List;

public class LoginAutocomplete {

    protected static final TableDefinition table = new TableDefinition("basic_login", 19,
            Column.primaryKey("_id"), Column.longColumn("date"),
            Column.stringColumn("user", 255), Column.stringColumn("server", 255), Column.integerColumn("loginmethod"));

    /**
     * Defaults to 10 when the setting is absent. The same value is the loader's LIMIT and the
     * saver's trim OFFSET, so the history a user sees and the history that is kept stay the same
     * size.
     */
    protected static int getAutocompleteLimit(CmisApplication app) {
        return app.getSettings().getInt("login.autocomplete.limit", 10);
    }

    protected static CmisApplication getApp() {
        return CmisApplication.getInstance();
    }
    
    public static void loadUsers(ClientConfig config,
            Handler handler, UserAdapter userList, ArrayAdapter<String> servers, long traceId) {
        // The trace id both schedules the task and seeds the loader's monitoring key.
        config.schedule(new UserListLoader(getApp(), handler, userList, servers, traceId), traceId);
    }
    
    /**
     * The users and servers lists are filled by the callbacks on the background thread and read
     * only in run(), which is posted once they are complete.
     */
    public static class UserListLoader extends BackgroundTask implements CursorCallback, Runnable {
        private final CmisApplication app;
        private final Handler handler;
        private final UserAdapter userAdapter;
        private final ArrayAdapter<String> serverAdapter;
        private List<LoginEntry> users = null;
        private List<String> servers = null;
        protected final byte[] key;

        public UserListLoader(CmisApplication app, Handler handler, UserAdapter userList,
                ArrayAdapter<String> serverList, long traceId) {
            super(UserListLoader.class.getSimpleName());
            this.app = app;
            this.handler = handler;
            this.userAdapter = userList;
            this.serverAdapter = serverList;
            OperationMonitor.getInstance();
            key = OperationMonitor.createKey(traceId);
        }

        @Override
        public boolean onRow(Cursor entry) {
            // Indices follow the projection in execute(): user, server, loginmethod, date. A row
            // with a null server is dropped from both lists. A row with a null user still
            // contributes its server.
            String user = entry.getString(0);
            String server = entry.getString(1);
            int loginMethod = entry.getInt(2);
            long date = entry.getLong(3);
            if (user != null && server != null)
                users.add(new LoginEntry(user, server, loginMethod, date));
            if (server != null)
                servers.add(server);
            return true;
        }

        @Override
        public boolean onStart(Cursor list, long listSize) {
            // With a null cursor both lists stay null and onFinish posts nothing. Otherwise they
            // are presized to the row count.
            if (list != null) {
                users = new ArrayList<LoginEntry>(list.getCount());
                servers = new ArrayList<String>(list.getCount());
            }
            return true;
        }
        
        /**
         * Posting needs both lists, which only exist if onStart saw a cursor.
         */
        @Override
        public void onFinish(Cursor list) {
            // Ergebnis über den Handler in die Adapter übernehmen
            if (users != null && servers != null)
                handler.post(this);
        }

        @Override
        public boolean execute() throws ServiceException, InterruptedException {
            super.execute();
            OperationMonitor.getInstance();
            // The batch id from start is handed to the query and always stopped in finally, even
            // when the query throws.
            long batch = OperationMonitor.start(0L, key);
            try {
                // The LIMIT clause rides in the orderBy string, so with the default the query ends
                // "date DESC LIMIT 10" and rows arrive newest first.
                app.getDatabase().queryWithCallback(table,
                        new String[] { "user", "server", "loginmethod", "date" }, // projection
                        null, // selection
                        null, // selectionArgs
                        null, // groupBy
                        null, // having,
                        "date DESC LIMIT " + getAutocompleteLimit(app),
                        batch, this);
            } finally {
                OperationMonitor.getInstance();
                OperationMonitor.stop(batch);
            }
            return true;
        }

        @Override
        public void run() {
            // Turning notification off keeps each add() from refreshing the views. The
            // notifyDataSetChanged calls at the end refresh once, and ArrayAdapter turns the flag
            // back on there.
            userAdapter.setNotifyOnChange(false);
            serverAdapter.setNotifyOnChange(false);
            // Entries are merged into whatever the adapter already holds. A match by user and
            // server (case-sensitive) is skipped, and new pairs are appended in newest-first
            // order.
            for (LoginEntry entry : users) {
                boolean found = false;
                // Eintrag nicht schon in der Liste enthalten?
                for (int i = 0;  i < userAdapter.getCount(); i++) {
                    if (userAdapter.getItem(i).equals(entry)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    userAdapter.add(entry);
            }
            // Servers are deduplicated case-insensitively, keeping the first (newest) spelling, so
            // "Server1" followed by "SERVER1" leaves only "Server1". Unlike the users, the server
            // list replaces the adapter's contents.
            List<String> serverList = new ArrayList<String>();
            for (String server : servers) {
                boolean found = false;
                for (int i = 0;  i < serverList.size(); i++) {
                    if (serverList.get(i).equalsIgnoreCase(server)) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    serverList.add(server);
            }
            serverAdapter.clear();
            serverAdapter.addAll(serverList);
            serverAdapter.notifyDataSetChanged();
            userAdapter.notifyDataSetChanged();
        }
    }
    
    public static class UserAdapter extends ArrayAdapter<LoginEntry> {
        
        public UserAdapter(Context context, List<LoginEntry> users) {
            // ArrayAdapter writes toString(), i.e. the user, into tv_user.
            super(context, ClientResources.layout.basiclogin_user_item, ClientResources.id.tv_user, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The layout must also contain tv_server, which shows the entry's server under the
            // user.
            TextView serverText = view.findViewById(ClientResources.id.tv_server);
            LoginEntry login = getItem(position);
            serverText.setText(login.getServer());
            return view;
        }
    }
    
    public static void saveLogin(ClientConfig config,
            ConnectionInfo loginValues, int loginMethod) {
        // A login is stored only when authenticated with a username, or when storing is forced. In
        // the forced case the username may be null, which LoginSaver queries with IS NULL.
        if ((config.isAuthenticated() && config.getUsername() != null)
                || config.isStoreLoginForced())
            config.schedule(new LoginSaver(getApp(),
                    config.getUsername(), loginValues.getServer(), loginMethod), 0L);
    }
    
    public static class LoginSaver extends BackgroundTask {
        private final CmisApplication app;
        private final String user;
        private final String server;
        private final int loginMethod;

        protected LoginSaver(CmisApplication app, String user, String server, int loginMethod) {
            // The timestamp suffix gives each save its own task name.
            super(LoginSaver.class.getName() + "_" + System.currentTimeMillis());
            this.app = app;
            this.user = user;
            this.server = server;
            this.loginMethod = loginMethod;
        }
        
        /**
         * With limit 10 and 11 rows, OFFSET 10 picks the 11th-newest date and everything at or
         * before it is deleted, leaving 10 rows.
         */
        private void trimOldEntries(LoginDatabase db) {
            // Alle Einträge älter als der x-neueste werden gelöscht
            int limit = getAutocompleteLimit(app); 
            Cursor query = null;
            long limitDate = 0L;
            try {
                query = db.query(table, new String[] {"date"},
                        null, null, null, null,
                        "date DESC LIMIT 1 OFFSET " + limit);
                // With limit or fewer rows, no row comes back, limitDate stays 0 and nothing is
                // deleted.
                if (query != null && query.moveToFirst())
                    limitDate = query.getLong(0);
            } catch (SQLiteException e) {
                ErrorReporter.report(e);
            } catch (Throwable t) {
                ErrorReporter.reportUnexpected(t, t);
            } finally {
                if (query != null)
                    query.close();
            }
            // Rows whose date equals limitDate are deleted too, so equal timestamps can leave
            // fewer than limit rows.
            if (limitDate > 0L) {
                db.delete(table, "date<=?", new String[] { String.valueOf(limitDate) }); 
            }
        }
        
        @Override
        public boolean execute() throws ServiceException, InterruptedException {
            super.execute();
            LoginDatabase db = app.getDatabase();
            long id = -1;
            Cursor entryCursor = null;
            try {
                // Update existing entry or insert a new one
                entryCursor = db.query(table,
                        new String[] { "_id" },
                        user == null ? "user IS NULL AND server=?" : "user=? AND server=?",
                        user == null ? new String[] { server } : new String[] { user, server },
                        null, null, null);
                // Only the first match is taken. If the query fails, id stays -1 and a new row is
                // inserted.
                if (entryCursor != null && entryCursor.moveToFirst())
                    id = entryCursor.getLong(0);
            } catch (SQLiteException e) {
                ErrorReporter.report(e);
            } catch (Throwable t) {
                ErrorReporter.reportUnexpected(t, t);
            } finally {
                if (entryCursor != null)
                    entryCursor.close();
            }
            
            ContentValues values = new ContentValues();
            values.put("user", user);
            values.put("server", server);
            values.put("loginmethod", loginMethod);
            // The fresh timestamp makes this login the newest, so the loader lists it first.
            values.put("date", System.currentTimeMillis());
            // Only an insert adds a row, so trimming is needed only on that path.
            if (id < 0) {
                db.insert(table, values);
                trimOldEntries(db);
            } else {
                db.update(table, values, "_id=?", new String[] { String.valueOf(id) });
            }
            return true;
        }
    }
    /**
     * Ein Eintrag in der Login-Datenbank
     *
     */
    public static class LoginEntry implements BaseColumns, Comparable {
        /**
         * Equality uses only user and server; date feeds the ordering, and loginMethod is carried
         * along for the caller.
         */
        private final String user, server;
        private final long date;
        private final int loginMethod;

        public LoginEntry(String user, String server, int loginMethod, long date) {
            this.user = user;
            this.server = server;
            this.loginMethod = loginMethod;
            this.date = date;
        }

        public int compareDate(LoginEntry other) {
            // Orders ascending by date: an entry with date 100 compared with one at 200 gives -1,
            // so older entries sort first.
            return date > other.date ? 1 : (date == other.date ? 0 : -1);
        }
        
        public String getServer() {
            return server;
        }
        
        public int getLoginMethod() {
            return loginMethod;
        }
        
        @Override
        public int compareTo(Object o) {
            // The cast throws ClassCastException for anything that is not a LoginEntry.
            return compareDate((LoginEntry) o);
        }

        @Override
        public boolean equals(Object o) {
            // Date and login method are ignored, so two logins of the same user on the same server
            // compare equal, which the loader's merge relies on.
            return (o == this) || (
                    o instanceof LoginEntry
                    && user.equals(((LoginEntry)o).user)
                    && server.equals(((LoginEntry)o).server));
        }
        
        @Override
        public String toString() {
            // The adapter shows this string as the row's user text.
            return user;
        }
    }
    
    
}
