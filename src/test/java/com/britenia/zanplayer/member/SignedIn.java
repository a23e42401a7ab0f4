package com.britenia.zanplayer.member;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.mainpage.FragmentPageMine;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.main.MainActivity;
import com.zms.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/** The lists' tests' start: MainActivity on wifi, signed in as tester through LoginHelper; the server's view. */
public final class SignedIn {

    /** The last started MainActivity's controller. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        LoginHelper login = LoginHelper.getInstance(app);
        if (!login.hasBduss()) {
            login.loginWithPassword(app, "tester", "test1234", "", "");
        }
        HostApplication.waitFor(login::hasBduss);
        return main;
    }

    /** A view of the Mine tab. */
    public static View mine(MainActivity main, int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentPageMine) {
                return f.getView().findViewById(id);
            }
        }
        throw new AssertionError("no Mine tab");
    }

    /** A view of the page open over the tabs. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T page(MainActivity main, int id) {
        return (T) main.findViewById(R.id.framelayout_pagecontainer).findViewById(id);
    }

    /** What the stand-in server answers the signed-in user for path (a GET). */
    public static String server(String path) throws Exception {
        LoginHelper login = LoginHelper.getInstance(RuntimeEnvironment.getApplication());
        URL url = new URL("https://localhost:" + HostApplication.server().getPort() + path
                + (path.contains("?") ? "&" : "?") + "limit=100&token=" + login.getEncryptedBduss() + "&bduss=" + login.getBdussOrPlaceholder());
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** The items the server lists for the signed-in user at path. */
    public static List<JSONObject> serverItems(String path) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray items = new JSONObject(server(path)).getJSONArray("mItems");
            for (int i = 0; i < items.length(); i++) {
                list.add(items.getJSONObject(i));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return list;
    }

    /** The ids (under key) of the items the server lists for the signed-in user at path. */
    public static Set<String> serverIds(String path, String key) {
        Set<String> ids = new HashSet<>();
        for (JSONObject item : serverItems(path)) {
            ids.add(item.optString(key));
        }
        return ids;
    }

    private SignedIn() {
    }
}
