/*
 * Base event for import notifications; it carries only its source object.
 */
package com.jalnenor.chemistry.chemlib.event;

import java.util.EventObject;

public abstract class ImportEvent extends EventObject {
	private static final long serialVersionUID = 4450673825422730635L;
	public ImportEvent(Object source) { super(source); }
}
