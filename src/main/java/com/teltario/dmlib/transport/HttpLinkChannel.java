/*
 * Carries SyncML DM messages over HTTP POST and downloads OMA download descriptors and delta
 * packages over HTTP GET for the VDM engine. Every request builds its own AndroidHttpClient,
 * registers a BKS trust store for https URLs through addKeyStore, and closes the client in a
 * finally block. sendSyncMLMsg wraps trySendSyncMLMsg in a retry loop with growing delays.
 * requestDownload can resume an interrupted download: it keeps the ETag, the full Content-Length
 * and a retry counter in the engine registry between calls, and appends to the same storage item.
 */
package com.teltario.dmlib.transport;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.teltario.dmlib.fumo.DDParser;
import com.teltario.dmlib.syncml.pack.BearerPackage;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.MmiProgress;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserException;

public class HttpLinkChannel {
    /**
     * Taken from the VdmConfig singleton when the channel is built; timeouts, user agents, WBXML
     * encoding and retry limits are all read from it on each request.
     */
    private VdmConfig mConfig = VdmConfig.getInstance();
    
    /**
     * Adds the SyncML POST headers; only the hmac entry of the bearer header map is copied, and a
     * null map adds no hmac header.
     */
    private void setPostPacketHeader(HttpPost pHttpPost, String pDestination, HashMap<String, String> bearerHdr) {
    	String hostAddr;
    	String schemeSeparator = "://";
    	hostAddr = pDestination.substring(pDestination.indexOf(schemeSeparator) + schemeSeparator.length());
        if (hostAddr.contains("/"))
            hostAddr = hostAddr.substring(0, hostAddr.indexOf("/"));
        
        // The DM user agent goes on the POST header, while the client itself is created with the
        // download user agent name.
        pHttpPost.addHeader("Accept-Charset", "utf-8");
        pHttpPost.addHeader("Host", hostAddr);
        pHttpPost.addHeader("User-Agent", mConfig.getDmUserAgentName());
        // Content-Type follows the configured encoding, so the body passed in must already be
        // WBXML or XML to match.
        if (mConfig.getEncodeWBXMLMsg())
        {
        	pHttpPost.addHeader("Content-Type", "application/vnd.syncml.dm+wbxml");
        }
        else
        {
        	pHttpPost.addHeader("Content-Type", "application/vnd.syncml.dm+xml");
        }
        
        // The hmac header is optional; the key is looked up in lowercase exactly as written, so a
        // differently cased key is not sent.
        if (bearerHdr != null) {
            String hdrValue = bearerHdr.get("x-syncml-hmac");
            if (hdrValue != null) {
                pHttpPost.addHeader("x-syncml-hmac", hdrValue);
            }
        }
    }

	/**
	 * Makes at most getMaxNetRetries attempts and returns the first non-null reply, or null once
	 * they are all used up; a limit of zero or less makes no attempt at all.
	 */
	public BearerPackage sendSyncMLMsg(String url, BearerPackage bearerPkg){
		int i = 0;
        // Delay in milliseconds before the next attempt; only failures that throw VdmException
        // sleep, while a null reply moves straight to the next attempt.
        long retryDelay = 300;
        BearerPackage bp;
        while(i < mConfig.getMaxNetRetries()){
            try {
                bp = trySendSyncMLMsg(url, bearerPkg);
                if (bp != null)
                	return bp;
                i ++;
            } catch (VdmException e) {
                i ++;
                // This check holds after every failure, because i was below the limit before the
                // increment, so a sleep also follows the last failed attempt.
                if(i <= mConfig.getMaxNetRetries()){
                    DMLog.logI("HttpLinkChannel", "Send dm message failed, retry after " + retryDelay + "ms");
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ex) {
                    	DMLog.logException(ex);
                    }
                    // The compound assignment truncates back to long: 300, 450, 675, 1012, 1518 ms
                    // and so on.
                    retryDelay *= 1.5;
                    // Caps the delay at five minutes.
                    if(retryDelay > 300000L) retryDelay = 300000L;
                }
            }
        }

        DMLog.logI("HttpLinkChannel", "send dm message failed!!!!!");

        return null;
    }

    /**
     * Runs one POST: it sends the bearer body, reads the whole reply into memory and pairs it with
     * the selected reply headers.
     */
    private BearerPackage trySendSyncMLMsg(String url, BearerPackage bearerPkg) throws VdmException{
		// Timeouts are set on the request parameters, not on the client.
		HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, mConfig.getConTimeoutMillis());
        HttpConnectionParams.setSoTimeout(httpParams, mConfig.getSoTimeoutMillis());
        AndroidHttpClient client;
        client = AndroidHttpClient.newInstance(mConfig.getDlUserAgentName());
        // Has to run before execute so that the https scheme with the trust store is already
        // registered.
        addKeyStore(client, url);      
		HttpPost req = new HttpPost(url);
		req.setParams(httpParams);

    	this.setPostPacketHeader(req, url, bearerPkg.getHeader());
	    ByteArrayEntity entity = new ByteArrayEntity(bearerPkg.getBody());
	    req.setEntity(entity);

	    BearerPackage retVal = null;
		try {
		    HttpResponse resp = client.execute(req);
		    StatusLine statusLine = resp.getStatusLine();

		    // Any status other than 200 ends this attempt with VdmException, which sendSyncMLMsg
		    // counts as a failed try.
		    if(statusLine.getStatusCode() != HttpStatus.SC_OK){
				DMLog.logE("HttpLinkChannel", "response status code: " + statusLine.getStatusCode());
				throw new VdmException("Connect Fail!!!");
		    }

			// Reply headers are reduced by storeHttpHdr to the few keys that later processing
			// uses.
			HashMap<String, String> rcvHttpHdr = storeHttpHdr(resp);
		    HttpEntity respEntity = resp.getEntity();
		    InputStream in = respEntity.getContent();
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    byte[] inBuf = new byte[512];
		    int readCount = 0;
		    // Copies the stream in 512 byte chunks until end of stream; an empty body gives a zero
		    // length array, not null.
		    while((readCount = in.read(inBuf)) != -1) {
		    	baos.write(inBuf, 0, readCount);
		    }
		    retVal = new BearerPackage(rcvHttpHdr, baos.toByteArray());
		    byte[] body = retVal.getBody();
		    
		    if (body == null)
		    	retVal = null;
		} catch (IOException e1) {
		    DMLog.logException(e1);
			req.abort();
			// I/O errors abort the request and are turned into VdmException, so the caller retries
			// them.
			throw new VdmException("Connect Fail!!!");
		} finally {
			// Runs on every path, so each attempt releases its client.
			client.close();
		}

		return retVal;
    }

    /**
     * Only for URLs starting with "https": it loads the BKS trust store from engine storage and
     * registers an https scheme that uses it on the client. Every checked failure is logged and
     * swallowed, and the client then keeps its default scheme registry.
     */
    private void addKeyStore(AndroidHttpClient client, String url) {
    	// For HTTPS, we need to build a schema registry
        if (url.startsWith("https")) {
            try {
                KeyStore trustStore  = KeyStore.getInstance("BKS");           
                InputStream inTrust = VdmEngine.getStorage().openkeyStore();
                String hostAddr = url.substring(url.indexOf("://")+"://".length());
                int hostPort = 443;
                if (hostAddr.contains("/"))
                	hostAddr = hostAddr.substring(0, hostAddr.indexOf("/"));
                // The text after the colon is parsed with parseInt, so a non-numeric port throws
                // NumberFormatException, which none of the catches below handle.
                if (hostAddr.contains(":"))
                	hostPort = Integer.parseInt(hostAddr.substring(hostAddr.indexOf(":") + 1));
                try
                {
	                // The finally block closes the store stream whether or not load succeeds.
	                trustStore.load(inTrust, "changeit".toCharArray());
                }
                finally
                {
	                try
	                {
	                	inTrust.close();
	                }
	                catch (IOException e)
	                {
	                	DMLog.logException(e);
	                }
                }
                SSLSocketFactory socketFactory = new SSLSocketFactory(trustStore);
                // The parsed port is used as the default port of the registered scheme.
                Scheme sch = new Scheme("https", socketFactory, hostPort);
                client.getConnectionManager().getSchemeRegistry().register(sch);
            } catch (CertificateException ex) {
            	DMLog.logException(ex);
        	} catch (KeyStoreException ex) {
        		DMLog.logException(ex);
        	} catch (KeyManagementException ex) {
        		DMLog.logException(ex);
        	} catch (NoSuchAlgorithmException ex) {
        		DMLog.logException(ex);
        	} catch (UnrecoverableKeyException ex) {
        		DMLog.logException(ex);
        	} catch (FileNotFoundException ex) {
        		DMLog.logException(ex);
        	} catch (IOException ex) {
        		DMLog.logException(ex);
        	}
        }
    }

    /**
     * Builds the same connect and socket timeouts that trySendSyncMLMsg sets inline.
     */
    private HttpParams getHttpParams() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, mConfig.getConTimeoutMillis());
        HttpConnectionParams.setSoTimeout(httpParams, mConfig.getSoTimeoutMillis());
        return httpParams;
    }

    /**
     * Fetches a download descriptor with GET and parses it with DDParser; transport and parse
     * failures become VdmException with a session error code.
     */
    public DownloadDescriptor requestOMADD(String url) throws VdmException{
        
        // Both null and empty URLs are rejected before any client is created.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("requestOMADD: url must have value");
        }
        AndroidHttpClient client = AndroidHttpClient.newInstance(mConfig.getDlUserAgentName());
        addKeyStore(client, url);

        HttpGet req = null;
    	DownloadDescriptor dd = null;
        try {
            req = new HttpGet(url);
            req.setParams(getHttpParams());
            HttpResponse resp = client.execute(req);
            StatusLine statusLine = resp.getStatusLine();
            if(statusLine.getStatusCode() != HttpStatus.SC_OK){
                DMLog.logE("HttpLinkChannel", "response status code: " + statusLine.getStatusCode());
                // A status other than 200 is reported as a bad descriptor, not as a communication
                // error.
                throw new VdmException("error status = " + statusLine.getStatusCode(), SessionStateObserver.SessionErrCode.ERROR_BAD_DD);
            }
            InputStream is = resp.getEntity().getContent();
            DDParser parser = new DDParser();
            dd = parser.parse(is);
        } catch (ClientProtocolException ex) {
        	// Each catch aborts the request before mapping the error: protocol errors become
        	// BAD_PROTOCOL, I/O errors COMMS_FATAL, and XML errors BAD_DD.
        	if (req != null){
        		req.abort();
        	}
            DMLog.logException(ex);
            throw new VdmException("encounter ClientProtocolException", SessionStateObserver.SessionErrCode.ERROR_COMMS_BAD_PROTOCOL);
        } catch (IOException ex) {
        	if (req != null){
        		req.abort();
        	}
            DMLog.logException(ex);
            throw new VdmException("encounter IOException", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
        } catch (XmlPullParserException ex) {
	    	if (req != null){
	    		req.abort();
	    	}
            DMLog.logException(ex);
            throw new VdmException("encounter XmlPullParserException", SessionStateObserver.SessionErrCode.ERROR_BAD_DD);
        } finally {
            if (client != null) client.close();
        }

        return dd;
    }

    /**
     * Downloads the object URI of the descriptor into the storage item, resuming when a partial
     * file and a saved ETag exist. It returns 0 on success, the HTTP status when the status does
     * not fit the request, -1 when the length check asks for another try, and -2 after too many
     * tries.
     */
    public int requestDownload(DownloadDescriptor dd, PLStorage storage, PLStorage.ItemType type) throws VdmException{
        int statusCode = 0;

        AndroidHttpClient client = AndroidHttpClient.newInstance(mConfig.getDlUserAgentName());
        addKeyStore(client, dd.getField(DownloadDescriptor.Field.OBJECT_URI));
        String headerETag;
        FileOutputStream stream = null;

        try {
        	int totalBytes = -1;
            HttpGet req = new HttpGet(dd.getField(DownloadDescriptor.Field.OBJECT_URI));
            boolean continuingDownload = false;
            // The ETag saved by an earlier call decides whether the existing partial file can be
            // resumed.
            headerETag = VdmEngine.getRegistry().getStringValue("ETAG");
            
            // Expected size from the descriptor, cast to int; it is the fallback total when the
            // server gives no usable length.
            int deltaSize = (int) dd.size;
        	MmiProgress progress = VdmEngine.getMmiFactory().createProgress(deltaSize);
        	int bytesSoFar = 0;
        	File f = new File(storage.getFullName(type));
            // An empty file, or a partial file with no saved ETag, is deleted so the download
            // starts over; otherwise its length is the resume offset.
            if (f.exists()){
                long fileLength = f.length();
                if (fileLength == 0){
                   f.delete();
                }
                else if (headerETag == null)
                {
                	DMLog.logD("HttpLinkChannel", "can't resume interrupted non-resumable download");
                	f.delete();
                }
                else{
                	bytesSoFar = (int)fileLength;
                    continuingDownload = true;
                }
            }
            try{
                // APPEND mode lets a resumed download continue at the end of the existing bytes.
                stream = storage.openOutputStream(type, PLStorage.AccessMode.APPEND);
            } catch (FileNotFoundException ex) {
            	DMLog.logException(ex);
                throw new VdmException("Can't open storage", SessionStateObserver.SessionErrCode.ERROR_INTERNAL);
            }

            req.setParams(getHttpParams());
            if (continuingDownload){
                if (headerETag != null)
                	req.addHeader("If-Match", headerETag);

                // For a 10000 byte partial file this sends "Range: bytes=10000-", guarded by
                // If-Match with the saved ETag.
                req.addHeader("Range", "bytes=" + bytesSoFar + "-");
            }

            HttpResponse resp;
            try {
                resp = client.execute(req);
            } catch (IOException ex) {
            	DMLog.logException(ex);
                throw new VdmException("Exception on connect", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
            }

            if (resp == null) {
                throw new VdmException("Get Null respnose from server", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
            }

            statusCode = resp.getStatusLine().getStatusCode();
            DMLog.logD("Robin", "================== continuingDownload: " + continuingDownload + ", statusCode = " + statusCode + " ==================");

            // A fresh download needs 200 and a resumed one needs 206. On any other status the ETag
            // is cleared, so the next call deletes the partial file and starts again.
            if (!continuingDownload && statusCode != HttpStatus.SC_OK
                    || continuingDownload && statusCode != HttpStatus.SC_PARTIAL_CONTENT){
            	DMLog.logE("HttpLinkChannel", "continuingDownload: " + continuingDownload + " response status code: " + statusCode);
                VdmEngine.getRegistry().setStringValue("ETAG", null);
                return statusCode;
            }
            // The newest ETag is saved for later resumes; a reply without one leaves the old value
            // in place.
            Header header = resp.getFirstHeader("ETag");
            if (header != null) {
                String eTag = header.getValue();
                VdmEngine.getRegistry().setStringValue("ETAG", eTag); 
            }

            // Only a fresh download records Content-Length, because on a resumed 206 reply that
            // header covers only the remaining range.
            if (continuingDownload == false && (header = resp.getFirstHeader("Content-Length")) != null) {
            	int headerContentLength = -1;
            	if (header.getValue() != null)
            	{
            		// A non-numeric header value throws NumberFormatException, which this method
            		// does not catch.
            		headerContentLength = Integer.parseInt(header.getValue());
            	}
                if (headerContentLength > 0) {
            		totalBytes = headerContentLength;
                } else {
                	totalBytes = deltaSize;
                }
                
    			// The stored value, -1 or 0 included, is what a resume and the final length check
    			// read back.
    			VdmEngine.getRegistry().setIntValue("Content-Length", headerContentLength);
    			if (totalBytes != deltaSize)
    			{
    				DMLog.logE("HttpLinkChannel", "totalBytes: " + totalBytes + ", deltaSize" + deltaSize + " not equal. (headerContentLength = " + headerContentLength + ")");
    			}
            }
            else if (continuingDownload == true)
            {
                // On resume the total comes from the length stored by the first request; a value
                // that is not positive falls back to the descriptor size.
                int headerContentLength = VdmEngine.getRegistry().getIntValue("Content-Length");
                if (headerContentLength > 0) {
                	totalBytes = headerContentLength;
                } else {
                	totalBytes = deltaSize;
                }
            	if ( totalBytes != deltaSize)
            	{
            		DMLog.logE("HttpLinkChannel", "totalBytes: " + totalBytes + ", deltaSize" + deltaSize + " not equal. (headerContentLength = " + headerContentLength + ")");
            	}
            }
            
            byte[] buffer = new byte[2048];
        	InputStream is;
            try {
                is = resp.getEntity().getContent();
            } catch (IllegalStateException ex) {
            	DMLog.logException(ex);
                throw new VdmException("Error while get Content", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
            } catch (IOException ex) {
            	DMLog.logException(ex);
                throw new VdmException("Error while get Content", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
            }
            if (is == null){
                throw new VdmException("Get null from Content", SessionStateObserver.SessionErrCode.ERROR_COMMS_FATAL);
            }

            // Progress starts at the resume offset, so a resumed download does not restart the bar
            // at zero.
            progress.update(bytesSoFar, totalBytes);
            int cnt = 0;
            while(true){
            	int readCount;
                try {
                    // Read errors are non-fatal communication errors, while write errors below are
                    // storage errors.
                    readCount = is.read(buffer);
                    if(readCount == -1)
                    	break;
                } catch (IOException ex) {
                	DMLog.logException(ex);
                    throw new VdmException("Error write to delta", SessionStateObserver.SessionErrCode.ERROR_COMMS_NON_FATAL);
                }
                try {
                    stream.write(buffer, 0, readCount);
                } catch (IOException ex) {
                	DMLog.logException(ex);
                    throw new VdmException("Error write to delta", SessionStateObserver.SessionErrCode.ERROR_FUMO_STORAGE);
                }
                bytesSoFar += readCount;

                cnt++;
                // Progress is reported once every 84 reads, i.e. about every 168 KB when buffers
                // come back full.
                if (cnt > 83){
                    progress.update(bytesSoFar, totalBytes);
                    cnt = 0;
                }
            } 
            
            
            // Compares the file on disk with the full length stored at the first request; a stored
            // value of 0 or less skips the check.
            int contentLength = VdmEngine.getRegistry().getIntValue("Content-Length");
            File delta = new File(storage.getFullName(type));
            DMLog.logE("HttpLinkChannel", "download file length(" + delta.length() + "), Content-Length(" + contentLength + ")");
            
            if (contentLength > 0 && delta.exists() && delta.length() != contentLength)
            {
            	DMLog.logE("HttpLinkChannel", "download file length(" + delta.length() + ") != Content-Length(" + contentLength + ")");
            	
            	// -1: download should be retried, -2: too many retries, the partial file is dropped
            	int current_retry = VdmEngine.getRegistry().getIntValue("NET_RETRY_COUNT");
				// A negative stored count is treated as zero.
				if (current_retry < 0)
					current_retry = 0;
				
				// Counts 0 to 5 are raised and return -1; the seventh mismatch in a row finds 6,
				// so it deletes the file, resets the count and returns -2.
				if (current_retry > 5)
				{
					delta.delete();
					VdmEngine.getRegistry().setIntValue("NET_RETRY_COUNT", 0);
					statusCode = -2;
				}
				else
				{
					VdmEngine.getRegistry().setIntValue("NET_RETRY_COUNT", ++current_retry);
					statusCode = -1;
				}
				
            	return statusCode;
            }
          	// After a complete download all resume state is cleared, so the next call starts
          	// fresh.
          	VdmEngine.getRegistry().setStringValue("ETAG", null);
          	VdmEngine.getRegistry().setIntValue("NET_RETRY_COUNT", 0);
			VdmEngine.getRegistry().setIntValue("Content-Length", -1);
        } finally{
                // Runs on early returns too: the client is closed, and the output stream is
                // flushed and closed so the appended bytes are kept for a later resume.
                if (client != null) client.close();
                if (stream != null){
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException ex) {
                    	DMLog.logException(ex);
                    }
                }

        }

		// Success, and also the value returned when the length check is skipped.
		return 0;
    }
    
    /**
     * Keeps a small map of reply headers: Content-Type reduced to one of the two SyncML types,
     * plus Charset, Accept and Accept-Charset.
     */
    private HashMap<String, String> storeHttpHdr(HttpResponse resp) {
		Header[] headerFields = null;
		HashMap<String, String> map = new HashMap<String, String>();

		headerFields = resp.getHeaders("Content-Type");
		// Only the first Content-Type header is checked, and WBXML is tested first; any other type
		// leaves no Content-Type key in the map.
		if (headerFields.length > 0 && headerFields[0].getValue().contains("application/vnd.syncml.dm+wbxml"))
		{
			map.put("Content-Type", (headerFields.length == 0)? null: "application/vnd.syncml.dm+wbxml");
		}
		else if (headerFields.length > 0 && headerFields[0].getValue().contains("application/vnd.syncml.dm+xml"))
		{
			map.put("Content-Type", (headerFields.length == 0)? null: "application/vnd.syncml.dm+xml");
		}

		//Header contents store
		headerFields = resp.getHeaders("Charset");
		// A missing Charset header becomes "utf8"; only the first value is kept.
		map.put("Charset", (headerFields.length == 0)? "utf8": headerFields[0].getValue());
		
		headerFields = resp.getHeaders("Accept");
		// All Accept values are joined, each followed by a space, e.g. "a" and "b" give "a b ".
		String accepted="";
		for(Header field:headerFields) {
			accepted+=field.getValue()+" ";
		}
		// With no Accept header the key is still stored, mapped to null.
		map.put("Accept", (headerFields.length == 0)? null: accepted);
		
		headerFields = resp.getHeaders("Accept-Charset");
		// Accept-Charset also defaults to "utf8" and keeps only its first value.
		map.put("Accept-Charset", (headerFields.length == 0)? "utf8": headerFields[0].getValue());
		
    	return map;
    }
}
