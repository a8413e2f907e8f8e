package com.jalnenor.chemistry.chemlib.jcamp;

import java.util.EventListener;

/**
 * Listener receiving events from the JCAMP parser.
 */

public interface JcampListener extends EventListener {
	/**
	  * Called when the JCAMP-DX parser sees a new block.
	  * 
	  * @param header The header of the block.
	  */
	public void jcampBegin(String header);
	/**
	  * Called when the JCAMP-DX parser encounters the end of the
	  * current block.
	  * 
	  * @param footer The footer of the block.
	  */
	public void jcampEnd(String footer);
	/**
	  * Called for a JCAMP-DX note found within a block.
	  * 
	  * @param notes The note.
	  */
	public void jcampNote(JcampParser.Note notes);
	/**
	  * Called for JCAMP-DX "data" as defined by the parser implementation.
	  *
	  * @param blockData The data object.
	  */
	public void jcampData(Object blockData);
}
