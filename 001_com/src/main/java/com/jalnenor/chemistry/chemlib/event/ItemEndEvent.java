/*
 * Import event signalling that one item's import has finished.
 */
package com.jalnenor.chemistry.chemlib.event;

public class ItemEndEvent extends ImportEvent {
	static final long serialVersionUID = -1251254037777781302L;
	public ItemEndEvent(Object source) { super(source); }
}
