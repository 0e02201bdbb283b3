/*
 * Builds and manages files under fixed folders rooted at /mnt/sdcard/Data: an image cache in
 * Data/Data/Tmp, sprite and image files in Data/Tmp, logs in Data/log, and a downloaded package in
 * Data/online/tmp. One shared instance is created lazily by getInstance, and its constructor
 * creates the cache folder. Most path methods join SDCARDPATH with these folder names, and the
 * create methods call initRootpath again before making their file. The package flow is
 * createTempApk, a write by the caller, renameTempApk, then checkApkExist. The static
 * saveBitmap2file needs no instance state.
 */
package cn.ixritia.mmi.hongta.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileManager {
	private static final String TAG = "FileManager";
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static FileManager fileManager;
	/**
	 * Root path set by initRootpath; every path built by this class starts from it.
	 */
	private String SDCARDPATH;
	private String mDirName = "Data";
	private String mLog = "log";
	private String mTmp = "Tmp";

	private FileManager() {
		initRootpath();
	}

	public static FileManager getInstance() {
		if (fileManager == null) {
			fileManager = new FileManager();
		}
		return fileManager;
	}

	/**
	 * Sets the root and creates Data/Data/Tmp. A false from mkdirs (the folder exists or cannot be
	 * made) does not change the result, so the result is false only if an exception is thrown.
	 */
	private boolean initRootpath() {
		boolean result = false;
		try {
			SDCARDPATH = "/mnt/sdcard";
			File file = new File(SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp);
			file.mkdirs();
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Gives a fresh empty file in the image cache, because an existing file of that name is
	 * deleted first. If creation fails, the File is still returned but does not exist.
	 */
	public File createImageTempFile(String name) {
		initRootpath();
			File f = new File(SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator);
			f.mkdirs();
			File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator + name);
			if (returnF.exists()) {
				returnF.delete();
			}
			try {
				returnF.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Failure creating new file.");
			}
		return returnF;
	}

	/**
	 * Unlike createImageTempFile, this keeps an existing file and its contents, uses Data/Tmp, and
	 * returns null if creation fails.
	 */
	public File createSpriteImageTempFile(String name) {
		initRootpath();
			File f = new File(SDCARDPATH + File.separator + mDirName + File.separator + mTmp + File.separator);
			f.mkdirs();

			File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mTmp + File.separator + name);
			if (!returnF.exists()) {
				try {
					returnF.createNewFile();
				} catch (IOException e) {
					returnF = null;
					Log.w(TAG, "Failure creating new file.");
				}
			}
		return returnF;
	}

	public String getCacheParentPath() {
		return SDCARDPATH + File.separator + mDirName + File.separator+mDirName+File.separator + mTmp;
	}

	public File getImageSecFile(String name) {
			File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator + name);
		return returnF;
	}
	public boolean checkImageExist(String name) {
		File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator + name);
		return returnF.exists();
	}
	/**
	 * An existing temp package is emptied by delete and recreate; if none existed, the returned
	 * File does not exist yet.
	 */
	public File createTempApk() throws IOException {
			File f = new File(SDCARDPATH + File.separator + mDirName + File.separator + "online/tmp/");
			f.mkdirs();
			
			File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + "online/tmp/online.apk.tmp");
			if(returnF.exists()){
				returnF.delete();
				returnF.createNewFile();
			}
		return returnF;
	}

	/**
	 * Uses the text after the last '=' as the file name: "a?id=42.jpg" gives
	 * ".../Data/Data/Tmp/42.jpg". With no '=', the index is -1 + 1 = 0, so the whole URL is
	 * appended.
	 */
	public String getCacheRootpathByURL(String url) {
		String imgName = url.substring(url.lastIndexOf("=") + 1);
		String dirPath = SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator + imgName;
		return dirPath;
	}

	public String  getCacheRootpathByName(String name) {
		String dirPath = SDCARDPATH + File.separator + mDirName + File.separator + mDirName + File.separator + mTmp + File.separator + name;
		return dirPath;
	}
	public void renameTempApk(File tmp) {
		// Moves the temp package to online.apk, which is the name checkApkExist looks for; the
		// result of the rename is ignored.
		File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + "online/tmp/online.apk");
		tmp.renameTo(returnF);
	}
	public File checkApkExist() {
		File returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + "online/tmp/online.apk");
		// Returns null rather than a File when online.apk is missing.
		if(!returnF.exists()){
			returnF = null;
		}
		return returnF;
	}
	public File createLogFile(String name) {
		File returnF = null;
		boolean result = initRootpath();
		// The log file is made only when initRootpath reports success; otherwise the method
		// returns null.
		if (result) {
			File f = new File(SDCARDPATH + File.separator + mDirName + File.separator + mLog + File.separator);
			f.mkdirs();
			returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mLog + File.separator + name);
			try {
				returnF.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Failure creating new file.");
			}
		}
		return returnF;
	}

	public File createImgFile(String name) {
		File returnF = null;
		boolean result = initRootpath();
		if (result) {
			returnF = new File(SDCARDPATH + File.separator + mDirName + File.separator + mTmp + File.separator + name);
			// Creates Data/Tmp from the file's parent, because initRootpath makes only
			// Data/Data/Tmp.
			returnF.getParentFile().mkdirs();
			try {
				returnF.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Failure creating new file.");
			}
		}
		return returnF;
	}

	public String saveFile(String path, Bitmap bitmap) {
		return "";
	}

	/**
	 * 创建文件夹
	 * 
	 * @param dirName
	 *            文件夹名称
	 * @return
	 */
	public boolean createDir(String dirName) {
		boolean result = false;

		if (isSdcardMounted()) {
			// The result is true only when the folder was missing and mkdirs made it; an existing
			// folder or an unmounted card gives false.
			File dir = new File(SDCARDPATH + File.separator + mDirName + File.separator + dirName);

			if (dir != null && !dir.exists()) {
				result = dir.mkdirs();
			}

		}

		return result;

	}

	/**
	 * 删除所有文件
	 */
	public void deleteAllFile() {

		// Empties Data but keeps the Data folder itself.
		File dir = new File(SDCARDPATH + File.separator + mDirName);
		if (dir.exists()) {
			File files[] = dir.listFiles();
			for (File file : files) {
				deleteFile(file);
			}
		}

	}

	/** Deletes the file, or the folder with all that it holds. */
	private void deleteFile(File file) {
		// Deletes children first, because File.delete fails on a folder that is not empty.
		File children[] = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 获取文件夹路径
	 * 
	 * @return
	 */
	public String getDirPath() {
		return SDCARDPATH + File.separator + mDirName + File.separator;
	}

	/**
	 * 获取文件
	 * 
	 * @param fileName
	 * @return File
	 */
	public File getFileClass(String fileName) {

		File file = new File(SDCARDPATH + File.separator + mDirName + File.separator + fileName);
		if (!file.exists())
			file = null;
		return file;
	}

	/**
	 * 获取文件扩展名
	 * 
	 * @param fileName
	 * @return
	 */
	public String getFileExtenName(String fileName) {
		// Returns the part after the first dot, not the last: "photo.png" gives "png" and
		// "a.tar.gz" gives "tar". A name with no dot throws ArrayIndexOutOfBoundsException.
		return fileName.split("\\.")[1];// 获取扩展名
	}

	/**
	 * 获取文件名称
	 * 
	 * @param filePath
	 * @return
	 */
	public String getFileName(String filePath) {
		// Returns the last '/'-separated part. For "a/b/" this is "b", because split drops
		// trailing empty strings.
		String[] arrayStr = filePath.split("/");
		String fileName = arrayStr[arrayStr.length - 1];
		return fileName;
	}

	/**
	 * 获取SDCard根目录
	 * 
	 * @return
	 */
	public String getSDCardPath() {
		return this.SDCARDPATH;
	}

	/**
	 * 判断目录是否存在
	 * 
	 * @param dirName
	 *            目录路径名称
	 * @return boolean
	 */
	public boolean isExistDir(String dirName) {

		boolean result = false;
		if (isSdcardMounted()) {
			File file = new File(SDCARDPATH + File.separator + mDirName + File.separator + dirName);
			// exists() is also true for a plain file, so a file with that name counts as well.
			if (file != null && file.exists()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param fileName
	 *            文件名称
	 * @return
	 */
	public boolean isFileExist(String fileName) {

		File file = new File(SDCARDPATH + File.separator + mDirName + File.separator + fileName);
		return file.exists();

	}

	/**
	 * 判断SDCard是否存在
	 * 
	 * @return
	 */
	public boolean isSdcardMounted() {
		String state = Environment.getExternalStorageState();
		// Compares with MEDIA_MOUNTED only, so storage mounted read-only returns false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 保存Bitmap图片
	 * 
	 * @param bmp
	 * @param path
	 * @param name
	 */
	public static String saveBitmap2file(Bitmap bmp, String path, String name) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		int quality = 100;
		OutputStream stream = null;
		File f = null;
		try {
			File file = new File(path);
			file.mkdirs();
			// path and name are joined without a separator, so path must end in one: "/x/" +
			// "a.jpg" gives "/x/a.jpg".
			f = new File(path + name);
			f.createNewFile();
			stream = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Writes JPEG at quality 100; returns the absolute path when compress succeeds and null
		// otherwise.
		boolean result = bmp.compress(format, quality, stream);
		if (result) {
			return f.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * 加载文件
	 * 
	 * @param fileName
	 * @param isDecodeBitmap
	 * @return File
	 */
	public Bitmap loadFile(String fileName, boolean isDecodeBitmap) throws FileNotFoundException {
		Bitmap bitmap = null;
		// Reads from Data/Tmp, the folder used by createImgFile and createSpriteImageTempFile, not
		// from the Data/Data/Tmp image cache.
		File file = new File(SDCARDPATH + File.separator + mDirName + File.separator + mTmp + File.separator + fileName);
		if (!file.exists())
			throw new FileNotFoundException();
		if (isDecodeBitmap) { // 加载图片
			// 计算inSimpleSize的值
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The sample size grows with file size in bytes. A 102,400-byte file falls in the
			// 51,200 to 307,200 band and gets 4, which decodes it at a quarter of each side.
			if (file.length() < 20480) { // 0-20k
				opts.inSampleSize = 1;
			} else if (file.length() < 51200) { // 20-50k
				opts.inSampleSize = 2;
			} else if (file.length() < 307200) { // 50-300k
				opts.inSampleSize = 4;
			} else if (file.length() < 819200) { // 300-800k
				opts.inSampleSize = 6;
			} else if (file.length() < 1048576) { // 800-1024k
				opts.inSampleSize = 8;
			} else {
				opts.inSampleSize = 10;
			}
			bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
		}
		// Falls back to a full-size decode when sampling was not asked for or the sampled decode
		// returned null.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap;
	}

	/**
	 * 二进制文件复制
	 * 
	 * @param inFile
	 *            输入文件
	 * @param outFile
	 *            输出文件
	 */
	public void binaryFileCopy(File inFile, File outFile) {
		// Copies in 1 KiB chunks. Errors are printed, not thrown, and both streams are closed in
		// finally.
		byte[] buf = new byte[1024];
		int r;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			fin = new FileInputStream(inFile);
			fout = new FileOutputStream(outFile);
			while ((r = fin.read(buf)) != -1) {
				fout.write(buf, 0, r);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fout != null) {
					fout.close();
				}
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
