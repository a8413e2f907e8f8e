/*
 * Import event signalling that one item's import is starting.
 */
package com.jalnenor.chemistry.chemlib.event;

public class ItemBeginEvent extends ImportEvent {
	static final long serialVersionUID = -714044715715501276L;
	public ItemBeginEvent(Object source) { super(source); }

}
