/*
 * Empty Application subclass that adds no behaviour of its own.
 */
package com.dralatro.studydownloadmanager;

import android.app.Application;

public class MyApplication extends Application {
}
