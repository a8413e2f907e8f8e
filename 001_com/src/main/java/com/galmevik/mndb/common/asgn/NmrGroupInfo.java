package com.galmevik.mndb.common.asgn;

/**
 * This class contains information about a single peak group.
 */
public class NmrGroupInfo {

    private int gid;
    private String mult;
    private int[] peak_array;

    public NmrGroupInfo(int gid, int[] peaks) {
        this.gid = gid;
        // mult stays null until setMult; toCompactString then writes it as "null".
        this.mult = null;
        // The array is kept as given, not copied, so later changes by the caller show through.
        this.peak_array = peaks;
    }

    public int getId() {
        return gid;
    }

    public int getNumPeaks() {
        return peak_array.length;
    }

    public char getLabel() {
        // The id is mapped to a character by offset 64: id 1 gives 'A', 2 gives 'B', and 0 gives
        // '@'.
        return (char) (64+gid);
    }

    /**
     * Returns the multiplet definition for this peak group.
     */
    public String getMult() {
        return mult;
    }

    public int getPeakId(int index) {
        return peak_array[index];
    }

    /**
     * Sets the groups multiplet definition.
     */
    public void setMult(String mult) {
        this.mult = mult;
    }

    /**
     * Returns a compact description of the group object. This format is used for
     * storing the group definitions in a relational database.
     *
     * GROUP_ID MULT NUM_OBJS OBJ_ID (1..n times)
     */
    String toCompactString() {
        // For example, gid 2, mult "d" and peaks {4, 7} give "2 d 2 4 7".
        StringBuffer buf = new StringBuffer();

        buf.append(gid+" "+mult+" "+getNumPeaks());
        for (int j = 0; j < getNumPeaks(); j++)
            buf.append(" "+getPeakId(j));

        return buf.toString();
    }
}
