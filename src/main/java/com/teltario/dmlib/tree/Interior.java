/*
 * A tree node that keeps its child nodes in a list, in the order they were added, and reads as
 * their names joined by '/'.
 */
package com.teltario.dmlib.tree;

import com.teltario.dmlib.vdm.VdmException;

import java.util.ArrayList;

public class Interior extends DMNode {
	ArrayList<DMNode> child;

	public Interior() {
		child = new ArrayList<DMNode>();
	}

	public ArrayList<DMNode> getChildren() {
		return child;
	}

	/**
	 * @return the names of the children, separated by '/'
	 */
	@Override
	public String onRead() throws VdmException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < child.size(); i++) {
			DMNode elem = child.get(i);
			sb.append(elem.mName);
			// No '/' follows the last name, so children a and b read as "a/b".
			if (i != child.size() - 1) {
				sb.append('/');
			}
		}
		return sb.toString();

	}

}
