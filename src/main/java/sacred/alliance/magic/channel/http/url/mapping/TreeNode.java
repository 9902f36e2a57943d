/*
 * Holds one node of a tree: a link up to its parent, an array of children, a name, a byte type and
 * a full match path. It has no logic, so callers must keep parent and sons consistent themselves.
 */
package sacred.alliance.magic.channel.http.url.mapping;

/**
 * 树节点
 * 
 *
 */
public class TreeNode {
	private TreeNode parent;
	
	private TreeNode[] sons;
	
	private String name;
	
	private byte nodeType;
	
	/**
	 * Starts as an empty string rather than null, so a fresh node never returns null here.
	 */
	private String fullMatchPath="";

	public TreeNode[] getSons() {
		return sons;
	}

	public void setSons(TreeNode[] sons) {
		this.sons = sons;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getNodeType() {
		return nodeType;
	}

	public void setNodeType(byte nodeType) {
		this.nodeType = nodeType;
	}

	public String getFullMatchPath() {
		return fullMatchPath;
	}

	public void setFullMatchPath(String fullMatchPath) {
		this.fullMatchPath = fullMatchPath;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}
}
