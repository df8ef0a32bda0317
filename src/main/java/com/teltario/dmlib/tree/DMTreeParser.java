/*
 * Builds a node tree from an XML tree description with a pull parser and records every node under
 * its slash-joined path. parse walks the document and hands each node element to parseInterior.
 * parseInterior recurses into nested nodes and passes leaf elements to parseLeaf, and each returns
 * once its own end tag is consumed. The first top-level element becomes the root, and the result
 * is accepted only if the closing rdmtree tag was seen.
 */
package com.teltario.dmlib.tree;

import com.teltario.dmlib.util.DMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DMTreeParser {

    private DMNode mRootNode;
    private HashMap<String,DMNode> mPathMap;
    /**
     * Set when the closing rdmtree tag is read; parse rejects the tree without it.
     */
    private boolean finished = false;

    /**
     * Reads a leaf's child elements until </leaf>. Valued tags take the text right after their
     * start tag, so an empty element such as <value/> leaves the field null, because getText
     * returns null on an end tag.
     */
    private Leaf parseLeaf(XmlPullParser xpp, String parentPath) throws XmlPullParserException, IOException {
        Leaf node = new Leaf();
        node.mParent = parentPath;
        boolean endloop = false;
        while (!endloop) {
            int eventType = xpp.next();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if ("name".equals(xpp.getName())) {
                    xpp.next();
                    node.mName = xpp.getText();
                } else if ("value".equals(xpp.getName())) {
                    xpp.next();
                    node.mValue = xpp.getText();
                } else if ("format".equals(xpp.getName())) {
                    xpp.next();
                    node.mFormat = xpp.getText();
                } else if ("type".equals(xpp.getName())) {
                    xpp.next();
                    node.mType = xpp.getText();
                } else if ("acl".equals(xpp.getName())) {
                    xpp.next();
                    node.mACL = xpp.getText();
                }else if("permanent".equals(xpp.getName())){
                	node.mPermanent = true;
                }else if ("add".equals(xpp.getName())) {
                    node.mAdd = true;
                } else if ("get".equals(xpp.getName())) {
                    node.mGet = true;
                } else if ("replace".equals(xpp.getName())) {
                    node.mReplace = true;
                } else if ("exec".equals(xpp.getName())) {
                    node.mExec = true;
                }else if("copy".equals(xpp.getName())){
                	node.mCopy = true;
                }else if("delete".equals(xpp.getName())){
                	node.mDelete = true;
                } else {
                    //this attribute not implement in this library
                    DMLog.logW("DMTreeParser", ">>>>>>>>>>>>> not implemnt:  " + xpp.getName() + " <<<<<<<<<<<<<<<<");
                }
                break;
            case XmlPullParser.END_TAG:
                if ("leaf".equals(xpp.getName())) {
                    endloop = true;
                }
                break;
            case XmlPullParser.TEXT:
                String text = xpp.getText();
                // Text between elements is read but not used.
                if (null != text && 0 != text.replace("\n", "").trim().length()) {
                }
                break;
            default:
                DMLog.logW("DMTreeParser", "parseLeaf: default eventType=" + eventType);
            }
        }
        return node;
    }

    private Interior parseInterior(XmlPullParser xpp, String parentPath) throws XmlPullParserException, IOException {
        Interior node = new Interior();
        // newPath stays empty until <name> is read, so name must come before child elements; a
        // child met earlier is keyed "/child" and gets an empty parent.
        String newPath = "";
        node.mParent = parentPath;
        boolean endloop = false;
        while (!endloop) {
            int eventType = xpp.next();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                if ("node".equals(xpp.getName())) {
                    // The recursive call consumes the child's whole element including its </node>,
                    // so this loop resumes at the next sibling.
                    DMNode childNode = parseInterior(xpp, newPath);
                    node.child.add(childNode);
                    // Child keys join this node's path and the child name: root "R" with leaf "L"
                    // gives "R/L", and a nested node "I" holding leaf "X" gives "R/I/X".
                    mPathMap.put(newPath+"/"+childNode.mName, childNode);// 记录路径
                } else if ("leaf".equals(xpp.getName())) {
                    DMNode childNode = parseLeaf(xpp, newPath);
                    node.child.add(childNode);
                    mPathMap.put(newPath+"/"+childNode.mName, childNode);// 记录路径
                } else if ("name".equals(xpp.getName())) {
                    xpp.next();
                    node.mName = xpp.getText();
                    // Top-level nodes have an empty parent path, so their path is just their name
                    // rather than "/name".
                    if ("".equals(parentPath)) {
                        newPath = node.mName;
                    } else {
                        newPath = parentPath + "/" + node.mName;
                    }
                } else if ("value".equals(xpp.getName())) {
                    xpp.next();
                    node.mValue = xpp.getText();
                } else if ("format".equals(xpp.getName())) {
                    xpp.next();
                    node.mFormat = xpp.getText();
                } else if ("type".equals(xpp.getName())) {
                    xpp.next();
                    node.mType = xpp.getText();
                } else if ("acl".equals(xpp.getName())) {
                    xpp.next();
                    node.mACL = xpp.getText();
                }else if("permanent".equals(xpp.getName())){
                	node.mPermanent = true;
                } else if ("add".equals(xpp.getName())) {
                    node.mAdd = true;
                } else if ("get".equals(xpp.getName())) {
                    node.mGet = true;
                } else if ("replace".equals(xpp.getName())) {
                    node.mReplace = true;
                } else if ("exec".equals(xpp.getName())) {
                    node.mExec = true;
                }else if("copy".equals(xpp.getName())){
                	node.mCopy = true;
                }else if("delete".equals(xpp.getName())){
                	node.mDelete = true;
                } 
                else {
                    //this attribute not implement in this library
                    DMLog.logW("DMTreeParser", ">>>>>>>>>>>>> not implemnt:  " + xpp.getName() + " <<<<<<<<<<<<<<<<");
                }
                break;
            case XmlPullParser.END_TAG:
                if ("node".equals(xpp.getName())) {
                    endloop = true;
                } else if ("leaf".equals(xpp.getName())) {
                    endloop = true;
                }
                break;
            case XmlPullParser.TEXT:
                String text = xpp.getText();
                if (null != text && 0 != text.replace("\n", "").trim().length()) {
                }
                break;
            default:
                DMLog.logW("DMTreeParser", "parseInterior: default eventType=" + eventType);
            }
        }
        return node;
    }

    /**
     * Parse xml file to bulid the whole tree
     */
    public DMNode parse(InputStream fin) throws XmlPullParserException, IOException, TreePaserException {
        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
        // With namespaces on, getName gives local names, so prefixed tags still match the checks
        // below.
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser xpp = pullParserFactory.newPullParser();

        // A null encoding lets the parser detect the charset itself.
        xpp.setInput(fin, null);

        int eventType;
        eventType = xpp.getEventType();

        // This placeholder interior collects the top-level elements; only its first child is kept
        // as the root.
        Interior node = new Interior();
        mPathMap = new HashMap<String, DMNode>();// 新建路径map

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
                DMLog.logI("DMTreeParser", "Start document");
                break;
            case XmlPullParser.START_TAG:
                DMLog.logI("DMTreeParser", "Start tag " + xpp.getName());
                if ("node".equals(xpp.getName())) {
                    DMNode childNode = parseInterior(xpp, "");
                    node.child.add(childNode);
                    // Top-level nodes are keyed by their bare name.
                    mPathMap.put(childNode.mName, childNode);// 记录路径
                } else if ("leaf".equals(xpp.getName())) {
                    DMNode childNode = parseLeaf(xpp, "");
                    node.child.add(childNode);
                    mPathMap.put(childNode.mName, childNode);// 记录路径
                }
                break;
            case XmlPullParser.END_TAG:
                DMLog.logI("DMTreeParser", "End tag " + xpp.getName());
                if ("rdmtree".equals(xpp.getName())) {
                    finished = true;
                }
                break;
            case XmlPullParser.TEXT:
                String text = xpp.getText();
                if (null != text && 0 != text.replace("\n", "").trim().length()) {
                    DMLog.logI("DMTreeParser", "Text@0 \"" + text.replace("\n", "\\n") + "\"");
                }
                break;
            default:
                DMLog.logW("DMTreeParser", "parse: default eventType=" + eventType);
            }
            eventType = xpp.next();
        }
        // Both conditions are needed: a document cut off before </rdmtree>, or one with no node or
        // leaf, throws. Only the first top-level element becomes the root; later ones are
        // reachable only through the path map.
        if(node.child.size() > 0 && finished){
            mRootNode = node.child.get(0);
        }else{
            DMLog.logE("DMTreeParser", "tree error finished: " + finished + ", size: " + node.child.size());
            throw new TreePaserException("tree not useful.");
        }
        return mRootNode;
    }

    /**
     * Get tree node
     */
    public DMNode getRootNode() throws TreePaserException {
        // Null until a parse succeeds.
        if (null == mRootNode) {
            throw new TreePaserException("Document node not exist!!");
        }
        return mRootNode;
    }

    /**
     * Get tree node path map
     */
    public HashMap<String, DMNode> getPathMap() throws TreePaserException {
        // mPathMap is created at the start of parse, so after a failed parse this returns the
        // partial map instead of throwing.
        if (null == mPathMap) {
            throw new TreePaserException("Document node not exist!!");
        }
        return mPathMap;
    }
}
