package com.britenia.zanplayer.business.column;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.britenia.zanplayer.HostApplication;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** What the browse tests share: MainActivity as the launcher opens it, and lookups in its views. */
public final class BrowseScreens {

    private BrowseScreens() {
    }

    /** The device on wifi, and the app's main screen. */
    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits until the player plays songId, and gives it. */
    public static PlayerManager2 playing(String songId) {
        PlayerManager2 player = PlayerManager2.getInstance(RuntimeEnvironment.getApplication());
        HostApplication.waitFor(() -> player.isPlaying() && songId.equals(player.getCurrentTask().mSongId));
        return player;
    }

    /** The recommend page's module with the given title. */
    public static ColumnTemplateView module(MainActivity main, String title) {
        for (ColumnTemplateView module : all(main.getWindow().getDecorView(), ColumnTemplateView.class)) {
            if (text(module, title) != null) {
                return module;
            }
        }
        throw new AssertionError("no module " + title);
    }

    /** The page MainActivity shows over its tabs once it is of the given type. */
    public static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        HostApplication.waitFor(() -> type.isInstance(
                main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE)));
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_PAGE));
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first TextView under root that shows text, or null. */
    public static TextView text(View root, String text) {
        for (TextView view : all(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }

    /** Waits until root shows text, then clicks the nearest clickable view holding it. */
    public static void click(View root, String text) {
        HostApplication.waitFor(() -> text(root, text) != null);
        View view = text(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
