// A stand-in for the platform's lock settings service ("lock_settings", ILockSettings) that LockPatternUtils asks: the user has set no screen lock and no lock setting.
package locksettings;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class LockSettings extends Binder implements IInterface {

    /** LockPatternUtils.CREDENTIAL_TYPE_NONE: no PIN, pattern or password. */
    public int getCredentialType(int userId) {
        return -1;
    }

    public boolean getBoolean(String key, boolean defaultValue, int userId) {
        return defaultValue;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
