package bizo.old.face;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an http or https address into a folder.
 */
public class FileDownloader {

	/**
	 * Returns the downloaded file, named after the address's last path segment. Any failure,
	 * including a response other than 2xx, throws IOException and leaves no partial file.
	 */
	public static File download(Context context, Uri uri, File dir) throws IOException {
		String name = uri.getLastPathSegment();
		File file = new File(dir, name != null ? name : "download");
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " for " + uri);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
	}
}
