/*
 * Parses a page name and keeps the name and its three numbers in step. Only names starting with
 * "PageItem" carry numbers; all others get -1 for each.
 */
package com.galmevik.mndb.common.libdef;

import java.util.StringTokenizer;

class PageName {

    private String name;
    private int    cid;
    private int    methodId;
    private int    specId;
    
    public static final String PAGE_TYPE_ITEM = "PageItem";
    
    public PageName(String aName) {
        setName(aName);
    }
    
    public String getName() {
        return name;
    }

    public int getCid() {
        return cid;
    }
    public int getMethodId() {
        return methodId;
    }
    public int getSpecId() {
        return specId;
    }

    public boolean isPageItem() {
        return name.startsWith(PAGE_TYPE_ITEM);
    }

    /**
     * Tokens are split on space, colon, newline or tab. The third, fourth and fifth tokens become
     * cid, methodId and specId, so "PageItem:x:5:2:7" gives 5, 2 and 7. Too few tokens or a
     * non-numeric one throws.
     */
    public void setName(String aName) {
        name = aName;
        if (isPageItem()) {
            StringTokenizer tok = new StringTokenizer(aName, " :\n\t");
            tok.nextToken(); // PageItem
            tok.nextToken();
            cid      = Integer.parseInt(tok.nextToken());
            methodId = Integer.parseInt(tok.nextToken());
            specId   = Integer.parseInt(tok.nextToken());
        }
        else {
            cid      = -1;
            methodId = -1;
            specId   = -1;
        }
    }
    
    /**
     * Rebuilds a page-item name with colons, keeping the other tokens, so "PageItem x 5 2 7" with
     * aCid 9 becomes "PageItem:x:9:2:7". Any tokens after the fifth are dropped.
     */
    public void setCid(int aCid) {
        cid = aCid;
        if (isPageItem()) {
            StringTokenizer tok = new StringTokenizer(name, " :\n\t");
            StringBuilder newName = new StringBuilder();
            newName.append(tok.nextToken()).append(":"); // PageItem
            newName.append(tok.nextToken()).append(":");
            newName.append(cid).append(":");
            tok.nextToken(); // old cid
            newName.append(tok.nextToken()).append(":"); // old methodId
            newName.append(tok.nextToken()); // old specId
            name = newName.toString();
        }
    }
    
}
