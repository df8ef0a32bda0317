/*
 * DMTree.destory calls this on each registered observer before clearing the tree.
 */
package com.teltario.dmlib.tree;

public interface DMTreeDestoryObServer {
    public void destory();
}
