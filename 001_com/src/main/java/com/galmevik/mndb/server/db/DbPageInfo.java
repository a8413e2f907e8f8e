package com.galmevik.mndb.server.db;

import com.galmevik.mndb.common.libdef.MethodDef;

/**
 * Plain holder with public mutable fields and no validation.
 */
public class DbPageInfo {
    public int page_nr;
    public String name;
    public int size;

    public DbPageInfo( int aNumber, String aName, int aSize) {
        this.page_nr = aNumber;
        this.name = aName;
        this.size = aSize;
    }

    /**
     * Gets full page name.
     * @param aCid The compound id
     * @param aMethod The acquisition method
     * @param aSpecId The spectrum id
     * @return The page name
     */
    public static String getPageName(int aCid, MethodDef aMethod, int aSpecId) {
        // Example: cid 12, method id 3 and spectrum id 7 give "PageItem:A:12:3:7".
        String pageName = "PageItem:A:{cid}:{methodId}:{SpecId}";
        pageName = pageName.replace("{cid}", String.valueOf(aCid));
        pageName = pageName.replace("{methodId}", String.valueOf(aMethod.getId()));
        pageName = pageName.replace("{SpecId}", String.valueOf(aSpecId));
        return pageName;
    }
}
