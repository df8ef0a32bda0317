package com.teltario.dmlib.tree;

/**
 * the leaf of DMTree
 *
 */
public class Leaf extends DMNode {
}
