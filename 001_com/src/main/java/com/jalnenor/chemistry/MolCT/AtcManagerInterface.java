package com.jalnenor.chemistry.MolCT;

import java.io.IOException;
import java.io.Writer;

/**
 * Per-atom attachment. Atom_t calls isSame only in strict comparison, and the argument may be
 * null.
 */
public interface AtcManagerInterface {
    /** insert an object.
     */
    public void add(Object atc);

    /** create a string.
     */
    public String asString();

    /** write a string.
     */
    public void writeAssembleOutput(int direction, String ld0, Writer wr) throws IOException;

    /** Compare two objects
     */
    public boolean isSame(Object obj);

    /** clone
     */
    public Object clone();

}
