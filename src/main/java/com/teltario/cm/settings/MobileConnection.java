/*
 * Holds one APN row of the telephony carriers table in memory and writes it back through the
 * content resolver. A row is either loaded from a cursor or started empty. Setters raise a dirty
 * flag only when a value actually differs. save then deletes, inserts or updates according to that
 * flag, the delete flag, and whether the row already has a stored id. The numeric setters parse
 * their argument and throw before changing anything when it falls outside the allowed range.
 */
package com.teltario.cm.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Carriers;

import com.teltario.cm.exception.OperatorNotAllowException;
import com.teltario.cm.exception.PortOutOfRangeException;
import com.teltario.cm.exception.UnsupportdTypeException;

public class MobileConnection {
    /**
     * Row id; it holds ID_DEFAULT_VALUE until the row has been read from or inserted into the
     * provider, and save uses that to choose insert over update.
     */
    private int                         mId;
    private String                      mName;
    private String                      mMcc;
    private String                      mMnc;
    private String                      mApn;
    private String                      mUser;
    private String                      mServer;
    private String                      mPassword;
    private String                      mProxy;
    private String                      mPort;
    private String                      mMmsProxy;
    private String                      mMmsPort;
    private String                      mMmsc;
    private int                         mCurrent;
    private String                      mType;

    private Context                     mContext;

    /**
     * Set by any setter that changes a value; save writes nothing unless this or the delete flag
     * is set.
     */
    private boolean                     mNeedsUpdate;
    private boolean                     mDeleteFlag;

    private final int                   ID_DEFAULT_VALUE = -2345;

    public MobileConnection(Context pContext) {
        mId            = ID_DEFAULT_VALUE;
        mNeedsUpdate   = false;
        mDeleteFlag    = false;
        mContext       = pContext;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must already have moved it to a
     * valid row. The id, name, MCC, MNC and APN columns are required, and getColumnIndexOrThrow
     * throws IllegalArgumentException if one is absent; the other columns use getColumnIndex,
     * which returns -1 for an absent column.
     */
    public MobileConnection(Context pContext, Cursor c) {
        this(pContext);
        mId            = c.getInt(c.getColumnIndexOrThrow(Carriers._ID));
        mName          = c.getString(c.getColumnIndexOrThrow(Carriers.NAME));
        mMcc           = c.getString(c.getColumnIndexOrThrow(Carriers.MCC));
        mMnc           = c.getString(c.getColumnIndexOrThrow(Carriers.MNC));
        mApn           = c.getString(c.getColumnIndexOrThrow(Carriers.APN));
        mUser          = c.getString(c.getColumnIndex(Carriers.USER));
        mServer        = c.getString(c.getColumnIndex(Carriers.SERVER));
        mPassword      = c.getString(c.getColumnIndex(Carriers.PASSWORD));
        mProxy         = c.getString(c.getColumnIndex(Carriers.PROXY));
        mPort          = c.getString(c.getColumnIndex(Carriers.PORT));
        mMmsProxy      = c.getString(c.getColumnIndex(Carriers.MMSPROXY));
        mMmsPort       = c.getString(c.getColumnIndex(Carriers.MMSPORT));
        mMmsc          = c.getString(c.getColumnIndex(Carriers.MMSC));
        mType          = c.getString(c.getColumnIndex(Carriers.TYPE));
        mCurrent       = c.getInt(c.getColumnIndex(Carriers.CURRENT));
    }

    /**
     * Builds ContentValues from every non-null field plus CURRENT, then inserts or updates by id.
     * With neither flag set, nothing is written.
     */
    public void save() {
        String where = Carriers._ID + " = " + mId;
        if (mDeleteFlag) {
            mContext.getContentResolver().delete(Carriers.CONTENT_URI, where, null);
        } else if (mNeedsUpdate) {
            ContentValues cv = new ContentValues();
            if (mName != null) cv.put(Carriers.NAME, mName);
            if (mMcc != null) cv.put(Carriers.MCC, mMcc);
            if (mMnc != null) cv.put(Carriers.MNC, mMnc);
            // The numeric operator code is the MCC and MNC joined as text, for example 310 and 260
            // give 310260. It is the column MobileConnectionList filters on, so it is written only
            // when both parts are known.
            if (mMcc != null && mMnc != null) cv.put(Carriers.NUMERIC, mMcc + mMnc);
            if (mApn != null) cv.put(Carriers.APN, mApn);
            if (mUser != null) cv.put(Carriers.USER, mUser);
            if (mServer != null) cv.put(Carriers.SERVER, mServer);
            if (mPassword != null) cv.put(Carriers.PASSWORD, mPassword);
            if (mProxy != null) cv.put(Carriers.PROXY, mProxy);
            if (mPort != null) cv.put(Carriers.PORT, mPort);
            if (mMmsProxy != null) cv.put(Carriers.MMSPROXY, mMmsProxy);
            if (mMmsPort != null) cv.put(Carriers.MMSPORT, mMmsPort);
            if (mMmsc != null) cv.put(Carriers.MMSC, mMmsc);
            if (mType != null) cv.put(Carriers.TYPE, mType);
            // CURRENT is a primitive and is always written; on a row built with the context-only
            // constructor it is 0.
            cv.put(Carriers.CURRENT, mCurrent);
            if (mId == ID_DEFAULT_VALUE) {
                // The new row's id makes a later save update that row.
                Uri uri = mContext.getContentResolver().insert(Carriers.CONTENT_URI, cv);
                // A null uri means the insert did not produce a row; mId then stays at the
                // sentinel and the next save attempts another insert.
                if (uri != null) mId = (int) ContentUris.parseId(uri);
            } else {
                mContext.getContentResolver().update(Carriers.CONTENT_URI, cv, where, null);
            }
        }
    }

    public String getName() {
        return mName;
    }

    /**
     * Marks the row dirty only when the value changes, but while the stored name is null every
     * call marks it, even with a null argument. The other plain setters follow the same rule.
     */
    public void setName(String name) {
        if (mName == null || !mName.equals(name)) {
            mName = name;
            mNeedsUpdate = true;
        }
    }

    public String getMcc() {
        return mMcc;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text, and values
     * outside 1 to 999 throw OperatorNotAllowException; both leave the field unchanged. The
     * original text is stored, so 310 and 0310 both pass but compare as different strings.
     */
    public void setMcc(String mcc) throws OperatorNotAllowException {
        int imcc = Integer.parseInt(mcc);
        if (imcc <= 0 || imcc >= 1000) {
            throw new OperatorNotAllowException();
        }
        if (mMcc == null || !mMcc.equals(mcc)) {
            mMcc = mcc;
            mNeedsUpdate = true;
        }
    }

    public String getMnc() {
        return mMnc;
    }

    /**
     * Same checks as setMcc: the text must parse to 1 through 999, so 0 or 00 is rejected, and the
     * text is kept as given.
     */
    public void setMnc(String mnc) throws OperatorNotAllowException {
        int imnc = Integer.parseInt(mnc);
        if (imnc <= 0 || imnc >= 1000) {
            throw new OperatorNotAllowException();
        }
        if (mMnc == null || !mMnc.equals(mnc)) {
            mMnc = mnc;
            mNeedsUpdate = true;
        }
    }


    public String getApn() {
        return mApn;
    }

    public void setApn(String apn) {
        if (mApn == null || !mApn.equals(apn)) {
            mApn = apn;
            mNeedsUpdate = true;
        }
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String user) {
        if (mUser == null || !mUser.equals(user)) {
            mUser = user;
            mNeedsUpdate = true;
        }
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        if (mServer == null || !mServer.equals(server)) {
            mServer = server;
            mNeedsUpdate = true;
        }
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        if (mPassword == null || !mPassword.equals(password)) {
            mPassword = password;
            mNeedsUpdate = true;
        }
    }

    public String getProxy() {
        return mProxy;
    }

    public void setProxy(String proxy) {
        if (mProxy == null || !mProxy.equals(proxy)) {
            mProxy = proxy;
            mNeedsUpdate = true;
        }
    }

    public String getPort() {
        return mPort;
    }

    /**
     * Accepts only text parsing to 1 through 65535; anything else throws NumberFormatException or
     * PortOutOfRangeException before any change.
     */
    public void setPort(String port) throws PortOutOfRangeException {
        int iport = Integer.parseInt(port);
        if (iport <= 0 || iport >= 65536) {
            throw new PortOutOfRangeException();
        }
        if (mPort == null || !mPort.equals(port)) {
            mPort = port;
            mNeedsUpdate = true;
        }
    }

    public String getMmsProxy() {
        return mMmsProxy;
    }

    public void setMmsProxy(String mmsProxy) {
        if (mMmsProxy == null || !mMmsProxy.equals(mmsProxy)) {
            mMmsProxy = mmsProxy;
            mNeedsUpdate = true;
        }
    }

    public String getMmsPort() {
        return mMmsPort;
    }

    /**
     * Same range check as setPort, applied to the MMS port.
     */
    public void setMmsPort(String mmsPort) throws PortOutOfRangeException {
        int iport = Integer.parseInt(mmsPort);
        if (iport <= 0 || iport >= 65536) {
            throw new PortOutOfRangeException();
        }
        if (mMmsPort == null || !mMmsPort.equals(mmsPort)) {
            mMmsPort = mmsPort;
            mNeedsUpdate = true;
        }
    }

    public String getMmsc() {
        return mMmsc;
    }

    public void setMmsc(String mmsc) {
        if (mMmsc == null || !mMmsc.equals(mmsc)) {
            mMmsc = mmsc;
            mNeedsUpdate = true;
        }
    }

    public String getType() {
        return mType;
    }

    /**
     * Only the exact, case-sensitive strings *, default and mms are accepted; anything else,
     * including null or a joined list such as default,mms, throws UnsupportdTypeException.
     */
    public void setType(String type) throws UnsupportdTypeException {
        if (!("*".equals(type) || "default".equals(type) || "mms".equals(type))) {
            throw new UnsupportdTypeException();
        }
        if (mType == null || !mType.equals(type)) {
            mType = type;
            mNeedsUpdate = true;
        }
    }
};
