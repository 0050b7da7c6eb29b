/*
 * Plain holder grouping an album name, an int Length and a list of album items.
 */
package com.mellatra.model;

import java.util.List;

public class EAlbum {
    public String AlbumName;
    public int Length;
    public List<EAlbumItem> Items;
}
