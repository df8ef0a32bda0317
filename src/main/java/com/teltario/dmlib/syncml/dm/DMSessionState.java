/*
 * Keeps the counters and message queues of one device management session. It holds a state code
 * limited to 0 to 4, message and command ID counters that hand out strings, challenge and
 * credential-send counters, and two queues of SyncML messages, one incoming and one outgoing. The
 * constructor sets every starting value. The ID getters advance their counters as a side effect,
 * so each call uses up an ID.
 */
package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.message.container.SyncML;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class DMSessionState implements Serializable{

    /**
     * State code. The constructor starts it at 1, and setState accepts only values from 0 to 4.
     */
    private int mState;
    private int mSendCredCount;
    private int mNextMsgID;
    private int mNextCommandID;
    private String mServAddr;
    private String mContentType;
    private String mDmProtocolVersion;
    private HashMap mIDsToRefs;
    private int mLargeObjectOffset;
    private SyncML mLargeObjectPackage;
    private int mChallengeCount;
    private Map mBearerHeader;
    private int mMaxMessageSize;
    private int mMaxObjSize;
    private LinkedBlockingQueue<SyncML> mOutputMessageBuf;
    private LinkedBlockingQueue<SyncML> mInputMessageBuf;

    private String mCharset = "utf-8";
    private SyncML mLastSendPackage;


    public DMSessionState(String servAddr)
    {
        mState = 1;

        mOutputMessageBuf = new LinkedBlockingQueue<SyncML>();
        mInputMessageBuf = new LinkedBlockingQueue<SyncML>();
        // Message IDs are raised before they are returned, so the first getNextMsgID call returns
        // "2". Command IDs are raised after they are read, so the first getNextCommandID call
        // returns "3".
        mNextMsgID = 1;
        mNextCommandID = 3;
        mContentType = "application/vnd.syncml.dm+xml";
        mIDsToRefs = new HashMap();
        mLargeObjectOffset = 0;
        mLargeObjectPackage = null;
        mServAddr = servAddr;
        mLastSendPackage = null;
        mLargeObjectOffset = 0;
        mChallengeCount = 0;
        mBearerHeader = null;
        // getMaxMessageSize returns this -1 start value, because no method here assigns the field.
        this.mMaxMessageSize = -1;
        this.mMaxObjSize = -1;
    }
    
    /**
     * @return the maximum message size
     */
    public int getMaxMessageSize() {
        return mMaxMessageSize;
    }

    public void increaseChallengeCount(){
        mChallengeCount++;
    }
    
    public int getChallengeCount(){      
        return mChallengeCount;
    }
    
    public void setChallengeCount( int count ){
        mChallengeCount = count;
    }
    
    /**
     * This is not a plain getter. Each call first raises the counter and then returns the new
     * value as a string: a counter of 1 becomes 2 and "2" is returned.
     */
    public String getNextMsgID()
    {
        mNextMsgID++;
        return String.valueOf(mNextMsgID);
    }

    /**
     * Each call returns the current counter as a string and leaves the counter one higher. A
     * counter of 3 gives "3", and the next call gives "4".
     */
    public String getNextCommandID()
    {
        mNextCommandID++;
        return String.valueOf((mNextCommandID - 1));
    }

    public int getState()
    {
        return mState;
    }

    public void setState(int state)
    {       
        // A value outside 0 to 4 throws IllegalArgumentException and leaves the current state
        // unchanged.
        if ((state < 0) || (state > 4)) {
            throw new IllegalArgumentException("Invalid state for DMSessionState.setState(" +
            state + ").");
        }
        mState = state;
    }
    
    /**
     * Returns the field's queue itself, so producers and consumers share it. LinkedBlockingQueue
     * lets threads offer and take concurrently without extra locking.
     */
    public LinkedBlockingQueue<SyncML> getInputMessageBuf()
    {
        return mInputMessageBuf;
    }

    public LinkedBlockingQueue<SyncML> getOutputMessageBuf()
    {
        return mOutputMessageBuf;
    }
    
    public int getSendCredCount(){
        return mSendCredCount;
    }
    public void setSendCredCount(int sendCredCount){
        mSendCredCount = sendCredCount;
    }
    public void increaseSendCredCount(){
        mSendCredCount ++;
    }

}
