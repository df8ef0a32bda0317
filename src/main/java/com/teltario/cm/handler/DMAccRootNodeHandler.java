/*
 * Keeps one shared handler that registers itself with a VdmTree as the add and delete callback for
 * given node paths, once per path, and lists the child URIs under "./DMAcc".
 */
package com.teltario.cm.handler;

import android.content.Context;

import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.CMUtils;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;

public class DMAccRootNodeHandler implements NodeAddHandler, NodeDeleteHandler{

	private VdmTree mTree;
	/**
	 * Created by the first registerDMAddHandler call; the tree passed then is kept, and later
	 * pTree arguments are ignored.
	 */
	private static DMAccRootNodeHandler mDMRootNodeHandler = null;
	private ArrayList<DMAccSubNodeHandler> mDmTreeHandlerList;
	private ArrayList<String> mDmTreeAddHandlerList;

	private DMAccRootNodeHandler(VdmTree pTree){
		mTree = pTree;
		if(mDmTreeAddHandlerList == null){
			mDmTreeAddHandlerList = new ArrayList<String>();
		}
		if(mDmTreeHandlerList == null){
			mDmTreeHandlerList = new ArrayList<DMAccSubNodeHandler>();
		}
	}

	private void registerDMAddDeleteHandler(String pRegisterNode) {
		// A path is recorded only after both registrations succeed, so a path whose registration
		// threw is tried again on the next call.
		if(!mDmTreeAddHandlerList.contains(pRegisterNode)){
			CMLog.logD("DMAccRootNodeHandler", "Register add,delete at "+pRegisterNode);
			try {
				mDMRootNodeHandler.mTree.registerAdd(pRegisterNode, mDMRootNodeHandler);
				mDMRootNodeHandler.mTree.registerDelete(pRegisterNode, mDMRootNodeHandler);
				mDmTreeAddHandlerList.add(pRegisterNode);
			} catch (VdmException e) {
				e.printStackTrace();
			}
		}else{
			CMLog.logD("DMAccRootNodeHandler", pRegisterNode+" has registered.");
		}
	}

	/**
	 * Returns the shared instance after registering pRegisterNode, or logs that the path is
	 * already registered.
	 */
	public static DMAccRootNodeHandler registerDMAddHandler(VdmTree pTree, String pRegisterNode) {
		if(mDMRootNodeHandler == null){
			mDMRootNodeHandler = new DMAccRootNodeHandler(pTree);
		}
		mDMRootNodeHandler.registerDMAddDeleteHandler(pRegisterNode);
		
		return mDMRootNodeHandler;
	}
	
	/**
	 * Walks the tree from "./DMAcc" and returns every child URI that CMUtils finds there.
	 */
	public static ArrayList<String> getDMAccSubNode(VdmTree pTree, Context pContext) {
		
		return CMUtils.getAllChildURIs(pTree, "./DMAcc");
	}
}
