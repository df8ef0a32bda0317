// A stand-in for the parent-lock app's settings provider (content://parent_lock/ap_setting): one SQLite table with the key/data and lock-time columns the client uses.
package parentlock;

import sqlprovider.TableProvider;

public class ParentLockProvider extends TableProvider {
    public ParentLockProvider() {
        super("ap_setting", "_id INTEGER PRIMARY KEY, _type TEXT, _key TEXT, _data TEXT, _begin TEXT, _end TEXT,"
                + " _checked INTEGER, _mon INTEGER, _tue INTEGER, _wen INTEGER, _thu INTEGER, _fri INTEGER, _sat INTEGER, _sun INTEGER");
    }
}
