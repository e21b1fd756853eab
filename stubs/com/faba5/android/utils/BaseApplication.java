// Stand-in for the faba5 Android utils library's BaseApplication: the members this app calls.
package com.faba5.android.utils;

import android.app.Application;

public abstract class BaseApplication extends Application {
}
