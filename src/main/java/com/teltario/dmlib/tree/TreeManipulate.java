package com.teltario.dmlib.tree;

import com.teltario.dmlib.util.DMLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This class holds the dmTree and the mapping from node paths to nodes. It can find a node by URI and add a node.
 *
 */
class TreeManipulate {
	/**
	 * The root node of dmTree. It has no datas, but it will not be null as long as the whole tree is valid.
	 */
	private DMNode mRootNode;
	/**
	 * This map holds the mapping between node paths and DMNodes, so a node can be found quickly by its URI.
	 */
	private HashMap<String, DMNode> mPathMap;

	/**
	 * The input stream is closed even when parsing throws; a failed close is only logged.
	 */
	TreeManipulate(InputStream treeIS) throws XmlPullParserException, IOException, TreePaserException {
		DMTreeParser dmTreeParser = new DMTreeParser();

		try {
			dmTreeParser.parse(treeIS);
			// get the dmTree and the path map
			mRootNode = dmTreeParser.getRootNode();
			mPathMap = dmTreeParser.getPathMap();
		} finally {
			try {
				treeIS.close();
			} catch (IOException e) {
				DMLog.logException(e);
			}

		}
	}

	/**
	 * mParent must be the exact path key of an Interior; a missing or Leaf parent throws. For
	 * example parent "a/b" and name "c" are stored under "a/b/c".
	 */
	void add(DMNode newNode) throws TreePaserException {
		DMNode node = mPathMap.get(newNode.mParent);
		if (!(node instanceof Interior)) {
			throw new TreePaserException("Add to a leaf of null node.");
		}
		((Interior) node).child.add(newNode);
		/* Put the new node to the path map */
		mPathMap.put(newNode.mParent + "/" + newNode.mName, newNode);
	}

	/**
	 * Find DMNode by a given NodeURI
	 * 
	 * @param nodeUri
	 * @return DMNode matched with parameter nodeURI
	 */
	DMNode findByNodeURI(String nodeUri) {
		// Returns null for an unknown URI; matching is exact, so "a/b/" does not find "a/b".
		return mPathMap.get(nodeUri);
	}

	/**
	 * Write dmTree to a given OutputStream which should be provide by a persistor. The stream is closed afterwards.
	 * 
	 * @param persistedTree
	 *            , write to persistor
	 */
	void writeToPersistor(OutputStream persistedTree) throws IOException {
		// Write failures are logged and rethrown to the caller; the stream is closed in every
		// case.
		try {
			DMTreeSerializer serializeTree = new DMTreeSerializer();
			// pass the dmTree to DMTreeSerializer
			serializeTree.serialize(persistedTree, mRootNode);
		} catch (FileNotFoundException e) {
			DMLog.logException(e);
			throw e;
		} catch (IOException e) {
			DMLog.logException(e);
			throw e;
		} finally {
			if (persistedTree != null) {
				try {
					persistedTree.close();
				} catch (IOException e) {
					DMLog.logException(e);
				}
			}
		}
	}

}
