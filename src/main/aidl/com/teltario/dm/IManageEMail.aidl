package com.teltario.dm;

interface IManageEMail {
	String getRecvUserName();
	String getRecvPassword();
	String getRecvHost();
	int getRecvPort();
	String getRecvProtocol();
	String getSendHost();
	int getSendPort();
	String getReplyAddr();
	boolean setRecvUserName(String value);
	boolean setRecvPassword(String value);
	boolean setRecvHost(String value);
	boolean setRecvPort(int value);
	boolean setRecvProtocol(String value);
	boolean setSendHost(String value);
	boolean setSendPort(int value);
	boolean setReplyAddr(String value);
}
