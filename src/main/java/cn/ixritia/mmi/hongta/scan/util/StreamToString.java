/*
 * Static helpers that read a whole InputStream into a byte array, wrap or measure text with a
 * Paint's per-character widths, and rotate or mirror a Bitmap. Both readers use the same method:
 * they read one byte per call into a block buffer and grow a combined array one block at a time.
 * The text helpers add Paint.getTextWidths results into int totals, and ViewfinderView calls
 * stringWidth to centre its hint text. createTransImage takes one of the ROTATE_ codes and returns
 * a new bitmap, or null when it fails or gets an unknown code.
 */
package cn.ixritia.mmi.hongta.scan.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 读取数据流、测量文字宽度以及旋转和翻转图像的工具方法
 */
public class StreamToString {

    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    /**
     * The flip codes differ from the angle values 90, 180 and 270, so one switch can dispatch on
     * all five.
     */
    public static final int ROTATE_HOR = 10;
    public static final int ROTATE_VER = 20;

    /**
     * @brief 按块读出InputStream的全部数据，块大小为Size
     * @return 读出的数据，出错时为null
     */
    public static byte[] getData(InputStream is, int Size) throws IOException {
        // Any exception, IOException included, is caught, so des stays null and the caller gets
        // null instead of a thrown error.
        byte[] des = null;
        try {
            int iCount = 0; // 循环次数计数，便于串接数据
            int curLen = 0;
            byte[] desTemp = new byte[Size]; // 读次的数据
            byte[] desTempTotal = null; // 总的数据
            byte[] desTempT = null; // 总的数据中间变量，便于串接数据
            boolean bState = false;
            while (!bState) {
                iCount++;
                // Each read asks for exactly one byte at curPos. The inner loop ends when read
                // returns -1 at end of stream or when the Size-byte block is full.
                int curBlockSize = 1;
                int curPos = 0;
                while (curBlockSize > 0 && curPos < Size) {
                    curBlockSize = is.read(desTemp, curPos, curBlockSize);
                    // curPos and curLen also advance on the final read that returns -1, so both
                    // end one past the bytes actually read; that is why the result is built with
                    // "- 1".
                    curPos++;
                    curLen++;
                }

                // Example with Size 1024 and a 3-byte stream: three reads succeed, the fourth
                // returns -1, curLen is 4, and des gets 3 bytes from desTemp. An empty stream
                // gives a zero-length array.
                if (curBlockSize == -1) {
                    des = new byte[curLen - 1];
                    if (curLen <= Size) {
                        System.arraycopy(desTemp, 0, des, 0, curLen - 1);
                    } else {
                        System.arraycopy(desTempTotal, 0, des, 0,
                                (iCount - 1) * Size);
                        System.arraycopy(desTemp, 0, des, (iCount - 1) * Size,
                                curPos - 1);
                    }
                    bState = true;
                } else {
                    // A full block was read, so the combined array grows to iCount * Size, keeps
                    // the earlier blocks from desTempT and appends this one. If the stream holds
                    // exactly Size bytes, the next pass reads -1 at once and appends zero bytes.
                    desTempTotal = new byte[(iCount) * Size];
                    if (curLen > Size) {
                        System.arraycopy(desTempT, 0, desTempTotal, 0,
                                (iCount - 1) * Size);
                    }
                    System.arraycopy(desTemp, 0, desTempTotal, (iCount - 1)
                            * Size, Size);
                    desTempT = desTempTotal;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return des;
    }

    /**
     * Uses the same algorithm as getData with the block size fixed at 1024; errors are caught and
     * give null.
     */
    public static byte[] getDataByte(InputStream is) {
        byte[] des = null;
        try {
            int iCount = 0; // 循环次数计数，便于串接数据
            int curLen = 0;
            int Size = 1024;
            byte[] desTemp = new byte[Size]; // 读次的数据
            byte[] desTempTotal = null; // 总的数据
            byte[] desTempT = null; // 总的数据中间变量，便于串接数据
            boolean bState = false;
            while (!bState) {
                iCount++;
                int curBlockSize = 1;
                int curPos = 0;
                while (curBlockSize > 0 && curPos < Size) {
                    curBlockSize = is.read(desTemp, curPos, curBlockSize);
                    curPos++;
                    curLen++;
                }

                if (curBlockSize == -1) {
                    des = new byte[curLen - 1];
                    if (curLen <= Size) {
                        System.arraycopy(desTemp, 0, des, 0, curLen - 1);
                    } else {
                        System.arraycopy(desTempTotal, 0, des, 0,
                                (iCount - 1) * Size);
                        System.arraycopy(desTemp, 0, des, (iCount - 1) * Size,
                                curPos - 1);
                    }
                    bState = true;
                } else {
                    desTempTotal = new byte[(iCount) * Size];
                    if (curLen > Size) {
                        System.arraycopy(desTempT, 0, desTempTotal, 0,
                                (iCount - 1) * Size);
                    }
                    System.arraycopy(desTemp, 0, desTempTotal, (iCount - 1)
                            * Size, Size);
                    desTempT = desTempTotal;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return des;
    }
    
	/**
	 * Splits each source line into pieces whose summed glyph width reaches about width - 20
	 * pixels. A null source returns null, and an empty string adds nothing.
	 */
	public static Vector<String> getStrings(Vector<String> src, Paint mTextPaint, int width) {
		Vector<String> des = new Vector<String>();
		if (src == null) {
			des = null;
		} else {
			for (int i = 0; i < src.size(); i++) {
				String txt = src.get(i);
				int count = txt.length();
				float widths[] = new float[count];
				mTextPaint.getTextWidths(txt, widths);
				int index = 0;
				// tw is an int, so each += truncates the running sum to whole pixels.
				int tw = 0;
				for (int k = 0; k < widths.length; k++) {
					tw += widths[k];
					// Example with width 100 and 30-pixel characters: tw reaches 90 at k = 2, so
					// characters 0 and 1 are emitted, index moves to 2, and tw restarts at 0
					// without counting character 2.
					if (tw >= width - 20) {
						des.addElement(txt.substring(index, k));
						index = k;
						tw = 0;
					}
					if (k == widths.length - 1) {
						// Emits the remainder once the last character is reached, the one that
						// crossed the limit too.
						des.addElement(txt.substring(index, k + 1));
					}
				}
			}
		}
		return des;
	}
	
	/**
	 * The width is the sum of per-character widths from the Paint, truncated into an int at each
	 * step; an empty string gives 0.
	 */
	public static int stringWidth(Paint mTextPaint, String text) {
		int count = text.length();
		float widths[] = new float[count];
		mTextPaint.getTextWidths(text, widths);
		int textWidth = 0;
		for (int i = 0; i < count; i++)
			textWidth += widths[i];
		return textWidth;
	}
    
	/**
	 * @brief 旋转和翻转图像
	 * @param img 需要处理的图像
	 * @param trans 旋转的角度或非旋转
	 * @return 处理后的图像
	 */
	public static Bitmap createTransImage(Bitmap img, int trans) {
		// bitmap stays null for a trans value outside the five codes, and is set back to null if
		// anything throws, for example on a null img.
		Bitmap bitmap = null;
		try {
			int width = img.getWidth();
			int height = img.getHeight();
			int newWidth = width;
			int newHeight = height;
			// newWidth equals width, so both scale factors are 1 and the matrix only rotates.
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			switch (trans) {
			case ROTATE_90:
				matrix.postRotate(90);
				// createBitmap with filter true smooths the rotated pixels. For 90 and 270 degrees
				// the result's width and height are swapped compared with img.
				bitmap = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
				break;
			case ROTATE_180:
				matrix.postRotate(180);
				bitmap = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
				break;
			case ROTATE_270:
				matrix.postRotate(270);
				bitmap = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
				break;
			case ROTATE_HOR:// 水平翻转
				int[] data = new int[img.getWidth() * img.getHeight()];
				img.getPixels(data, 0, img.getWidth(), 0, 0, img.getWidth(),
						img.getHeight());
				// Swaps pixel j with its mirror in the same row: with width 4, row 0 swaps indices
				// 0 and 3, then 1 and 2. An odd width leaves the middle column in place.
				for (int i = 0; i < img.getHeight(); i++) {
					for (int j = 0; j < img.getWidth() / 2; j++) {
						int buf = data[i * img.getWidth() + j];
						data[i * img.getWidth() + j] = data[(i + 1)
								* img.getWidth() - (j + 1)];
						data[(i + 1) * img.getWidth() - (j + 1)] = buf;
					}
				}
				// Flipped results are built from the pixel array as ARGB_4444, four bits per
				// channel, whatever config the source has.
				bitmap = Bitmap.createBitmap(data, img.getWidth(), img
						.getHeight(), Bitmap.Config.ARGB_4444);
				break;
			case ROTATE_VER:// 垂直翻转
				int[] data2 = new int[img.getWidth() * img.getHeight()];
				img.getPixels(data2, 0, img.getWidth(), 0, 0, img.getWidth(),
						img.getHeight());
				// Swaps row i with row height - i - 1 across the top half; an odd height leaves
				// the middle row unchanged.
				for (int i = 0; i < img.getHeight() / 2; i++) {
					for (int j = 0; j < img.getWidth(); j++) {
						int buf = data2[i * img.getWidth() + j];
						data2[i * img.getWidth() + j] = data2[(img.getHeight()
								- i - 1)
								* img.getWidth() + j];
						data2[(img.getHeight() - i - 1) * img.getWidth() + j] = buf;
					}
				}
				bitmap = Bitmap.createBitmap(data2, img.getWidth(), img
						.getHeight(), Bitmap.Config.ARGB_4444);
				break;
			}

		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

}
