// Stand-in for the Google Drive service (it can't be had here; its file record is the served Drive v2
// model): one account's Drive is a local folder in the app's files. Each file or folder has an
// id; its content is stored under that id and its title, type and parent folder beside it.
package drive;

import android.content.Context;

import com.google.api.services.drive.model.File;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class DriveStandIn {

	public static final String FOLDER = "application/vnd.google-apps.folder";

	private final java.io.File dir;

	public DriveStandIn(Context context, String account) {
		dir = new java.io.File(context.getFilesDir(), "drive/" + account);
		dir.mkdirs();
	}

	/** The id of the folder with this title in the parent folder; the folder is made if missing. */
	public synchronized String folder(String parentId, String title) throws IOException {
		for (File f : list(parentId)) {
			if (FOLDER.equals(f.getMimeType()) && title.equals(f.getTitle())) {
				return f.getId();
			}
		}
		return store(null, title, FOLDER, parentId);
	}

	/** Stores the content in the folder under a new id, and returns the id. */
	public synchronized String upload(InputStream content, String title, String mimeType, String parentId)
			throws IOException {
		return store(content, title, mimeType, parentId);
	}

	/** The files and folders in the folder ("root" is the top one). */
	public synchronized List<File> list(String folderId) throws IOException {
		List<File> files = new ArrayList<File>();
		java.io.File[] all = dir.listFiles();
		for (java.io.File f : all == null ? new java.io.File[0] : all) {
			if (!f.getName().endsWith(".properties")) {
				continue;
			}
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
			if (folderId.equals(p.getProperty("parent"))) {
				String id = f.getName().replace(".properties", "");
				files.add(new File().setId(id).setTitle(p.getProperty("title")).setMimeType(p.getProperty("mimeType"))
						.setAlternateLink(new java.io.File(dir, id).toURI().toString()));
			}
		}
		return files;
	}

	private String store(InputStream content, String title, String mimeType, String parentId) throws IOException {
		String id = UUID.randomUUID().toString();
		if (content != null) {
			try (OutputStream out = new FileOutputStream(new java.io.File(dir, id))) {
				byte[] buf = new byte[8192];
				for (int n; (n = content.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
			}
		}
		Properties p = new Properties();
		p.setProperty("title", title);
		p.setProperty("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
		p.setProperty("parent", parentId);
		try (OutputStream out = new FileOutputStream(new java.io.File(dir, id + ".properties"))) {
			p.store(out, null);
		}
		return id;
	}
}
