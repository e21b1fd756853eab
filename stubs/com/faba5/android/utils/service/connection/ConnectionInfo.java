// Stand-in for the faba5 Android utils library's ConnectionInfo: the members this app calls.
package com.faba5.android.utils.service.connection;

public class ConnectionInfo {
    private final String server;

    public ConnectionInfo(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }
}
