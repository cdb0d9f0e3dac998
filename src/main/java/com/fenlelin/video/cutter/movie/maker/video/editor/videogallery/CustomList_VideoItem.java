/*
 * A video entry holding a file path plus status and flag bits, or an arbitrary wrapped object; the
 * gallery uses the path constructor with both flags false.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.videogallery;

public class CustomList_VideoItem {

    public String url = null;
    public boolean status = false;
    Object obj;
    boolean flag;

    /**
     * Leaves url null, so the gallery adapter cannot display items built this way.
     */
    public CustomList_VideoItem(Object obj, boolean flag) {

        this.obj = obj;
        this.flag = flag;
    }

    public CustomList_VideoItem(String url, boolean status, boolean flag) {

        this.url = url;
        this.status = status;
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;

    }

    public Object getObj() {
        return obj;
    }


}
