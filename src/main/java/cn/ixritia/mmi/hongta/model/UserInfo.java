/*
 * Holds one user's profile and maps it to and from a database row. cursorToModel reads the seven
 * columns named by the string constants into a new instance, and toContentValues writes those same
 * seven columns back, so both stay in step only while the constants match the table. elvesCount is
 * in neither mapping, so it is lost on a save and reload. Photo count and points are each exposed
 * under two getter names that read the same field.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * <p>
 * 用户信息
 * 
 */
public class UserInfo
{
	/**
	 * Defaults apply only to instances built directly; cursorToModel overwrites every field except
	 * elvesCount.
	 */
	private int id = 0;
	private int age = 0;
	private int smokeAge = 0;
	private int pictureCount = 0;
	private long integral = 0;
	private String nickname = "test";
	private String email = "test@qq.com";
	/**
	 * Kept only in memory: neither cursorToModel nor toContentValues nor toString touches it.
	 */
	private int elvesCount;
	public static final String ID = "id";
	public static final String AGE = "age";
	public static final String SMOKE_AGE = "smoke_age";
	public static final String PHOTO_COUNT = "photo_count";
	public static final String POINTS = "points";
	public static final String NICKNAME = "nickname";
	public static final String EMAIL = "email";

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getAge()
	{
		return age;
	}

	public int getSmokeAge()
	{
		return smokeAge;
	}

	public int getPhotoCount()
	{
		return pictureCount;
	}

	public long getPoints()
	{
		return integral;
	}

	public String getNickname()
	{
		return nickname;
	}

	public String getEmail()
	{
		return email;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must have moved it onto a row
	 * first; each of the seven constant columns must be in the cursor's projection.
	 */
	public static UserInfo cursorToModel(Cursor c)
	{
		UserInfo u = new UserInfo();
		u.id = c.getInt(c.getColumnIndex(UserInfo.ID));
		u.age = c.getInt(c.getColumnIndex(UserInfo.AGE));
		u.smokeAge = c.getInt(c.getColumnIndex(UserInfo.SMOKE_AGE));
		u.pictureCount = c.getInt(c.getColumnIndex(UserInfo.PHOTO_COUNT));
		// Points are read as a long to match the long field, unlike the int columns above.
		u.integral = c.getLong(c.getColumnIndex(UserInfo.POINTS));
		u.nickname = c.getString(c.getColumnIndex(UserInfo.NICKNAME));
		u.email = c.getString(c.getColumnIndex(UserInfo.EMAIL));
		return u;
	}

	public int getPictureCount()
	{
		return pictureCount;
	}

	public void setPictureCount(int pictureCount)
	{
		this.pictureCount = pictureCount;
	}

	public long getIntegral()
	{
		return integral;
	}

	public void setIntegral(long integral)
	{
		this.integral = integral;
	}

	public void setAge(int age)
	{
		this.age = age;
	}

	public void setSmokeAge(int smokeAge)
	{
		this.smokeAge = smokeAge;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	/**
	 * Leaves out elvesCount, matching the persisted columns only.
	 */
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder("UserInfo [");
		b.append("id=").append(id);
		b.append(", nickname=").append(nickname);
		b.append(", email=").append(email);
		b.append(", age=").append(age);
		b.append(", smokeAge=").append(smokeAge);
		b.append(", photoCount=").append(pictureCount);
		b.append(", points=").append(integral);
		b.append("]");

		return b.toString();
	}

	/**
	 * Includes the id, so an insert with these values supplies the key itself rather than letting
	 * the table assign one.
	 */
	public ContentValues toContentValues()
	{
		ContentValues cv = new ContentValues();
		cv.put(ID, id);
		cv.put(AGE, age);
		cv.put(SMOKE_AGE, smokeAge);
		cv.put(PHOTO_COUNT, pictureCount);
		cv.put(NICKNAME, nickname);
		cv.put(EMAIL, email);
		cv.put(POINTS, integral);
		return cv;
	}

	public int getElvesCount()
	{
		return elvesCount;
	}

	public void setElvesCount(int elvesCount)
	{
		this.elvesCount = elvesCount;
	}

}
