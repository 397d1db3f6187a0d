package com.drarato.mobilesec.protection.monitor.bases;

import java.util.ArrayList;

/**
 * List of monitored file paths with one {@link EventStack} per path.
 */
public class MonitorList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;
	/**
	 * Entry i belongs to the path at index i, so paths and stacks must be added together.
	 */
	public ArrayList<EventStack> eventStackList;
	public MonitorList() {
		eventStackList = new ArrayList<EventStack>();
	}
}
