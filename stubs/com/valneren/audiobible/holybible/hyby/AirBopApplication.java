/*
 * Stand-in for the AirBop push-messaging library's Application base. Push messaging is a
 * service that can't be had here: this base registers for nothing and receives nothing.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.Application;

public class AirBopApplication extends Application {
}
