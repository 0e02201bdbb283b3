/*
 * Holds a vote activity and its options as plain public fields. isVoted() turns the stored integer
 * flag into a boolean, and each VoteItem carries a checked flag that can be changed through its
 * accessors.
 */
package cn.ixritia.mmi.hongta.model;

import java.util.Arrays;

public class ActVote {
	private int isVoted; // 如果投过票是1，之前没有投过票是0
	public int integral;
	public int mobileUserGroupId;
	public int optNum;
	public int isEffective;
	public String endTime;
	public int userCount;
	public String description;
	public VoteItem[] items;
	
	/**
	 * Any positive value counts as voted, so a value of 2 also returns true, while 0 or a negative
	 * value returns false.
	 */
	public boolean isVoted(){
		return isVoted > 0;
	}

	@Override
	public String toString() {
		// The text leaves out isVoted, isEffective, endTime and userCount, so two votes that
		// differ only in those fields print the same.
		return "ActVote [integral=" + integral + ", mobileUserGroupId=" + mobileUserGroupId + ", optNum=" + optNum
				+ ", description=" + description + ", items=" + Arrays.toString(items) + "]";
	}
	
	public static class VoteItem {
		public int activityId;
		public int voteItemId;
		public int selectnum;
		public String value;
		/**
		 * Only isChecked() and setChecked() touch this flag, and toString leaves it out.
		 */
		private boolean isChecked;

		@Override
		public String toString() {
			return "VoteItem [activityId=" + activityId + ", voteItemId=" + voteItemId + ", selectnum=" + selectnum
					+ ", value=" + value + "]";
		}
		
		public boolean isChecked() {
			return isChecked;
		}

		public void setChecked(boolean isChecked) {
			this.isChecked = isChecked;
		}
	}
}
