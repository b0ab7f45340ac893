/*
 * Copies the app's SQLite database file named "data" to and from streams and files, and records
 * timestamped backup copies. The constructor opens an EgoTimerDatabase helper into db.
 * importDatabase and restoreDatabase close that helper before overwriting the file on disk, then
 * put a newly opened helper in its place in their finally blocks. Import and restore also set
 * SQLite's user_version on the copied file.
 */
package app.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import static app.util.DateTimeUtils.formatCurrentDate;
import static app.util.DateTimeUtils.getCalendarField;
import static app.util.DateTimeUtils.isNotEmpty;
import static app.util.DateTimeUtils.logMessage;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class BackupManager {

	EgoTimerDatabase db;

	Context context;

	AppController prefs;

	public BackupManager(Context context) {
		super();
		this.context = context;
		this.prefs = new AppController(context);
		db = new EgoTimerDatabase(context);
		db.open();
	}

	/**
	 * Streams the raw database file into out in 1024-byte chunks. Both streams are closed in
	 * finally, including the caller's out. A read or write failure is printed and rethrown.
	 */
	public void exportDatabase(OutputStream out) throws IOException {

		File databaseFile =
                this.context.getDatabasePath("data");
		
		FileInputStream fis = new FileInputStream(databaseFile);
		
		try {

			int buflen = 1024;
			byte[] buf = new byte[buflen];
			int len;
			while ((len = fis.read(buf)) != -1) {
				// Send data to an OutputStream
				out.write(buf, 0, len);
			}

		} catch (Exception ie) {
			ie.printStackTrace();
			throw ie;
		}

		finally {
            fis.close();
			if (out != null) {
				out.close();
			}
		}
	}

	
    /**
     * Overwrites the live database file with the bytes of fromFile. It returns quietly when the
     * helper reports an empty path or no file exists there.
     */
    public void importDatabase(Context context, File fromFile) throws IOException {
        db.open();
        String filePath = db.getDatabasePath();

        if (!isNotEmpty(filePath)) {
            logMessage("DB filePath IS NULL");
            return;
        } else {
            logMessage("DB PATH: " + filePath);

            File myDbFile = new File(filePath);
            if (!myDbFile.exists()) {
                logMessage("myDbFile does not exist ");
                return;
            }

            // Opened before the helper is closed, so a missing fromFile throws while the current
            // database is still open and unchanged.
            FileChannel src = new FileInputStream(fromFile).getChannel();

            db.closeDatabase();

            FileChannel dst = null;
            try {
                dst = new FileOutputStream(myDbFile).getChannel();
                // FileOutputStream has already truncated the target, so a smaller source leaves no
                // trailing old bytes.
                src.transferTo(0, src.size(), dst);

                SQLiteDatabase myDb = context.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
                myDb.execSQL("PRAGMA user_version = 3");
                myDb.close();

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
                // Runs even after a failed copy, so the manager ends with an open helper on
                // whatever file is now at the path.
                db = new EgoTimerDatabase(this.context);
                db.open();
            }

        }

    }


    /**
     * Replaces the live database with the stream's contents and reports failures as false instead
     * of throwing them. It returns false without touching the current file when the stream lacks
     * the six-byte SQLite header, or the path is empty or has no file.
     */
    public boolean restoreDatabase(Context context, InputStream fromFile) throws IOException {
        db.open();
        String filePath = db.getDatabasePath();

        // The SQLite header is checked before the current file is deleted, so a file that is no
        // backup leaves the data as it was.
        fromFile = new BufferedInputStream(fromFile);
        // Marking with a limit of 6 lets reset rewind after the header read, so those bytes are
        // copied again below.
        fromFile.mark(6);
        byte[] header = new byte[6];
        // A single read may return fewer than 6 bytes even on a longer stream, and that case is
        // treated as not a backup.
        int headerLength = fromFile.read(header);
        fromFile.reset();
        if (headerLength < 6 || !"SQLite".equals(new String(header, "US-ASCII"))) {
            return false;
        }

        if (!isNotEmpty(filePath)) {
            return false;
        } else {

            File myDbFile = new File(filePath);
            if (myDbFile.exists()) {
                logMessage("DB FILE PATH: " + filePath);
                // Size in whole kilobytes, so 5000 bytes logs 4.
                logMessage("file_size: " + String.valueOf(myDbFile.length() / 1024));

                // Past this point the old file is gone. Any later false leaves only what was
                // written, though finally still reopens the helper.
                if (myDbFile.delete()) {
                    logMessage("zzz FILE IS DELETED");
                } else {
                    logMessage("zzz FILE IS NOT DELETED");
                    return false;
                }

            } else {
                logMessage("myDbFile does not exist ");
                return false;
            }

            db.closeDatabase();

            OutputStream out = new FileOutputStream(myDbFile);
            try {

                byte[] buf = new byte[1024];
                int len = fromFile.read(buf);
                if (len > 0) {
                    // SQLite
                    if (buf[0] == 83 && buf[1] == 81 && buf[2] == 76 && buf[3] == 105 && buf[4] == 116 && buf[5] == 101) {
                        out.write(buf, 0, len);

                        while (true) {
                            logMessage("WRITE 1024 bytes");
                            len = fromFile.read(buf);
                            if (len <= 0) {
                                break;
                            }
                            // Send data to an OutputStream
                            out.write(buf, 0, len);
                        }

                        SQLiteDatabase myDb = context.openOrCreateDatabase("data", Context.MODE_PRIVATE, null);
                        myDb.execSQL("PRAGMA user_version = 3");
                        myDb.close();

                    } else {
                        return false;
                    }

                } else {
                    return false;
                }

            } catch (Exception e) {
                // Unlike importDatabase, failures here are turned into false rather than rethrown.
                e.printStackTrace();
                return false;
            } finally {
                if (fromFile != null) {
                    fromFile.close();
                }
                out.close();

                File testFile2 = new File(filePath);

                logMessage("DB FILE PATH AFTER COPY: " + filePath);
                logMessage("file_size AFTER COPY: " + String.valueOf(testFile2.length() / 1024));
                db = new EgoTimerDatabase(this.context);
                db.open();

            }

        }
        return true;
    }


	/**
	 * Copies src over dst with one transferTo call; FileOutputStream creates or truncates dst. A
	 * missing src throws before dst is opened.
	 */
	public void copyFile(File src, File dst) throws IOException {
        FileChannel inC = new FileInputStream(src).getChannel();
        FileChannel outC = null;
        try {
            outC = new FileOutputStream(dst).getChannel();
            inC.transferTo(0, inC.size(), outC);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inC != null) inC.close();
            if (outC != null) outC.close();
        }
	}
	
	
	/**
	 * Copies the live database into a backups folder and records the backup's name and absolute
	 * path through db. It returns false only on IOException, and autoBackup changes only the name
	 * prefix.
	 */
	public boolean createBackup(boolean autoBackup) {
		
		File file = this.context.getDatabasePath("data");
		File folder = new File(context.getExternalFilesDir(null), "/isoTimer/Backups/");
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		// If mkdirs could not create the external folder, the app's internal files directory is
		// used instead.
		if (!folder.exists()){
			folder = new File(this.context.getFilesDir(), "/isoTimer/Backups/");
		}
		
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		
	    // The prefix already ends in an underscore and another is appended, so names contain a
	    // double underscore. The month name and day are joined with no separator. Names have
	    // one-second precision, so two backups in the same second share a name.
	    String backupName = (autoBackup ? "isoTimer_AutoBackup_" : "isoTimer_Backup_") + "_"+ 
	    		formatCurrentDate("yyyy", false) + "_" + 
	    		prefs.getMonthName(getCalendarField(Calendar.MONTH, false), false) + 
	    		formatCurrentDate("dd", false) + "_" + 
	    		formatCurrentDate("HH_mm_ss", false);
	    
	
		File backupFile = new File(folder, backupName);
		try {
			
			// The createNewFile result is ignored, and copyFile overwrites any existing file with
			// this name.
			backupFile.createNewFile();
		    copyFile(file, backupFile);
		    // Recorded only after the copy succeeds; a failed copy can still leave a file in the
		    // folder.
		    db.insertBackup(backupName, backupFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


	/**
	 * Returns File.delete's result, which is false when the path has no file or cannot be removed.
	 * No database record is changed.
	 */
	public boolean deleteFile(String backupPath) {
		File delFile = new File(backupPath);
		return delFile.delete();
	}

}
