/*
 * Holds one node of a menu tree: a label, an index that starts at 0, and an array of child nodes
 * that stays null until setChild stores the given array.
 */
package cn.ixritia.mmi.hongta.views;

public class ViewCircleMenuModel {

	public String text;
	public int index = 0;
	private ViewCircleMenuModel[] child;

	public ViewCircleMenuModel(String text) {
		this.text = text;
	}
	
	public void setChild(ViewCircleMenuModel[] child) {
		this.child = child;
	}
	
	public ViewCircleMenuModel[] getChild() {
		return child;
	}

}
