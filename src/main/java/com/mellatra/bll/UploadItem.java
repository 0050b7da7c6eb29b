/*
 * Stores image uploads in a separate UploadItem.db and turns the rows for one ItemID back into
 * bitmaps or album entries. getUploadItem selects the next item to send. getBitmaps and getImages
 * both build on getItems. Each query opens the SQLiteDatabase handle, closes it afterwards and
 * locks on dbHelper.
 */
package com.mellatra.bll;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.mellatra.model.EAlbumItem;
import com.mellatra.model.EUploadItem;
import com.mellatra.utils.AlbumHelper;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.DrawingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UploadItem {
	private final String DATABASE_TABLE = "UploadItem";
	private final String DATABASE_NAME = "UploadItem.db";
	private final int DATABASE_VERSION = 1;
	private Context mContext;
	private DBHelper dbHelper;
	/**
	 * This is tracked apart from DATABASE_VERSION, and changing it makes the constructor recreate
	 * the table from EUploadItem.
	 */
	private final int TABLE_VERSION = 2;
	private AlbumHelper albumHelper;

	public UploadItem(Context context) {
		this.mContext = context;
		dbHelper = new DBHelper(this.mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
		albumHelper = new AlbumHelper(context);
		this.CreateTable();
	}

	public void OpenDB() {
		if (this.db == null || !this.db.isOpen()) {
			db = this.dbHelper.get();
		}
	}

	public void CloseDB() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
		}
	}

	private SQLiteDatabase db;

	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				// The table is rebuilt only when the stored version differs from TABLE_VERSION.
				// Exceptions are printed and swallowed.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EUploadItem.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void Add(EUploadItem model) {
		synchronized (dbHelper) {
			this.dbHelper.CreateItem(model);
		}
	}

	public void Update(EUploadItem model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			this.dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public EUploadItem getUploadItem() {
		synchronized (dbHelper) {
			EUploadItem model = null;
			this.OpenDB();
			// Picks the most recently created item that still has Status 0 and fewer than 3
			// retries. Returns null when none qualifies.
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE Status=0 AND Retry<3 ORDER BY Created desc Limit 1 Offset 0";
			Cursor c = this.db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				model = new EUploadItem(c);
			}
			c.close();
			this.CloseDB();
			return model;
		}
	}

	public EUploadItem getItem(int ID) {

		synchronized (dbHelper) {
			EUploadItem model = null;
			this.OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE ID=?";
			Cursor c = this.db.rawQuery(Sql,
					new String[] { String.valueOf(ID) });
			// The loop keeps the last matching row, so the result is null when no row has this ID.
			while (c.moveToNext()) {
				model = new EUploadItem(c);
			}
			c.close();
			this.CloseDB();
			return model;
		}
	}

	public List<Bitmap> getBitmaps(Resources resources, int ItemID, int Kind,
			String PicUrls) {
		List<Bitmap> result = new ArrayList<Bitmap>();
		List<EUploadItem> list = this.getItems(ItemID);

		for (EUploadItem item : list) {
			Bitmap bitmap = null;
			try {
				// The thumbnail is preferred over the full file. If both paths are null or reading
				// fails, bitmap stays null but is still passed to zoomImg and added, so the list
				// keeps one entry per stored item.
				if (item.ThumbnailPath != null) {
					bitmap = albumHelper.revitionImageSize(item.ThumbnailPath);
				} else if (item.FilePath != null) {
					bitmap = albumHelper.revitionImageSize(item.FilePath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			result.add(DrawingHelper.zoomImg(bitmap, 320, 480));
		}
		return result;
	}

	public List<EAlbumItem> getImages(Resources resources, int UserID,
			int ItemID, int Kind, String PicUrls) {
		List<EAlbumItem> result = new ArrayList<EAlbumItem>();
		// A null or empty PicUrls returns an empty list without touching the database.
		if (!TextUtils.isEmpty(PicUrls)) {
			List<EUploadItem> list = this.getItems(ItemID);

			String[] p = TextUtils.split(PicUrls, ",");

			// With fewer URLs than stored items, each stored item becomes one entry whose Url is
			// picked by FileIndex, or left empty when that index is out of range. For example,
			// with 2 URLs and 3 items, the item with FileIndex 2 gets "".
			if (p.length < list.size()) {
				for (EUploadItem item : list) {
					EAlbumItem model = new EAlbumItem();
					model.ImagePath = item.FilePath;
					model.Url = "";
					model.ThumbnailPath = item.ThumbnailPath;
					model.UserID = UserID;
					if (item.FileIndex >= 0 && item.FileIndex < p.length) {
						model.Url = p[item.FileIndex];
					}
					result.add(model);
				}
			} else {
				// Otherwise one entry is made per URL and paired by position with the stored
				// items. With 3 URLs and 2 items, the third entry gets no local paths.
				int i = 0;
				for (String s : p) {
					EAlbumItem model = new EAlbumItem();
					model.Url = s;
					model.UserID = UserID;
					if (i < list.size()) {
						model.ThumbnailPath = list.get(i).ThumbnailPath;
						model.ImagePath = list.get(i).FilePath;
					}
					result.add(model);
					i++;
				}
			}
		}
		return result;
	}

	public List<EUploadItem> getItems(int ItemID) {
		synchronized (dbHelper) {
			List<EUploadItem> result = new ArrayList<EUploadItem>();
			this.OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE ItemID=?";
			Cursor c = this.db.rawQuery(Sql,
					new String[] { String.valueOf(ItemID) });
			while (c.moveToNext()) {
				result.add(new EUploadItem(c));
			}
			c.close();
			this.CloseDB();
			return result;
		}
	}

	/**
	 * Exposes AlbumHelper image loading to callers that hold only this class.
	 */
	public Bitmap revitionImageSize(String path) throws IOException {
		return albumHelper.revitionImageSize(path);
	}
}
