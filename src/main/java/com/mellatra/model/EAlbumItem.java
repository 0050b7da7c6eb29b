/*
 * Serializable record of one album image, holding its source paths and ids, a selection flag, and
 * a method that loads a bitmap through an AlbumHelper, preferring the thumbnail path.
 */
package com.mellatra.model;

import android.graphics.Bitmap;

import com.mellatra.utils.AlbumHelper;
import com.mellatra.utils.Helper;

import java.io.IOException;
import java.io.Serializable;

public class EAlbumItem implements Serializable {
    /**
     * The fixed serial id keeps items serialized earlier readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -2527916178961229743L;
    public String Url;
    public String ImageID;
    public String ThumbnailPath;
    public String ImagePath;
    public int UserID;
    public int DrawableID;

    public boolean IsSelected = false;

    public Bitmap getBitmap(AlbumHelper albumHelper) {
        Bitmap bitmap = null;
        try {
            // ThumbnailPath wins when both paths are set; null comes back when neither is set or
            // the load throws IOException.
            if (ThumbnailPath != null) {
                bitmap = albumHelper.revitionImageSize(ThumbnailPath);
                Helper.Debug("AlbumItem", ThumbnailPath);
            } else if (ImagePath != null) {
                bitmap = albumHelper.revitionImageSize(ImagePath);
                Helper.Debug("AlbumItem", ImagePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
