package com.teltario.dmlib.vdm;

/**
 * Reads and writes the DM tree by node URI; every operation reports failure through VdmException.
 * VdmFumo.setFumoState calls writeToPersistentStorage after each replaceIntValue. VdmFumo also
 * uses registerExecute to attach one exec handler per operation node under a FUMO root.
 */
public interface VdmTree {

	/**
	 * Adds an interior node.
	 * <ul>
	 * <li>{@link VdmException} If failed to add the interior node.</li>
	 * </ul>
	 * 
	 * @param parent
	 *            the URI of the parent. Relative path is based on the calling
	 *            handler's position.
	 * @param name
	 *            the name of the node.
	 */
	public void addInteriorNode(String parent, String name) throws VdmException;

	/**
	 * Adds a leaf node.
	 * <ul>
	 * <li>{@link VdmException} If failed to add the leaf node.</li>
	 * </ul>
	 * 
	 * @param parent
	 *            the URI of the parent.
	 * @param name
	 *            the name of the leaf node.
	 * @param type
	 *            the type of the leaf node.
	 * @param data
	 *            the value data of the leaf node.
	 */
	public void addLeafNode(String parent, String name, String type, byte[] data) throws VdmException;

	/**
	 * Read the int value of a leaf node.
	 * 
	 * @param nodePath
	 * @return value data.
	 */
	public int getIntValue(String nodePath) throws VdmException;

	/**
	 * Read the string value of a leaf node.
	 * 
	 * @param nodePath
	 * @return value data.
	 */
	public String getStringValue(String nodePath) throws VdmException;

	/**
	 * Replace the value of an INT node.
	 * <ul>
	 * <li>{@link VdmException} If failed to access value data.</li>
	 * </ul>
	 * 
	 * @param nodePath
	 *            the URI of the property DDF.
	 * @param data
	 *            the value data.
	 */
	public void replaceIntValue(String nodePath, int data) throws VdmException;

	/**
	 * Replace the string value of an nodePath.</br> <ul> <li>{@link
	 * VdmException} If failed to access value data.</li> </ul>
	 * 
	 * @param nodePath
	 *            the URI of the property DDF.
	 * @param data
	 *            the value data.
	 */
	public void replaceStringValue(String nodePath, String data) throws VdmException;

	/**
	 * Replace the binary value of an nodePath.</br> <ul> <li>{@link
	 * VdmException} If failed to access value data.</li> </ul>
	 * 
	 * @param nodePath
	 *            the URI of the property DDF.
	 * @param data
	 *            the value data.
	 */
	public void replaceBinValue(String nodePath, byte[] data) throws VdmException;

	/**
	 * Register Add handler for node.
	 * 
	 * @param nodePath
	 * @param handler
	 */
	public void registerAdd(String nodePath, NodeAddHandler handler) throws VdmException;

	/**
	 * Register Delete handler for node.
	 * 
	 * @param nodePath
	 * @param handler
	 */
	public void registerDelete(String nodePath, NodeDeleteHandler handler) throws VdmException;

	/**
	 * Register Exec handler for node.
	 * 
	 * @param nodePath
	 * @param handler
	 */
	public void registerExecute(String nodePath, NodeExecuteHandler handler) throws VdmException;

	/**
	 * register IO handler for node.
	 * 
	 * @param nodePath
	 * @param handler
	 */
	public void registerNodeIoHandler(String nodePath, NodeIoHandler handler) throws VdmException;

	/**
	 * Write persistent data to storage.
	 * <ul>
	 * <li>{@link VdmException} If failed to write to storage.</li>
	 * </ul>
	 */
	public void writeToPersistentStorage() throws VdmException;

}
