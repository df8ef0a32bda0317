/*
 * Keeps one process-wide management tree, loads it from storage on first use, and serves the
 * VdmTree callbacks by finding nodes through TreeManipulate and delegating value access to each
 * DMNode. Loading uses the file named in the registry only if its tail holds the closing rdmtree
 * tag, and otherwise falls back to the main tree file. Saving writes a temporary copy first and
 * points the registry at it until the main file is rewritten. The static storage and registry
 * references are filled by getDMTree, the only place an instance is built, so every instance
 * method sees them set.
 */
package com.teltario.dmlib.tree;

import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.util.HexDump;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.PLRegistry;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DMTree implements VdmTree {

    private TreeManipulate mTreeMan;
    private static PLRegistry mRegistry = null;
    private static PLStorage mStorage = null;
    private static DMTree mDMTree;
    /**
     * Observers are notified in registration order by destory.
     */
    private ArrayList<DMTreeDestoryObServer> destroyLists;
    
    private DMTree(InputStream pTreeStream) throws XmlPullParserException, IOException, TreePaserException {
        mTreeMan = new TreeManipulate(pTreeStream);
        destroyLists = new ArrayList<DMTreeDestoryObServer>();
    }
    
    public static DMTree getDMTree(){
        // The instance is built lazily; if anything fails, the exception is logged, mDMTree stays
        // null and the next call tries again.
        if(null == mDMTree){
            try {
                mStorage = VdmEngine.getStorage();
                mRegistry = VdmEngine.getRegistry();
                InputStream treeStream = null;
                String keyFileName = mRegistry.getStringValue("pref_key_tree_file");
                // The registry entry names the storage item saved last; that file is used only if
                // its final 512 bytes contain "</rdmtree>", showing the write finished. An unknown
                // item name or a missing file throws and lands in the catch below.
                if (null != keyFileName && isStringContain(getFileLastLine(mStorage.getFullName(PLStorage.ItemType.valueOf(keyFileName)), 512), "</rdmtree>")) {
                    treeStream = mStorage.openInputStream(PLStorage.ItemType.valueOf(keyFileName));
                } else if (isStringContain(getFileLastLine(mStorage.getFullName(PLStorage.ItemType.DMTREE), 512), "</rdmtree>")) {
                    treeStream = mStorage.openInputStream(PLStorage.ItemType.DMTREE);
                }
                // If neither file is complete, treeStream is still null here and is passed as is
                // to TreeManipulate.
                mDMTree = new DMTree(treeStream);
            } catch (Exception e) {
                DMLog.logException(e);
            }
        }
        return mDMTree;
    }
    
    /**
     * Returns the last range bytes of the file as a string, or the whole file when it is no longer
     * than range; e.g. a 2000-byte file with range 512 is read from offset 1488. A missing file
     * yields null.
     */
    public static String getFileLastLine(String pathName, int range) throws IOException {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(pathName, "r");
            long len = raf.length();
            byte[] buf;
            if (len <= range) {
                raf.seek(0);
                buf = new byte[(int) len];
            } else {
                long start = len - range;
                raf.seek(start);
                buf = new byte[(int) (len - start)];
            }
            raf.read(buf);
            return new String(buf);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean isStringContain(String lastLine, String tag) {
        int indexEnd = lastLine.indexOf(tag);
        if (-1 == indexEnd) {
            return false;
        }
        return true;
    }
    
    /**
     * Observers run first, then the singleton is cleared so the next getDMTree call reloads the
     * tree from storage.
     */
    public void destory(){
        for(DMTreeDestoryObServer obj : destroyLists)
            obj.destory();
        destroyLists = null;
        mDMTree = null;
        DMLog.logI("DMTree", "DMTree destoried!!!");
    }
    
    public void registerDestoryNotifier(DMTreeDestoryObServer obj){
        destroyLists.add(obj);
    }

    @Override
    public void writeToPersistentStorage() throws VdmException {
        // write to temporary file
        try {
            // Write order matters: the temporary copy is complete and named in the registry before
            // the main file is overwritten. A failure midway therefore leaves the registry
            // pointing at a whole tree, and getDMTree's end-tag check rejects a half-written file.
            FileOutputStream out = mStorage.openOutputStream(PLStorage.ItemType.TEMP_DMTREE, PLStorage.AccessMode.WRITE);
            mTreeMan.writeToPersistor(out);
            mRegistry.setStringValue("pref_key_tree_file", PLStorage.ItemType.TEMP_DMTREE.name());

            out = mStorage.openOutputStream(PLStorage.ItemType.DMTREE, PLStorage.AccessMode.WRITE);
            mTreeMan.writeToPersistor(out);
            mRegistry.setStringValue("pref_key_tree_file", PLStorage.ItemType.DMTREE.name());
            // The temporary file is deleted only after the registry points back at the main file.
            mStorage.delete(PLStorage.ItemType.TEMP_DMTREE);
        } catch (IOException e) {
            DMLog.logException(e);
            // Any IOException is logged and surfaced as a VdmException carrying its text.
            throw new VdmException(e.toString());
        }
    }

    public DMNode getDMNode(String path){
        return mTreeMan.findByNodeURI(path);
    }

    /**
     * Add a child leaf node into parient interior node
     */
    public void addChildLeafNode(String parentInteriorNodePath, String leafName, String format, String type, byte[] value) throws VdmException {
        // The value bytes are decoded with the platform charset. A TreePaserException from add is
        // logged and rethrown as a VdmException.
        DMNode node = new Leaf();
        node.mParent = parentInteriorNodePath;
        node.mName = leafName;
        node.mFormat = format;
        node.mType = type;
        node.mValue = new String(value);
        try {
            mTreeMan.add(node);
        } catch (TreePaserException e) {
            DMLog.logException(e);
            throw new VdmException(e.getMessage());
        }
    }

    /**
     * Add an child interior node into parient interior node
     */
    public void addInteriorChildNode(String parentInteriorNodePath, String interiorName, String acl) throws VdmException {
        // A TreePaserException from add is logged and rethrown as a VdmException.
        DMNode node = new Interior();
        node.mParent = parentInteriorNodePath;
        node.mName = interiorName;
        node.mType = acl;
        try {
            mTreeMan.add(node);
        } catch (TreePaserException e) {
            DMLog.logException(e);
            throw new VdmException(e.getMessage());
        }
    }
    
    /**
     * Callback to add an interior node into the tree
     */
    public void addInteriorNode(String nodeUri, String acl) throws VdmException{
        // Splits at the last slash: "A/B/C" gives parent "A/B" and name "C".
        int index = nodeUri.lastIndexOf('/');
        String parentInteriorNodePath = nodeUri.substring(0, index);
        String interiorName = nodeUri.substring(index + 1);
        DMLog.logD("DMTree", "parentUri:" + parentInteriorNodePath);
        DMLog.logD("DMTree", "nodeName:" + interiorName);
        addInteriorChildNode(parentInteriorNodePath, interiorName, acl);
    }

    /**
     * Callback to add a leaf node into the tree
     */
    public void addLeafNode(String nodeUri, String format, String acl, byte[] value) throws VdmException{
        // Same split as addInteriorNode, after which addChildLeafNode builds the leaf.
        int index = nodeUri.lastIndexOf('/');
        String parentInteriorNodePath = nodeUri.substring(0, index);
        String leafName = nodeUri.substring(index + 1);
        DMLog.logD("DMTree", "parentUri:" + parentInteriorNodePath);
        DMLog.logD("DMTree", "nodeName:" + leafName);
        addChildLeafNode(parentInteriorNodePath, leafName, format, acl, value);
    }
    /**
     * Callback to read an Integer value from leaf node
     */
    public int getIntValue(String nodeUri) throws VdmException{
        // Unknown paths throw, but a value that is not a decimal int, including an empty one,
        // yields 0; e.g. "12a" reads as 0.
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if (null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        int value = 0;
        try {
            value = Integer.parseInt(node.onRead());
        } catch (NumberFormatException e) {
        }
        return value;
    }
    
    /**
     * Callback to read a String value from leaf node
     */
    public String getStringValue(String nodeUri) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if (null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // The value comes from the node's IO handler when one is registered, otherwise from the
        // stored string.
        return node.onRead();
    }
    
    /**
     * Register an Add handler to observe the event while the node add successfully
     */
    public void registerAdd(String nodeUri, NodeAddHandler h) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // Registering replaces any handler set earlier on the same node.
        node.setAddHandler(h);
    }
    
    /**
     * Register an Delete handler to observe the event while the node delete successfully
     */
    public void registerDelete(String nodeUri, NodeDeleteHandler h) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        node.setDelHandler(h);
    }
    
    /**
     * Register a Execute handler to observe the event while the node execute success
     */
    public void registerExecute(String nodeUri, NodeExecuteHandler h) throws VdmException {
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        node.setExecHandler(h);
    }
    
    /**
     * Register a Read/Write handler to observe the read or write event
     * If there a node registered an io handler, the node value will not store in the node
     */
    public void registerNodeIoHandler(String nodeUri, NodeIoHandler h) throws VdmException {
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // Once this is set, later reads and writes bypass mValue, which keeps whatever value it
        // held before.
        node.setIoHandler(h);
    }
    
   /**
    * Callback to update the binary value of the leaf node
    */
    public void replaceBinValue(String nodeUri, byte[] value) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // Bytes are stored as their HexDump string; the type is set only after the write returns,
        // so a failing write leaves the old type.
        node.onWrite(HexDump.dumpHexString(value));
        node.setType("bin");
    }
    
    /**
    * Callback to update the integer value of the leaf node
    */
    public void replaceIntValue(String nodeUri, int value) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // Stored as decimal text, e.g. -5 as "-5", which getIntValue parses back.
        node.onWrite(Integer.toString(value));
        node.setType("int");
    }
    
    /**
    * Callback to update the string value of the leaf node
    */
    public void replaceStringValue(String nodeUri, String value) throws VdmException{
        DMNode node = mTreeMan.findByNodeURI(nodeUri);
        if(null == node){
            throw new VdmException("No Such Node: " + nodeUri);
        }
        // Type "chr" is set after the write, as in the other replace methods.
        node.onWrite(value);
        node.setType("chr");
    }
    
}
