// Stand-in for Google's C2DM service: answers REGISTER and UNREGISTER with a REGISTRATION broadcast to the asking app.
package c2dm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.UUID;

public class C2dmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String app = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app);
        NetworkInfo net = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Unregistering succeeds here even with no network, and registering yields a UUID derived
        // from package and sender that is the same on every call, where real C2DM got its id from
        // Google's servers.
        if ("com.google.android.c2dm.intent.UNREGISTER".equals(intent.getAction())) {
            answer.putExtra("unregistered", app);
        } else if (net == null || !net.isConnected()) {
            answer.putExtra("error", "SERVICE_NOT_AVAILABLE");
        } else {
            // one id for each app and sender
            answer.putExtra("registration_id", UUID.nameUUIDFromBytes((app + intent.getStringExtra("sender")).getBytes()).toString());
        }
        sendBroadcast(answer);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
