/*
 * A plain holder that wraps either an arbitrary object or a URL with a status flag, depending on
 * which constructor is used.
 */
package com.fenlelin.video.cutter.movie.maker.video.editor.mycreations;

public class MyCreationsMediaModel {

    /**
     * Set only by the single-argument constructor; url and status keep their defaults in that
     * case.
     */
    public Object obj;
    public String url = null;
    public boolean status = false;

    public MyCreationsMediaModel(Object obj) {
        this.obj = obj;
    }

    public MyCreationsMediaModel(String url, boolean status) {
        this.url = url;
        this.status = status;
    }

    public Object getObj() {
        return obj;
    }


}
