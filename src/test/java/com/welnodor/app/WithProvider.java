package com.welnodor.app;

import android.app.Activity;

import com.welnodor.stubs.AndroidKeyStoreStandIn;
import com.welnodor.stubs.ProviderServer;

import org.junit.After;
import org.junit.Before;

/** The app started by its launcher, with the device keystore and the provider stand-ins. */
abstract class WithProvider {
    ProviderServer provider;
    Activity home;
    AppRepository repo;

    @Before public void startApp() throws Exception {
        AndroidKeyStoreStandIn.install();
        provider = ProviderServer.start();
        home = AppStartTest.home();
        repo = ((ExpressApplication) home.getApplication()).repository;
    }

    @After public void stopProvider() { provider.stop(); }

    void addDemoAccount() { AccountsTest.addXtream(home, provider.address(), "demo", "demo123"); }
}
