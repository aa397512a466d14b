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
        // AsyncTasks run their background part at once; their results wait in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // statics the app keeps across activity instances
        MiimaiNaviActivity.mDb = null;
        Miimai.SearchQuery = "";
    }

    /** Starts the app as the host does and, on an empty database, answers the first-update dialog. */
    static MiimaiNaviActivity launch() {
        ActivityController<MiimaiNaviActivity> c = Robolectric.buildActivity(MiimaiNaviActivity.class).setup();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        if (first != null && first.isShowing()) {
            first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
        return c.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
