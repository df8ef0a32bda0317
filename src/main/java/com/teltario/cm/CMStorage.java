/*
 * Maps each storage item type to a fixed file name in the app's private files directory and opens,
 * deletes or locates that file through the Context. Every file method goes through getFileName, so
 * changing a name there moves the item for reading, writing, deleting and the full path alike; the
 * keystore alone comes from a raw resource.
 */
package com.teltario.cm;

import android.content.Context;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.PLStorage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CMStorage implements PLStorage {
	private Context mContext;
	
	public CMStorage(Context pContext){
		mContext = pContext;
	}

	@Override
	public String getFullName(ItemType pType) {
		String path = mContext.getFilesDir().getAbsolutePath();
		String file = getFileName(pType);
		StringBuilder fullName = new StringBuilder();
		
		// Adds a separator only if missing, so directory and name are joined by a slash without
		// doubling it.
		if(path.endsWith("/") == false){
			path += "/";
		}
		
		fullName.append(path);
		fullName.append(file);
		
		return fullName.toString();
	}

	@Override
	public String getFileName(ItemType pType) {
		String fileName;
		
		switch(pType){
			case TEMP_DMTREE:
				fileName = "tmp_tree.xml";
				break;
			case DLRESUME:
				fileName = "dlresume.dat";
				break;
			case FUMODELTA:
				fileName = "dlpkgfile";
				break;
			case CONN_ERROR:
				fileName = "conn_error.log";
				break;
			// Any type not listed above maps to tree.xml.
			default:
				fileName = "tree.xml";
				break;
		}

		return fileName;
	}
	
	@Override
	public void delete(ItemType pType) {
		String filename = getFileName(pType);
		mContext.deleteFile(filename);
	}
	

	@Override
	public FileInputStream openInputStream(ItemType pType)
			throws FileNotFoundException {
		CMLog.logD(this.getClass().getSimpleName(), "invoke openInputStraem() of DMStorage.....");
	      String fileName = getFileName(pType);
	      // Throws FileNotFoundException when the item has not been written yet.
	      return mContext.openFileInput(fileName);
	}

	@Override
	public FileOutputStream openOutputStream(ItemType pType,
			AccessMode pAccessMode) throws FileNotFoundException {
		 	CMLog.logD(this.getClass().getSimpleName(), "invoke openInputStraem() of DMStorage.....");
		 	int mode = 1;
	      String fileName = getFileName(pType);
	      if (pAccessMode == AccessMode.APPEND){
	    	  // Context.MODE_PRIVATE, used for WRITE, truncates. Any other mode keeps the initial 1.
	    	  mode=Context.MODE_APPEND;
	      }
	    else if (pAccessMode == AccessMode.WRITE) {
	    	mode = Context.MODE_PRIVATE;
	    } 
	     return mContext.openFileOutput(fileName, mode);
	}
	
	@Override
	public InputStream openkeyStore(){
		// Reads the keystore bundled as a raw resource; the caller must close the stream.
		return mContext.getResources().openRawResource(R.raw.keystore);
	}
}
