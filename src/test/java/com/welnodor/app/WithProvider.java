package com.welnodor.app;

import android.app.Activity;

import com.welnodor.stubs.AndroidKeyStoreStandIn;
import com.welnodor.stubs.ProviderServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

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

    /** Players left running would outlive the test's app; they are stopped (and released) at its end. */
    private final List<ActivityController<PlayerActivity>> players = new ArrayList<>();

    ActivityController<PlayerActivity> opened(ActivityController<PlayerActivity> player) {
        players.add(player);
        return player;
    }

    @After public void stopPlayersAndProvider() {
        for (ActivityController<PlayerActivity> player : players) player.pause().stop();
        provider.stop();
    }

    void addDemoAccount() { AccountsTest.addXtream(home, provider.address(), "demo", "demo123"); }
}
