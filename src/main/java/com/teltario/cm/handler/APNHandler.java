/*
 * Links one device management tree leaf, chosen by HandleType, to one field of a MobileConnection.
 * read returns that field's bytes from a given offset, returns -1 when the field is null, and
 * returns the full length when no buffer is given. write gathers chunks until the declared size is
 * reached, then stores the text through the field's setter and saves. The ToAPN type is built with
 * a pointer URI instead of a connection: reading it returns the URI, and writing it only logs.
 */
package com.teltario.cm.handler;

import com.teltario.cm.exception.IOHandleException;
import com.teltario.cm.exception.OperatorNotAllowException;
import com.teltario.cm.exception.PortOutOfRangeException;
import com.teltario.cm.exception.UnsupportdTypeException;
import com.teltario.cm.settings.MobileConnection;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class APNHandler implements NodeIoHandler {

	/**
	 * Null when built with the pointer-URI constructor, so only ToAPN can be used with such an
	 * instance.
	 */
	private MobileConnection mMobileCon;
	private HandleType mType;
	private String mPointerUri; 
	/**
	 * Kept between write calls so that later chunks append to what the offset-0 chunk started.
	 */
	private ByteArrayOutputStream mBaOut;

	public APNHandler(HandleType pType , MobileConnection pMobileCon){
		this.mType = pType;
		this.mMobileCon = pMobileCon;
	}

	public APNHandler(HandleType pType, String pointerUri){
		this.mType = pType;
		this.mPointerUri = pointerUri;
	}

	/**
	 * Each constant selects one MobileConnection field; ToAPN selects the pointer URI instead.
	 */
	public enum HandleType{
		MMSC,
		MMS_PROXY,
		MMS_PORT,
		APN,
		PORT,
		PROXY,
		SERVER,
		NAME,
		USERNAME,
		PASSWORD,
		APN_TYPE,
		MCC,
		MNC,
		ToAPN
	}

	@Override
	public int read(int pOffset, byte[] pData) throws VdmException {
		CMLog.logD(getClass().getSimpleName(), "read() of APNHandler is invoke : mType = " + mType);

		// Stays 0 if the copy below throws.
		int readNum = 0;
		byte[] bytes = null;
		switch (mType) {
		
			// Each connection-backed case returns -1 when its field is null, before any copying.
			case PORT:
				CMLog.logD(getClass().getSimpleName(), "PORT : "+ mMobileCon.getPort());
				if(mMobileCon.getPort() != null)
					bytes = mMobileCon.getPort().getBytes();
				else
					return -1;
				break;
	
			case PROXY:
				CMLog.logD(getClass().getSimpleName(), "PROXY : "+ mMobileCon.getProxy());
				if(mMobileCon.getProxy() != null)
					bytes = mMobileCon.getProxy().getBytes();
				else
					return -1;
				break;
	
			case SERVER:
				CMLog.logD(getClass().getSimpleName(), "SERVER : "+ mMobileCon.getServer());
				if(mMobileCon.getServer() != null)
					bytes = mMobileCon.getServer().getBytes();
				else
					return -1;
				break;
	
			case NAME:
				CMLog.logD(getClass().getSimpleName(), "NAME : " + mMobileCon.getName());
				if(mMobileCon.getName() != null)
					bytes = mMobileCon.getName().getBytes();
				else
					return -1;
				break;
	
			case USERNAME:
				CMLog.logD(getClass().getSimpleName(), "USERNAME : " + mMobileCon.getUser());
				if(mMobileCon.getUser() != null)
					bytes = mMobileCon.getUser().getBytes();
				else
					return -1;
				break;
	
			case PASSWORD:
				CMLog.logD(getClass().getSimpleName(), "PASSWORD : ***");
				if(mMobileCon.getPassword() != null)
					bytes = mMobileCon.getPassword().getBytes();
				else
					return -1;
				break;
	
			case APN_TYPE:
				CMLog.logD(getClass().getSimpleName(), "APN_TYPE : "+ mMobileCon.getType());
				if(mMobileCon.getType() != null)
					bytes = mMobileCon.getType().getBytes();
				else
					return -1;
				break;
	
			case MCC:
				CMLog.logD(getClass().getSimpleName(), "MCC : " + mMobileCon.getMcc());
				if(mMobileCon.getMcc() != null)
					bytes = mMobileCon.getMcc().getBytes();
				else
					return -1;
				break;
	
			case MNC:
				CMLog.logD(getClass().getSimpleName(), "MNC : " + mMobileCon.getMnc());
				if(mMobileCon.getMnc() != null)
					bytes = mMobileCon.getMnc().getBytes();
				else
					return -1;
				break;
	
			case ToAPN:
				CMLog.logD(getClass().getSimpleName(), "ToAPN : " + mPointerUri);
				// ToAPN reads the URI given to the constructor and has no null check.
				bytes = mPointerUri.getBytes();
				break;
	
			case MMSC:
				CMLog.logD(getClass().getSimpleName(), "MMSC : " + mMobileCon.getMmsc());
				if(mMobileCon.getMmsc() != null)
					bytes = mMobileCon.getMmsc().getBytes();
				else
					return -1;
				
				break;
	
			case MMS_PROXY:
				CMLog.logD(getClass().getSimpleName(), "MMS_PROXY : " + mMobileCon.getMmsProxy());
				if(mMobileCon.getMmsProxy() != null)
					bytes = mMobileCon.getMmsProxy().getBytes();
				else
					return -1;
				break;
	
			case MMS_PORT:
				CMLog.logD(getClass().getSimpleName(), "MMS_PORT : " + mMobileCon.getMmsPort());
				if(mMobileCon.getMmsPort() != null)
					bytes = mMobileCon.getMmsPort().getBytes();
				else
					return -1;
				break;
	
			case APN:
				CMLog.logD(getClass().getSimpleName(), "APN : "+ mMobileCon.getApn());
				if(mMobileCon.getApn() != null)
					bytes = mMobileCon.getApn().getBytes();
				else
					return -1;
				break;

			default:
				try {
					throw new IOHandleException("non-support handle type....");
				} catch (IOHandleException e) {
					CMLog.logE(getClass().getSimpleName(), e.toString());
				}
				break;
		}

		try {
			// A null buffer asks only for the size: the whole value's length comes back whatever
			// pOffset is, so "8080" gives 4.
			if(pData == null){
				CMLog.logD(this, "***** pData is NULL *****");
				return bytes.length;
			}
			
			// For example, with value "8080", pOffset 2 and a 10-byte buffer, the stream holds
			// "80" and 2 is returned; with pOffset 4 nothing is left and -1 is returned.
			ByteArrayInputStream baIn = new ByteArrayInputStream(bytes, pOffset, bytes.length - pOffset);
			// pOffset is a position in the value, and pData is filled from its first byte. The
			// count is capped at what is left of the value, and nothing left reads as -1.
			readNum = baIn.read(pData, 0, pData.length);
			baIn.close();
		} catch (IOException e) {
			CMLog.logD(getClass().getSimpleName(), e.toString());
		}

		return readNum;
	}

	@Override
	public void write(int pOffset, byte[] pData, int pSize) throws VdmException {
		CMLog.logD(getClass().getSimpleName(), "write() of APNHandler is invoke : mType = " + mType);

		try {
			// A value in chunks is collected from the one at offset 0 and stored once the chunks
			// reach pSize bytes. The written bytes are decoded with the platform default charset by
			// toString().
			ByteArrayOutputStream baOut = pOffset == 0 ? (mBaOut = new ByteArrayOutputStream()) : mBaOut;
			// The whole of pData is appended, and the chunk length, not pSize, moves the value
			// forward. With pSize 6, a 4-byte chunk at offset 0 returns early because 0+4 < 6, and
			// a 2-byte chunk at offset 4 reaches 6, so the value is stored.
			baOut.write(pData, 0, pData.length);
			if (pOffset + pData.length < pSize) {
				return;
			}

			switch (mType){
				case PORT:
					CMLog.logD(getClass().getSimpleName(), "PORT : "+ baOut.toString());
					mMobileCon.setPort(baOut.toString());
					mMobileCon.save();
					break;
	
				case PROXY:
					CMLog.logD(getClass().getSimpleName(), "PROXY : "+ baOut.toString());
					mMobileCon.setProxy(baOut.toString());
					mMobileCon.save();
					break;
	
				case SERVER:
					CMLog.logD(getClass().getSimpleName(), "SERVER : "+ baOut.toString());
					mMobileCon.setServer(baOut.toString());
					mMobileCon.save();
					break;
		
				case NAME:
					CMLog.logD(getClass().getSimpleName(), "NAME : "+ baOut.toString());
					mMobileCon.setName(baOut.toString());
					mMobileCon.save();
					break;
		
				case PASSWORD:
					CMLog.logD(getClass().getSimpleName(), "PASSWORD : ***");
					mMobileCon.setPassword(baOut.toString());
					mMobileCon.save();
					break;
	
				case APN_TYPE:
					CMLog.logD(getClass().getSimpleName(), "APN_TYPE : "+ baOut.toString());
					mMobileCon.setType(baOut.toString());
					mMobileCon.save();
					break;
	
				case MCC:
					CMLog.logD(getClass().getSimpleName(), "MCC : "+ baOut.toString());
					mMobileCon.setMcc(baOut.toString());
					mMobileCon.save();
					break;
		
				case MNC:
					CMLog.logD(getClass().getSimpleName(), "MNC : "+ baOut.toString());
					mMobileCon.setMnc(baOut.toString());
					mMobileCon.save();
					break;
		
				case USERNAME:
					CMLog.logD(getClass().getSimpleName(), "USERNAME : "+ baOut.toString());
					mMobileCon.setUser(baOut.toString());
					mMobileCon.save();
					break;

				// ToAPN writes are logged only; nothing is stored.
				case ToAPN:
					CMLog.logD(getClass().getSimpleName(), "ToAPN : " + baOut.toString());
					break;

				case MMSC:
					CMLog.logD(getClass().getSimpleName(), "MMSC : "+ baOut.toString());
					mMobileCon.setMmsc(baOut.toString());
					mMobileCon.save();
					break;
	
				case MMS_PROXY:
					CMLog.logD(getClass().getSimpleName(), "MMS_PROXY : "+ baOut.toString());
					mMobileCon.setMmsProxy(baOut.toString());
					mMobileCon.save();
					break;
	
				case MMS_PORT:
					CMLog.logD(getClass().getSimpleName(), "MMS_PORT : "+ baOut.toString());
					mMobileCon.setMmsPort(baOut.toString());
					mMobileCon.save();
					break;
		
				case APN:
					CMLog.logD(getClass().getSimpleName(), "APN : "+ baOut.toString());
					mMobileCon.setApn(baOut.toString());
					mMobileCon.save();
					break;

				default:
					try {
						throw new IOHandleException("non-support handle type....");
					} catch (IOHandleException e) {
						CMLog.logE(getClass().getSimpleName(), e.toString());
					}
					break;
			}

			baOut.close();			
		} catch (IOException e) {
			CMLog.logE(getClass().getSimpleName(), e.toString());
		} catch (PortOutOfRangeException e) {
			CMLog.logE(getClass().getSimpleName(), e.toString());
		} catch (UnsupportdTypeException e) {
			CMLog.logE(getClass().getSimpleName(), e.toString());
		} catch (OperatorNotAllowException e) {
			CMLog.logE(getClass().getSimpleName(), e.toString());
		}
	}
}
