package com.mellatra.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.mellatra.model.EAlbum;
import com.mellatra.model.EAlbumItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's images from the media store, grouped into albums by folder.
 */
public class AlbumHelper {
	public static final String TAG = AlbumHelper.class.getSimpleName();
	private static volatile AlbumHelper m_instance;
	private ContentResolver resolver;
	private List<EAlbum> albums;
	public List<String> drr = new ArrayList<String>();

	public AlbumHelper(Context context) {
		resolver = context.getContentResolver();
	}

	public static AlbumHelper getHelper(Context context) {
		if (m_instance == null) {
			synchronized (AlbumHelper.class) {
				if (m_instance == null)
					m_instance = new AlbumHelper(context.getApplicationContext());
			}
		}
		return m_instance;
	}

	/**
	 * Albums read once and kept; refresh reads the media store again. Newest images come first.
	 */
	public List<EAlbum> getAlbums(boolean refresh) {
		if (albums != null && !refresh)
			return albums;
		Map<String, String> thumbs = new HashMap<String, String>();
		Cursor c = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA }, null, null, null);
		if (c != null) {
			while (c.moveToNext())
				thumbs.put(c.getString(0), c.getString(1));
			c.close();
		}
		Map<String, EAlbum> map = new LinkedHashMap<String, EAlbum>();
		c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				EAlbumItem item = new EAlbumItem();
				item.ImageID = c.getString(0);
				item.ImagePath = c.getString(1);
				item.ThumbnailPath = thumbs.get(item.ImageID);
				String name = c.getString(2);
				EAlbum album = map.get(name);
				if (album == null) {
					album = new EAlbum();
					album.AlbumName = name;
					album.Items = new ArrayList<EAlbumItem>();
					map.put(name, album);
				}
				album.Items.add(item);
				album.Length = album.Items.size();
			}
			c.close();
		}
		Helper.Debug(TAG, "albums " + map.size());
		albums = new ArrayList<EAlbum>(map.values());
		return albums;
	}

	public Bitmap revitionImageSize(String path) throws IOException {
		return DrawingHelper.revitionImageSize(path);
	}
}
