/*
 * Holds one collectible item read from a database row and writes it back in the same shape. Its
 * fields carry different names from its columns (elvesId is stored as id, credits as points), and
 * the constants are the only link between the two. There are no setters, so cursorToModel is the
 * only way the shown code fills an instance.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Wizard
{
	private int elvesId;
	private String elvesName;
	private String elvesDescription;
	private int count;
	private String img;
	private String img1;
	private int credits;
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String COUNT = "count";
	public static final String IMG = "img";
	public static final String IMG1 = "img1";
	public static final String POINTS = "points";

	public int getId()
	{
		return elvesId;
	}

	public int getPoints()
	{
		return credits;
	}

	public int getCount()
	{
		return count;
	}

	public String getName()
	{
		return elvesName;
	}

	public String getImg()
	{
		return img;
	}

	public String getImg1()
	{
		return img1;
	}

	public String getDescription()
	{
		return elvesDescription;
	}

	/**
	 * Reads the current row of an already positioned cursor; all seven constant columns must be in
	 * the projection, and text columns may come back null.
	 */
	public static Wizard cursorToModel(Cursor c)
	{
		Wizard w = new Wizard();
		w.elvesId = c.getInt(c.getColumnIndex(Wizard.ID));
		w.elvesName = c.getString(c.getColumnIndex(Wizard.NAME));
		w.elvesDescription = c.getString(c.getColumnIndex(Wizard.DESCRIPTION));
		w.img = c.getString(c.getColumnIndex(Wizard.IMG));
		w.img1 = c.getString(c.getColumnIndex(Wizard.IMG1));
		w.count = c.getInt(c.getColumnIndex(Wizard.COUNT));
		w.credits = c.getInt(c.getColumnIndex(Wizard.POINTS));
		return w;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder("Wizard [");
		b.append("elvesId=").append(elvesId);
		b.append(", elvesName=").append(elvesName);
		b.append(", elvesDescription=").append(elvesDescription);
		b.append(", points=").append(credits);
		b.append(", count=").append(count);
		b.append(", img=").append(img);
		b.append(", img1=").append(img1);
		b.append("]");
		return b.toString();
	}

	/**
	 * Writes the same seven columns cursorToModel reads, id included, so a row saved and reloaded
	 * keeps every field.
	 */
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(ID, elvesId);
		cv.put(NAME, elvesName);
		cv.put(DESCRIPTION, elvesDescription);
		cv.put(IMG, img);
		cv.put(IMG1, img1);
		cv.put(COUNT, count);
		cv.put(POINTS, credits);
		return cv;
	}
}
