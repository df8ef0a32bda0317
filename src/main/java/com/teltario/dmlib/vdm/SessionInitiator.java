package com.teltario.dmlib.vdm;

/**
 * The SessionInitiator interface ensures that each session initiator will have a unique Id,
 * so that sessions started by different initiators can be told apart.
 */
public interface SessionInitiator {
    /**
     * Called on every non-null initiator each time SessionStateNotifier.notify runs.
     */
    public String getId();
}
