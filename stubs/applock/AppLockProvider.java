// A stand-in for the app-lock app's settings provider (content://applock_mode/secures): name/value rows in SQLite, an insert replaces the value of its name.
package applock;

import sqlprovider.TableProvider;

public class AppLockProvider extends TableProvider {
    public AppLockProvider() {
        super("secures", "_id INTEGER PRIMARY KEY, name TEXT UNIQUE ON CONFLICT REPLACE, value TEXT");
    }
}
