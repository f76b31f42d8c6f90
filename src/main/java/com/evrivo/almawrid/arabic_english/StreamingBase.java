/*
 * Downloads dictionary part files over HTTP into external or internal storage, with resume
 * support. Progress goes to a TextView and a ProgressBar through a Handler, and the final status
 * goes to LoadBase.UpdateHandler. startDownload starts a thread that walks the parts and calls
 * downloadBase for each one. A failed pass is retried, up to three attempts in all, with a 3 s
 * pause between them. Each part streams into a .tmp file, resumes with an HTTP Range header, and
 * is renamed to .prc when done; a part whose .prc already exists is skipped. The stop button sets
 * a shared flag that is checked between parts and after each buffer.
 */
package com.evrivo.almawrid.arabic_english;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StreamingBase {
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int CONNECTION_RETRY_TIMEOUT = 3000;
	/**
	 * Sent as Message.what by postRepley.
	 */
	public static final byte LOAD_STOP = 0;
	public static final byte LOAD_OK = 1;
	public static final byte LOAD_ERROR = 2;
	public static final byte LOAD_WAIT = 3;
	/**
	 * Bytes counted across finished parts. It is seeded with the load argument, so progress
	 * includes data that was already present.
	 */
	private long totalAllBytes;
	private Context context;
	private FileOutputStream downloadingPrcFile;
	private InputStream stream;
	private TextView textStreamed;
	private ProgressBar progressBar;
	private Button stopLoad;
	/**
	 * Indexed by storage type: 1 is the external brand folder and 2 is the internal files
	 * directory, both from StartThread.getDicPath.
	 */
	private String[] fileDirBase = new String[3];
	private long baseLength;

	/**
	 * Every view update is posted through this handler, so the views are touched only on the
	 * thread that constructed this object.
	 */
	private final Handler handler = new Handler();

	private String baseLengthInMb;
	private String currentLengthInMb;
	/**
	 * Bytes read so far for the current part in this session only; bytes resumed from an existing
	 * .tmp are not included.
	 */
	private long totalRead = 0;
	private long oldRead = 0;
	private boolean stopDownload = false;

	public StreamingBase(Context context, TextView textLoad,
			ProgressBar progressBar, Button stopLoad) {
		this.context = context;
		this.textStreamed = textLoad;
		this.progressBar = progressBar;
		this.stopLoad = stopLoad;
		init();
	}

	private void init() {
		fileDirBase[1] = StartThread.getDicPath(context, 1);
		fileDirBase[2] = StartThread.getDicPath(context, 2);
		progressBar.setIndeterminate(true);
		stopLoad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopDownload();
			}
		});
	}

	public void stopDownload(){
		stopDownload = true;
	}

	public float getCurrentBytesRead() {
		return totalRead;
	}

	public synchronized void startDownload(final int modeDownload,
	    final long total, final long load, final String[] dictId,
	    final String[] baseUrl, final ArrayList<Integer> skipped) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				// Counts whole passes over the parts, and a new pass starts again from the first
				// part.
				int counterRetry = 0;
				Exception error = null;

				totalAllBytes = load;
				while (true) {
					counterRetry++;
					try {
						// Six parts are tried, and indices listed in skipped are passed over. dictId
						// and baseUrl need at least six entries.
						for (int i = 0; i < LoadBase.COUNT_BASE; i++) {
							if (!stopDownload) {
								if (!skipped.contains(i))
									downloadBase(baseUrl[i], "/" + dictId[i]
									    + ".tmp", total, modeDownload, dictId[i]);
							} else
								break;
						}
						error = null;
					} catch (Exception e) {
						Log.e(getClass().getName(), "Unable to initialize the download for fileUrl=" + baseUrl, e);
						error = e;
					}
					// A stop takes priority over an error: LOAD_STOP is posted even when the pass
					// failed.
					if (stopDownload){
						postRepley(LOAD_STOP, "");
						break;
					}

					if (!stopDownload && error == null) {
						postRepley(LOAD_OK, "NO_ERROR");
						break;
					}

					// stopDownload is already false at this point, so only the counter decides.
					// For example, passes 1 and 2 fail and each is followed by a 3 s sleep, and a
					// third failure posts LOAD_ERROR with that exception's message.
					if (stopDownload || counterRetry >= 3) {
						stopDownload = false;
						postRepley(LOAD_ERROR, error == null ? null : error.getMessage());
						break;
					} else {
						error = null;
						try {
							Thread.sleep(CONNECTION_RETRY_TIMEOUT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		new Thread(r).start();
	}

	private synchronized FileOutputStream openOutputStorage(
	    String fileName,
	    boolean mode,
	    int modeDownload) throws FileNotFoundException{
		// In storage type 2 the mode is MODE_APPEND when resuming, otherwise MODE_PRIVATE; in type
		// 1 the boolean is the FileOutputStream append flag. Any other type returns null.
		int append = Context.MODE_PRIVATE;
		if(mode) append = Context.MODE_APPEND;
		FileOutputStream stream = null;
		switch(modeDownload){
		case 1:
			stream = new FileOutputStream(fileDirBase[modeDownload] + fileName, mode);
			break;
		case 2:
			// openFileOutput takes a bare name, so the leading "/" is dropped. The mode is
			// MODE_APPEND when resuming, otherwise MODE_PRIVATE.
			fileName = fileName.substring(1);
			stream = context.openFileOutput(fileName, append);
			break;
		}
		return stream;
	}

	private synchronized void downloadBase(String baseUrl, String fileName, float totalLen,
	    int modeDownload, String dictId) throws IOException {
		boolean append = false;
		long totalBytesRead = 0;
		long lenTemp = 0;
		long oldBytesRead = 0;

		File tmpDownloadFile = new File(fileDirBase[modeDownload] + fileName);
		// Strips the 4-character ".tmp" suffix, so "/A.tmp" becomes "/A.prc".
		File prcDownloadFile = new File(fileDirBase[modeDownload] + fileName.substring(0, fileName.length() - 4) + ".prc");


		if(!prcDownloadFile.exists() && dictId.compareTo("") != 0) {
			// Spaces in the URL are encoded as %20 before connecting.
			URL url = new URL(baseUrl.replace(" ", "%20"));
			URLConnection cn = url.openConnection();
			cn.setReadTimeout(CONNECTION_TIMEOUT);
			cn.setConnectTimeout(CONNECTION_TIMEOUT);

			// Resume a partial download from the end of the temporary file
			if(tmpDownloadFile.exists()) {
				append = true;
				oldBytesRead = tmpDownloadFile.length();
				// For example, a 1000-byte .tmp sends "bytes=1000-", and the bytes that come back
				// are appended to that file.
				cn.setRequestProperty("Range", "bytes=" + oldBytesRead + "-" );
			}
			try{
				cn.connect();
			} catch(IOException e){
				// Connection and stream failures are rethrown with localized messages, which
				// startDownload reports as the error text.
				throw new IOException(context.getString(R.string.shdd_not_base_error_connection));
			}
			try {
				stream = cn.getInputStream();
				downloadingPrcFile = openOutputStorage(fileName, append, modeDownload);
			} catch(IOException e){
				if(stream != null) stream.close();
				throw new IOException(context.getString(R.string.shdd_not_base_error_host_unresolved, baseUrl));
			}

			handler.post(new Runnable() {
				public void run() {
					progressBar.setIndeterminate(false);
				}
			});

			// With a Range request the content length counts only the remaining bytes, so adding
			// oldBytesRead gives the full part size.
			baseLength = cn.getContentLength() + oldBytesRead;
			// The label shows the size of all parts, taken from totalLen, not the size of this
			// part.
			baseLengthInMb = LoadBase.getSizeName(totalLen);
			oldRead = oldBytesRead;

			// Start streaming base data to file
			byte[] buf = new byte[16384];
			int numread;
			try {
				while ((numread = stream.read(buf)) > 0 ){
					downloadingPrcFile.write(buf, 0, numread);
					totalBytesRead += numread;
					totalRead = totalBytesRead;
					currentLengthInMb = LoadBase.getSizeName(totalAllBytes + totalRead);
					fireDataLoadUpdate(totalLen);

					if (numread <= 0 || stopDownload)
						break;
				}
			} catch(IOException e) {
				throw new IOException(context.getString(R.string.shdd_not_base_error_timeout_connection));
			} finally {
				// Both streams are closed on every exit path, including a stop and a read error.
				downloadingPrcFile.close();
				stream.close();
			}

			// Bytes still missing from this part. When stopped short, or stopped with no length
			// given by the server, the .tmp file stays for resuming; otherwise totals roll over and
			// the file is renamed to .prc.
			lenTemp = baseLength - oldRead - totalRead;
			if(stopDownload && (lenTemp > 0 || cn.getContentLength() < 0)){

			}else{
				totalAllBytes += totalRead;
				oldRead = totalRead = 0;
				// A failed rename throws, so startDownload treats the part as an error and retries
				// the pass.
				if(!tmpDownloadFile.renameTo(prcDownloadFile)){
					throw new IOException();
				}
				// Clears a stop that came after the part was already complete, so that part counts
				// as finished and the pass goes on.
				stopDownload = false;
			}
		}

	}

	/**
	 * Notifies listener that you have received more data
	 *
	 * @param len
	 *            - the total size of all bases
	 */
	private synchronized void fireDataLoadUpdate(final float len) {
		Runnable updater = new Runnable() {
			public void run() {
				textStreamed.setText(context.getString(R.string.shdd_not_base_text_progress_top1)
				                     + " " + baseLengthInMb +" " + context.getString(R.string.shdd_not_base_text_progress_top2) + " "
				                     + currentLengthInMb);

				// The fraction covers all parts. For example, 30 MB of a 120 MB len gives 0.25, so
				// the secondary progress is 25.
				final float loadProgress = (float)(totalAllBytes + totalRead) / len;
				progressBar.setSecondaryProgress((int)(100 * loadProgress));
			}
		};
		handler.post(updater);
	}

	private void postRepley(int what, String errorDate) {
		Message m;
		android.os.Bundle b;
		m = new Message();
		b = new android.os.Bundle();
		// The message text is stored under the key "Error"; it is "NO_ERROR" on success, "" on
		// stop, and may be null on failure.
		b.putString("Error", errorDate);
		m.what = what;
		m.setData(b);
		LoadBase.UpdateHandler.sendMessage(m);
	}

	/**
	 * len[0] is the sum of the declared part sizes, added only on the k == 1 pass. len[1] and
	 * len[2] are the bytes already present on external and internal storage, where a .prc counts
	 * in place of a .tmp. For example, with lenPart {10, 20}, an external A.prc of 10 bytes and a
	 * B.tmp of 5 bytes give {30, 15, 0}.
	 */
	public long[] getLenBase(String[] dictId, int sum, int[] lenPart) {
		long[] len = new long[3];
		for(byte k = 1; k < 3; k++){
			for(int i = 0; i < sum; i++) {
				String fileName = "/" + dictId[i];
				File tmpFile = new File(fileDirBase[k] + fileName + ".tmp");
				File prcFile = new File(fileDirBase[k] + fileName + ".prc");

				if(k < 2) len[0] += lenPart[i];

				if(prcFile.exists()){
					len[k] += prcFile.length();
				}else if(tmpFile.exists()){
					len[k] += tmpFile.length();
				}

			}
		}


		return len;
	}

	/**
	 * Returns {available bytes, total bytes} for the storage type, and {0, 0} for an unknown type.
	 */
	public long[] getAviableSpace(int storageType) {
		long[] space = new long[2];
		File path;
		switch(storageType){
		case 2:
			path = Environment.getDataDirectory();
			break;
		case 1:
			path = Environment.getExternalStorageDirectory();
			break;
		default:
			return space;
		}
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long aviableBlocks = stat.getAvailableBlocks();
		long totalBlocks = stat.getBlockCount();
		// Block counts times block size; for example, 1000 available blocks of 4096 bytes give
		// 4,096,000 bytes.
		space[0] = aviableBlocks * blockSize;
		space[1] = totalBlocks * blockSize;
		return space;
	}

}
