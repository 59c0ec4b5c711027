// Stand-in for the message-center app (package kpmgtw.com.messagecenter) that MessageCenterManager binds to and ExternalReceiver hears from.
package tw.com.ralvavel.its.android.eventlite.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowApplication;

/**
 * Under Robolectric, install(context) puts the package kpmgtw.com.messagecenter (version code 8)
 * in the shadow package manager and answers bindService for its MessageCenterService action with
 * a Messenger that records each MSG_REGISTER_PUSH_SERVER (package, server, port) and replies to it.
 */
public final class MessageCenterStub {
    public static final String PACKAGE = "kpmgtw.com.messagecenter";
    public static final String ACTION = "kpmgtw.com.messagecenter.MessageCenterService";
    public static final String SERVICE = PACKAGE + ".MessageCenterService";
    public static final int VERSION_CODE = 8;
    static final int MSG_REGISTER_PUSH_SERVER = 1;

    /** What one MSG_REGISTER_PUSH_SERVER brought. */
    public static class Registration {
        public final String packageName, server;
        public final int port;

        Registration(String packageName, String server, int port) {
            this.packageName = packageName;
            this.server = server;
            this.port = port;
        }
    }

    private static final List<Registration> registrations = new ArrayList<>();
    private static HandlerThread thread;

    private MessageCenterStub() {
    }

    public static synchronized void install(Context context) {
        Application app = (Application) context.getApplicationContext();
        registrations.clear();

        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PACKAGE;
        appInfo.flags = 0; // not debuggable: EventListActivity only warns about a debuggable one
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = SERVICE;
        service.exported = true;
        service.applicationInfo = appInfo;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(VERSION_CODE);
        info.versionName = String.valueOf(VERSION_CODE);
        info.applicationInfo = appInfo;
        info.services = new ServiceInfo[]{service};
        shadowOf(app.getPackageManager()).installPackage(info);

        // The service's messages are handled on a thread of its own, so they are recorded without
        // idling the main looper.
        if (thread != null) thread.quit();
        thread = new HandlerThread("MessageCenterStub");
        thread.start();
        Messenger messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != MSG_REGISTER_PUSH_SERVER) return;
                Bundle b = msg.getData();
                synchronized (MessageCenterStub.class) {
                    registrations.add(new Registration(b.getString("package"), b.getString("server"), b.getInt("port")));
                }
                if (msg.replyTo != null) {
                    try {
                        msg.replyTo.send(Message.obtain(null, MSG_REGISTER_PUSH_SERVER, 0, 0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ShadowApplication shadowApp = shadowOf(app);
        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // The binder is the local Messenger's own, so messages reach the handler in this process
        // without being parceled, unlike a bind to a service in another app's process.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, SERVICE), messenger.getBinder());
        // MessageCenterManager reads its Messenger from a background task right after binding.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    public static synchronized List<Registration> getRegistrations() {
        return new ArrayList<>(registrations);
    }
}
