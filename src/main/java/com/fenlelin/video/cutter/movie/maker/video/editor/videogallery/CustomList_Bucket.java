/*
 * A folder entry for the gallery grid: id, display name and a sample video path used as its
 * thumbnail. Equality and hashing use only bucketId, which lets a list's contains drop repeat rows
 * from one folder.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

public class CustomList_Bucket {

    public String bucketUrl = null;
    public int bucketId;
    public String bucketName;
    boolean flag;
    Object obj;

    public CustomList_Bucket(int aId, String aName, String bucketUrl, boolean flag) {
        bucketId = aId;
        // A null folder name is stored as an empty string so labels and query arguments never get
        // null.
        bucketName = ensureNotNull(aName);
        this.bucketUrl = bucketUrl;
        this.flag = flag;
    }

    /**
     * Leaves bucketId at 0 and the name and path null.
     */
    public CustomList_Bucket(Object obj, boolean flag) {

        this.obj = obj;
        this.flag = flag;
    }

    public Object getObj() {
        return obj;
    }

    public boolean getFlag() {
        return flag;
    }


    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also compares only the id.
        return this.bucketId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof CustomList_Bucket) {
            CustomList_Bucket mediaObj = (CustomList_Bucket) obj;
            return this.bucketId == mediaObj.bucketId;
        }
        return false;
    }

    public static String ensureNotNull(String aStr) {
        return aStr == null ? "" : aStr;
    }
}
