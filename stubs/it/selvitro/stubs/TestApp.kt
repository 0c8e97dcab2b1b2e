/*
 * Stand-in for the device around the app: the Application that robolectric.properties names. It
 * installs the Android Keystore stand-in before any activity starts.
 */
package it.selvitro.stubs

import android.app.Application

class TestApp : Application() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        super.onCreate()
    }
}
