package com.teltario.dmlib.vdm;

import android.util.Log;

import java.util.ArrayList;

/**
 * The SessionStateNotifier maintains a list of observers, and publishes session state updates
 * to them.
 */
public class SessionStateNotifier {
    /**
     * Before the first notify, the last state reads as a completed DM session.
     */
    SessionStateObserver.SessionType  mLastType  = SessionStateObserver.SessionType.DM;
    SessionStateObserver.SessionState mLastState = SessionStateObserver.SessionState.COMPLETE;
    private ArrayList<SessionStateObserver> observers = new ArrayList<SessionStateObserver>();

    /**
     * Duplicates are kept, so an observer registered twice is notified twice and needs two
     * unregister calls.
     */
    public boolean registerObserver(SessionStateObserver observer) {
        Log.d("DMC->SessionStateNotifier", "SSC: registerObserver: " + observer);
        return observers.add(observer);
    }

    public boolean unregisterObserver(SessionStateObserver observer) {
        Log.d("DMC->SessionStateNotifier", "SSC: unregisterObserver: " + observer);
        return observers.remove(observer);
    }

    /**
     * Records type and state first, then calls observers in registration order.
     */
    protected void notify(SessionStateObserver.SessionType type,
                          SessionStateObserver.SessionState state,
                          SessionStateObserver.SessionErrCode lastError,
                          SessionInitiator initiator) {
        String initiatorid = new String("SSC: notify (initiator = ");
        if (initiator == null)
            initiatorid += ("NULL)");
        else
            initiatorid += (initiator.getId() + ")");
        mLastType = type;
        mLastState = state;
        // A copy is walked, so an observer may register or unregister from inside its callback.
        for (SessionStateObserver o : new ArrayList<SessionStateObserver>(observers)) {
            o.notify(type, state, lastError, initiator);
        }
    }

    /**
     * Un-registers all of the observers.
     */
    public void terminate() {
        observers.clear();
    }

}
