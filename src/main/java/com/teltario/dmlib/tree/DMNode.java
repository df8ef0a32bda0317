/*
 * Holds one management tree node: its parent path and name, metadata, its value, and the access
 * flags the parser sets directly on these package-level fields. Reads and writes of the value go
 * to a registered NodeIoHandler when one is set, and otherwise use the in-memory mValue. Execute
 * requests reach a handler only if one is registered.
 */
package com.teltario.dmlib.tree;

import android.text.TextUtils;

import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

public class DMNode {
    /**
     * Each handler stays null until its setter is called.
     */
    NodeAddHandler          mAddHandler;
    NodeDeleteHandler       mDelHandler;
    NodeExecuteHandler      mExecHandler;
    NodeIoHandler           mIoHandler;
    String          mParent;
    String          mACL;
    String          mName;
    String          mFormat;
    String          mValue;
    String          mType;
    /**
     * Permission flags start false and are set true by the parser when the matching tag appears.
     */
    boolean         mPermanent;
    boolean         mAdd;
    boolean         mGet;
    boolean         mReplace;
    boolean         mExec;
    boolean         mCopy;
    boolean         mDelete;
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // With both parts present the node prints as one joined path, e.g. parent "A/B" and name
        // "C" give "path = A/B/C"; otherwise whichever part exists gets its own tab-indented line.
        if(!TextUtils.isEmpty(mParent) && !TextUtils.isEmpty(mName)) {
            b.append("path = ");
            b.append(mParent + "/" + mName);
            b.append("\n");
        } else {
            if (!TextUtils.isEmpty(mParent)) {
                b.append("\tparient = ");
                b.append(mParent);
                b.append("\n");
            }
            if (!TextUtils.isEmpty(mName)) {
                b.append("\tname = ");
                b.append(mName);
                b.append("\n");
            }
        }
        if (mValue != null) {
            b.append("value = ");
            b.append(mValue);
            b.append("\n");
        }

        return b.toString();
    }
    
    public String getACL(){
        return mACL;
    }
    
    public String getTagName(){
        return mName;
    }
    
    public String getFormat(){
        return mFormat;
    }
    
    public String getValue(){
        return mValue;
    }
    
    public String getType(){
        return mType;
    }
    
    public void setType(String type){
        mType = type;
    }
    
    public boolean isAllowPermanent(){
        return mPermanent;
    }
    
    public boolean isAllowAdd(){
        return mAdd;
    }
    
    public boolean isAllowGet(){
        return mGet;
    }
    
    public boolean isAllowReplace(){
        return mReplace;
    }
    
    public boolean isAllowExec(){
        return mExec;
    }
    
    public boolean isAllowCopy(){
        return mCopy;
    }
    
    public boolean isAllowDelete(){
        return mDelete;
    }
    
    public void setIoHandler(NodeIoHandler h) {
        mIoHandler = h;
    }
    
    public void setAddHandler(NodeAddHandler h) {
        mAddHandler = h;
    }
    
    public void setDelHandler(NodeDeleteHandler h) {
        mDelHandler = h;
    }
    
    public void setExecHandler(NodeExecuteHandler h) {
        mExecHandler = h;
    }

    /**
     * Callback to handle onRead operation
     */
    public String onRead() throws VdmException{
        // size starts at 0 and is passed as the first read argument, then reused for the byte
        // count the handler returns.
        int size = 0;
        String result = "";
        if (null == mIoHandler){
            // Without a handler the stored value is returned, with null turned into an empty
            // string.
            return null == mValue ? "" : mValue;
        }
        // The handler's bytes land in a fixed 255-byte buffer and are decoded with the platform
        // charset; a -1 result leaves the empty string.
        byte[] data = new byte[255];

        if(-1 != (size = mIoHandler.read(size, data))){
            result = new String(data, 0, size);
        }
        return result;
    }
    
    /**
     * Callback to handle onWrite operation
     */
    public void onWrite(String value) throws VdmException{      
        if(null == mIoHandler){
            mValue = value;
        }else{
            int offset = 0;
            // With a handler the whole encoded string is passed at offset 0 and mValue is not
            // updated, so the in-memory copy can go stale.
            mIoHandler.write(offset, value.getBytes(), value.getBytes().length); 
        }
    }
    
    /**
     * Callback to handle onExecute operation
     */
    public void onExecute(Status status, String result) throws VdmException {
        // Without an execute handler the request is silently ignored.
        if(null == mExecHandler){
            return;
        }
        mExecHandler.execute(status, result);
    }
}
