/*
 * Application subclass that adds no behaviour of its own.
 */
package com.telbetia.ipaddress;

import android.app.Application;

public class App extends Application {
}
