/*
 * Wraps one page of raw bytes together with its parsed name, exposing the cid, method id and spec
 * id parsed from that name and letting the cid be rewritten in both the number and the name text.
 */
package com.galmevik.mndb.common.libdef;

import java.util.Arrays;

public class Page {

    public Page(int id, String name, byte[] data) {
        this.id = id;
        this.name = new PageName(name);
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name.getName();
    }

    public int getNumBytes() {
        return data.length;
    }

    /**
     * Returns a copy of num_bytes bytes starting at from, e.g. from=2, num_bytes=3 gives bytes 2,
     * 3 and 4. Past the end, Arrays.copyOfRange pads with zeros; a from beyond the length throws.
     */
    public byte[] getBytes(int from, int num_bytes) {
        return Arrays.copyOfRange(data, from, from + num_bytes);
    }

    public int getCid() {
        return name.getCid();
    }
    public int getMid() {
        return name.getMethodId();
    }
    public int getSid() {return name.getSpecId();}

    public boolean isPageItem() { return name.isPageItem(); }
    
    public void setId(int id) { this.id = id; }
    public void setCid(int aCid) { name.setCid(aCid); }

    private final PageName name;
    private       int id;
    private final byte[] data;
}
