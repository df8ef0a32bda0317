/*
 * Holds the text markers of the push wire protocol; tasks test a segment's prefix with message()
 * and strip it with substring(length()).
 */
package com.teltario.cm.push.protocol;

public enum Protocol {
    REGISTER("REGISTER:"),
    SEND("SEND:"),
    MESSAGE_END(";;end;;"),
    MESSAGE_SEPARATOR(";;"),
    MESSAGE_TIME("TIME:"),
    ACTION("ACTION:"),
    PACKAGE0("PACKAGE0:"),
    PACK0("PACK0:"),
    CATEGORY("CATEGORY:"),
    N1("N1:"),
    V1("V1:"),
    N2("N2:"),
    V2("V2:"),
    N3("N3:"),
    V3("V3:"),
    N4("N4:"),
    V4("V4:");

    private String mMessage;
    private int mLength;

    private Protocol(final String message) {
        // Upper-casing turns ";;end;;" into ";;END;;", so that is the terminator actually written
        // and searched for.
        this.mMessage = message.toUpperCase();
        this.mLength = this.mMessage.length();
    }

    public String message() {
        return this.mMessage;
    }

    public int length() {
        return this.mLength;
    }
}
