package com.galmevik.mndb.common.asgn;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NmrAsgn {

    public static final int version = 1;

    private List<NmrAsgnInfo> asgn_list;
    private List<NmrGroupInfo> group_list;

    /**
     * Constructor.
     */
    public NmrAsgn() {
        asgn_list  = new ArrayList<>();
        group_list = new ArrayList<>();
    }

    public int getNumAssignedObjects() {
        return asgn_list.size();
    }

    public int getNumGroups() {
        return group_list.size();
    }

    public void addAsgn(NmrAsgnInfo nai) {
        asgn_list.add(nai);
    }

    public void addGroup(NmrGroupInfo ngi) {
        group_list.add(ngi);
    }

    /**
     * Returns the assignment info (atom and assigned peak or group) at the given index.
     */
    public NmrAsgnInfo getAssignedObject(int index) {
        return asgn_list.get(index);
    }

    /**
     * Returns the NmrGroupInfo object for the requested group.
     */
    public NmrGroupInfo getGroup(int index) {

        return group_list.get(index);
    }

    /**
     * Creates a compact string representation of the data which is needed for storing the assignments
     * in a relational database. Each value is separated by a space character.
     *
     *          VERSION NUMASGN NUMGROUPS
     *          ASGN_ID ATOM_ID OBJ_ID (1-n times)
     *          .......................
     *          GROUP_ID MULT NUM_OBJS OBJ_ID (1.. n times)
     *          .........................
     */
    public String toCompactString() {
        StringBuffer buf = new StringBuffer();

        // The version is written as a literal 1, and fromCompactString reads it and ignores it.
        // For example, two assignments and one group give the header "1 2 1", two assignment lines
        // and one group line.
        buf.append("1 " + getNumAssignedObjects() + " " + getNumGroups() + "\n");

        for (int i = 0; i < getNumAssignedObjects(); i++) {
            NmrAsgnInfo ai = getAssignedObject(i);
            buf.append(ai.toCompactString() + "\n");
        }

        for (int i = 0; i < getNumGroups(); i++) {
            NmrGroupInfo gi = getGroup(i);
            buf.append(gi.toCompactString() + "\n");
        }

        return buf.toString();
    }

    /**
     * Configures the object with information from the compact string representation of
     * assignment data.
     *
     * @param s   Input string.
     */
    public void fromCompactString(String s) {
        // Null or empty input leaves the object unchanged; other malformed input throws
        // NumberFormatException or NoSuchElementException part way through.
        if ((s == null) || (s.length() == 0))
            return;

        // Spaces and newlines are both separators, so line breaks carry no meaning and records are
        // found only by the counts.
        StringTokenizer tok = new StringTokenizer(s, " \n");

        // version token is parsed but not used
        Integer.parseInt(tok.nextToken());
        int num_obj    = Integer.parseInt(tok.nextToken());
        int num_groups = 0;

        // A missing group count counts as zero only when no tokens follow; otherwise the next
        // token is always read as the count.
        if (tok.hasMoreTokens())
            num_groups = Integer.parseInt(tok.nextToken());

        // Parsed records are appended to the existing lists, which are not cleared first.
        for (int i = 0; i < num_obj; i++) {
            int id     = Integer.parseInt(tok.nextToken());
            int atom_id = Integer.parseInt(tok.nextToken());
            int peak_id = Integer.parseInt(tok.nextToken());
            NmrAsgnInfo nai = new NmrAsgnInfo(id, atom_id, peak_id);
            addAsgn(nai);
        }
        for (int i = 0; i < num_groups; i++) {
            int gid    = Integer.parseInt(tok.nextToken());
            // The multiplet is a single token, so a value with spaces would shift every field
            // after it; a null mult was written as "null" and comes back as that string.
            String mult = tok.nextToken();
            int nump   = Integer.parseInt(tok.nextToken());

            // A negative count makes the array allocation throw NegativeArraySizeException.
            int[] peaks = new int[nump];

            for (int j = 0; j < nump; j++)
                peaks[j] = Integer.parseInt(tok.nextToken());

            // create NmrGroupInfo object
            NmrGroupInfo ngi = new NmrGroupInfo(gid, peaks);
            ngi.setMult(mult);
            addGroup(ngi);
        }
    }

}
