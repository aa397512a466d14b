package alvato.miimai;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import alvato.miimai.stub.WebServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helper: runs the web service stand-in on 127.0.0.1 once per JVM and starts the app on it. */
final class Stub {
    static WebServiceStub server;

    static synchronized void start() throws Exception {
        if (System.getProperty("miimai.host") == null) {
            server = new WebServiceStub("stubs/data/catalogue.json");
            System.setProperty("miimai.host", "http://127.0.0.1:" + server.start(0));
        }
        // Retrofit calls back through the main looper only where the VM says it is Android's.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        // AsyncTasks run their background part at once; their results wait in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // statics the app keeps across activity instances
        MiimaiNaviActivity.mDb = null;
        DetailActivity.diskImgCache = null;
        DetailActivity.diskImgUpdateCache = null;
        DetailActivity.diskSumCache = null;
        Miimai.SearchQuery = "";
        for (java.util.Set<?> set : new java.util.Set<?>[] {Miimai.SearchBookType, Miimai.SearchBookPress, Miimai.SearchBookGenre,
                Miimai.SearchMyColType, Miimai.SearchMyColPress, Miimai.SearchMyColGenre,
                Miimai.SearchWishType, Miimai.SearchWishPress, Miimai.SearchWishGenre}) {
            set.clear();
        }
    }

    /** Starts the app as the host does and, on an empty database, answers the first-update dialog. */
    static MiimaiNaviActivity launch() {
        ActivityController<MiimaiNaviActivity> c = Robolectric.buildActivity(MiimaiNaviActivity.class).setup();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        if (first != null && first.isShowing() && title(first).equals(c.get().getString(R.string.first_update_title))) {
            first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return c.get();
    }

    /** The dialog shown last, of either kind. */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether a dialog with this title is open now. */
    static boolean showing(String title) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && title((AlertDialog) d).equals(title)) return true;
        }
        return false;
    }

    static String title(AlertDialog d) {
        return String.valueOf(shadowOf(d).getTitle());
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /** Picks a drawer entry as a user does. */
    static void nav(MiimaiNaviActivity a, int itemId) {
        com.google.android.material.navigation.NavigationView nv = a.findViewById(R.id.nav_view);
        a.onNavigationItemSelected(nv.getMenu().findItem(itemId));
        idle();
    }

    static void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the steps while the service cannot be reached, as when the network fails mid-call. */
    static void unreachable(Runnable steps) throws java.io.IOException {
        server.stop();
        try {
            steps.run();
        } finally {
            server.start(Integer.parseInt(System.getProperty("miimai.host").replaceAll(".*:", "")));
        }
    }

    /** Taps the view while the service cannot be reached. */
    static void tapUnreachable(android.view.View v) throws java.io.IOException {
        unreachable(() -> {
            v.performClick();
            idle();
        });
    }

    /** Calls the stand-in directly, as another client of the service would. */
    static com.google.gson.JsonObject call(String... keyValues) {
        java.util.Map<String, String> form = new java.util.HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) form.put(keyValues[i], keyValues[i + 1]);
        return server.answer(form);
    }

    /** Logs the seeded user in on the service and returns {user_id, cookie}. */
    static String[] seededSession() {
        com.google.gson.JsonObject r = call("service", "login_miimai", "email", "reader@miimai.test",
                "encrypted_password", WebServiceStub.md5("Reader2026"));
        return new String[] {r.get("user_id").getAsString(), r.get("cookie").getAsString()};
    }

    /** Signs a fresh member up and in on the service; returns {user_id, cookie, email}. */
    static String[] newMember() {
        String email = "member" + System.nanoTime() + "@miimai.test";
        call("service", "signup_miimai", "email", email, "encrypted_password", "p");
        com.google.gson.JsonObject r = call("service", "login_miimai", "email", email, "encrypted_password", "p");
        return new String[] {r.get("user_id").getAsString(), r.get("cookie").getAsString(), email};
    }

    /** Keeps a service session on the device, as a login does. */
    static void logIn(String[] session, String email, String username) {
        MiimaiNaviActivity.prefs.edit().putString("userid", session[0]).putString("usercookie", session[1])
                .putString("useremail", email).putString("username", username).commit();
    }

    /** Marks volumes owned in the app's database. */
    static void own(int bookId, int... volumes) {
        alvato.miimai.model.Book b = MiimaiNaviActivity.mDb.getBook(bookId);
        for (int v : volumes) b.addVolume(v);
        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(b);
    }

    /** Marks volumes wished in the app's database. */
    static void wish(int bookId, int... volumes) {
        alvato.miimai.model.Book b = MiimaiNaviActivity.mDb.getBook(bookId);
        for (int v : volumes) b.addFavVolume(v);
        MiimaiNaviActivity.mDb.updateExistFavoriteVolume(b);
    }

    /** Binds the row at position of a list through its own adapter. */
    static androidx.recyclerview.widget.RecyclerView.ViewHolder row(androidx.recyclerview.widget.RecyclerView list, int position) {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
