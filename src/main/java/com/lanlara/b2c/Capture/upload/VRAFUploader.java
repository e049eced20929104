package com.lanlara.b2c.Capture.upload;

import android.content.Context;
import android.os.Handler;

import com.lanlara.b2c.Helpers.Logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Implements the VRAF upload protocol.
 * 
 * Change activity to implement {@link VRAFUploaderListener} and call
 * {@link #setListener(VRAFUploaderListener)} to have callbacks called in your
 * own activity.
 * 
 * Call {@link #uploadFile(String, String, String, String, String, int, int)} to start.
 * It will launch a new thread doing the uploading.
 * 
 * There are three main callbacks,
 * {@link VRAFUploaderListener#onUploadProgress(float, String, int, String)},
 * {@link VRAFUploaderListener#onUploadFail(String)} and
 * {@link VRAFUploaderListener#onUploadSuccess()}. The order they are called in
 * is unpredictable. {@link VRAFUploaderListener#onUploadProgress(float, String, int, String)}
 * happens often, while {@link VRAFUploaderListener#onUploadFail(String)} happens once and
 * {@link VRAFUploaderListener#onUploadSuccess()} happens once.
 * 
 * The callback methods will be called on the UI thread, so you can safely make
 * changes to the user interface inside them.
 * 
 * This helper class helps with uploading only. To download the uploaded video,
 * use the API at the address provided to
 * {@link VRAFUploader#VRAFUploader(String, Context)}.
 * 
 */
public class VRAFUploader {

	// used to call some logging methods
	private static Context mContext;

	private String mServer;
	private ArrayList<ChunkStatus> mChunksInProgress = new ArrayList<ChunkStatus>();
	private int mCompletedChunks;
	public static final int MAX_CONCURRENT_CHUNKS = 5, DEFAULT_CHUNK_SIZE = 100 * 1024;
	private String mVideoCode, mAuthCode;
	private boolean mInterrupted;
	private int mTotalChunks;
	/**
	 * -1 means no chunk has been confirmed yet.
	 */
	private int mLastCompleteChunk;
	private List<Integer> retryChunks = Collections.synchronizedList(new ArrayList<Integer>());
	private Handler mHandler;
	private VRAFUploaderListener mListener;
	private float mTimeRemaining;
	/**
	 * Accepts only lowercase 8-4-4-4-12 groups, so an uppercase GUID is rejected.
	 */
	private final Pattern mGUIDPattern = Pattern.compile("[a-z0-9]{8}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{4}[-][a-z0-9]{12}");

	/**
	 * Class allowing to keep track of how many threads are currently running
	 * 
	 */
	private class ThreadCounter {
		private int mConcurrentCount = 0;

		public ThreadCounter() {

		}

		public void increment() {
			synchronized (this) {
				mConcurrentCount++;
				notifyAll();
			}
		}

		public void decrement() {
			synchronized (this) {
				mConcurrentCount--;
				notifyAll();
			}
		}

		public void waitForFreeThread(int threadLimit) {
			synchronized (this) {
				// The condition is rechecked after every wake-up, because notifyAll wakes all
				// waiters.
				while (mConcurrentCount >= threadLimit) {
					try {
						wait();
					} catch (InterruptedException e) {
						mListener.onUploadFail("Thread Limit Reached.");
					}
				}
			}
		}
	}

	ThreadCounter mThreadCounter = new ThreadCounter();

	// Interface that needs to be implemented in the activity using this class
	public interface VRAFUploaderListener {
		void onUploadProgress(float progress, String timeRemaining, int lastCompleteChunk, String videoCode);

		void onUploadFail(String reason);

		void onUploadCancelled();

		void onUploadSuccess() throws UnsupportedEncodingException;

		void onUploadResetUpload();
	}

	/**
	 * Tells VRAFUploader where to access the API.
	 * 
	 * @param server
	 *            URL string of server
	 * @param context
	 *            The calling context
	 */
	public VRAFUploader(String server, Context context) {
		mServer = server;
		mContext = context;
	}

	/**
	 * Uploads one chunk on its own thread. It counts itself in mThreadCounter from construction
	 * until the end of run.
	 */
	public class UploadChunkTask implements Runnable {
		byte[] mBuffer;
		private int mChunkNumber;
		private long mStartTime;

		public UploadChunkTask(byte[] buffer, int bufferLength, int chunkNumber) {
			// Copies the bytes because the reader loop reuses one buffer for every chunk; without
			// the copy a task still running could send the bytes of a later chunk.
			mBuffer = new byte[bufferLength];
            System.arraycopy(buffer, 0, mBuffer, 0, bufferLength);
			mChunkNumber = chunkNumber;
			mThreadCounter.increment();	// counted from when it is made, so the reader never runs ahead of a chunk not yet started
		}

		public void finishedChunkTask(String result, final int chunkNumber) throws UnsupportedEncodingException {
			if (result == null) {
				result = "FAILED";
			}
			// After stop() the result is dropped, so a cancelled upload neither reports progress
			// nor queues retries.
			if (mInterrupted)
				return; // stop processing upload thread if the upload is
						// cancelled
			if (result.equals("SUCCESS")) {
				synchronized (mChunksInProgress) {
					boolean allComplete = true;
					// The list is sorted by index, so allComplete stays true only across the
					// leading run of finished chunks. newLastCompleteChunkIndex ends as the
					// highest index in that run, and indexAboveLastComplete as its list position.
					int newLastCompleteChunkIndex = -1;
					int indexAboveLastComplete = -1;
					for (int i = 0; i < mChunksInProgress.size(); i++) {
						ChunkStatus chunkStatus = mChunksInProgress.get(i);
						if (chunkStatus.getIndex() == chunkNumber) {
							chunkStatus.setIsComplete(true);
						}
						if (!chunkStatus.isComplete()) {
							allComplete = false;
						}
						if (allComplete) {
							newLastCompleteChunkIndex = chunkStatus.getIndex();
							indexAboveLastComplete = i;
						}
					}
					// The run is dropped from the list only when it moves mLastCompleteChunk
					// forward. Removing from the highest position down keeps the lower positions
					// valid.
					if (newLastCompleteChunkIndex > mLastCompleteChunk) {
						mLastCompleteChunk = newLastCompleteChunkIndex;
						while (indexAboveLastComplete >= 0) {
							mChunksInProgress.remove(indexAboveLastComplete--);
						}
					}
					// This counts successful results, not distinct chunks. It is updated under the
					// mChunksInProgress lock, so concurrent tasks do not lose increments.
					mCompletedChunks++;
					// mStartTime was set when this task started, so this passes the task's own
					// duration in whole seconds.
					updateProgress((System.currentTimeMillis() - mStartTime) / 1000);
				}
			}
			else
			{
				// The failed chunk stays in mChunksInProgress as incomplete, so mLastCompleteChunk
				// cannot move past it until a retry succeeds. A retry adds a second entry with the
				// same index, and the loop above marks both complete.
				retryChunks.add(mChunkNumber);
			}
		}

		public void startChunkTask(final int chunkNumber) {
			mStartTime = System.currentTimeMillis();
			synchronized (mChunksInProgress) {
				mChunksInProgress.add(new ChunkStatus(chunkNumber));
				// Keeps ascending index order. A retried chunk is added after later chunks, and
				// the prefix scan in finishedChunkTask depends on this order.
				Collections.sort(mChunksInProgress, new Comparator<ChunkStatus>() {
					@Override
					public int compare(ChunkStatus lhs, ChunkStatus rhs) {
						if (lhs.getIndex() < rhs.getIndex())
							return -1;
						if (lhs.getIndex() > rhs.getIndex())
							return 1;
						return 0;
					}

				});
			}
		}

		@Override
		public void run() {
			startChunkTask(mChunkNumber);
			String result = null;
			try {
				final MultipartEntity entity = new MultipartEntity();
				entity.addPart(new FormBodyPart("ac", new StringBody(mAuthCode)));
				entity.addPart(new FormBodyPart("mc", new StringBody(mVideoCode)));
				entity.addPart(new FormBodyPart("in", new StringBody(mChunkNumber + "")));
				entity.addPart(new FormBodyPart("md", new ByteArrayBody(mBuffer, "file")));
				result = multipost(mServer + "/Middle2.ashx", entity);
			} catch (UnsupportedEncodingException e1) {
				result = e1.getLocalizedMessage();
				mListener.onUploadFail(result);
			}
			try {
				// This runs before the decrement, so a retry is already queued when the reader
				// loop wakes. Otherwise the loop could find no running task and an empty retry
				// list, and spin until the retry arrived.
				finishedChunkTask(result, mChunkNumber);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			mThreadCounter.decrement();
		}
	}

	/**
	 * Makes a http post to a server
	 * 
	 * @param requestURL
	 *            the endpoint to post to
	 * @param formdata
	 *            the exact text to send in the post
	 * @return null for failed methods request, or the servers response
	 */
	private static String formStringPost(String requestURL, String formdata) {
		String response = null;
		HttpURLConnection connection;
		try {
			Logging.Log ("Method called with url = " + requestURL, mContext);
			connection = (HttpURLConnection) new URL(requestURL).openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			byte[] output = formdata.getBytes("UTF-8");
			OutputStream os = connection.getOutputStream();
			os.write(output);
			os.close();
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				response = readStream(connection.getInputStream());
			}
		} catch (Exception e) {
			// On failed read from the server the request returns null
		}
		return response;
	}

	/**
	 * Makes a HTTP post to a server
	 * 
	 * @param requestURL
	 *            The endpoint to post to
	 * @param entity
	 *            The entity to send in the post
	 * @return Returns null if the method failed, returns the response from the
	 *         server on success
	 */
	private static String multipost(String requestURL, MultipartEntity entity) {
		String response = null;
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(requestURL).openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.addRequestProperty("Content-length", entity.getContentLength() + "");
			connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
			OutputStream os = connection.getOutputStream();
			entity.writeTo(connection.getOutputStream());
			os.close();
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				response = readStream(connection.getInputStream());
			}
		} catch (Exception e) {
			// On failed read from the server the request returns null
		}
		return response;
	}

	// Read the http stream and returns the result
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// readLine drops line breaks, so a multi-line response is joined into one string
			// before it is compared with "SUCCESS".
			while ((line = bufReader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Tracks chunks that are in flight or finished out of order, so the highest contiguous
	 * completed index can be found.
	 */
	private class ChunkStatus {
		private int mIndex;
		private boolean mIsComplete;

		/**
		 * Used for uploader to track which chunks are complete in order to
		 * calculate last complete chunk. Remember to call
		 * {@link ChunkStatus#setIsComplete(boolean)} after using this
		 * constructor or {@link ChunkStatus#isComplete()} will always return
		 * false.
		 * 
		 * @param index
		 *            the chunk number
		 */
		public ChunkStatus(int index) {
			mIndex = index;
			mIsComplete = false;
		}

		public int getIndex() {
			return mIndex;
		}

		public boolean isComplete() {
			return mIsComplete;
		}

		public void setIsComplete(boolean mIsComplete) {
			this.mIsComplete = mIsComplete;
		}

		@Override
		public String toString() {
			return "[" + mIndex + " " + (mIsComplete ? "complete" : "in progress") + "]";
		}
	}

	/**
	 * Call to update progress after however long it takes to upload a chunk
	 * 
	 * @param seconds
	 *            Seconds taken to upload the new chunk
	 * @throws UnsupportedEncodingException
	 */
	public void updateProgress(float seconds) throws UnsupportedEncodingException {
		String message;
		// -1 means no measurement yet. In that case the estimate is seeded with the value passed
		// in, and the label says it is still estimating.
		if (seconds == -1 || mTimeRemaining == -1) {
			mTimeRemaining = seconds;
			message = "Estimating time remaining";
		} else {
			// Smooth the estimate towards the latest chunk's projection
			mTimeRemaining += (seconds * (mTotalChunks - mCompletedChunks) - mTimeRemaining) * 0.1;
			if (mTimeRemaining < 60) {
				int sec = (int) mTimeRemaining;
				message = sec + " second" + (sec != 1 ? "s remaining" : "");
			} else if (mTimeRemaining < 3600) {
				int min = (int) (mTimeRemaining / 60.0);
				message = min + " minute" + (min != 1 ? "s remaining" : "");
			} else {
				int hrs = (int) (mTimeRemaining / 3600);
				message = hrs + " hour" + (hrs != 1 ? "s remaining" : "");
			}
		}

		// mTotalChunks is at least 1 here, because an empty file fails earlier. For example, 3 of
		// 12 chunks gives 25.0.
		notifyListenersProgress(100 * (float) mCompletedChunks / mTotalChunks, message, mLastCompleteChunk);
        // Call End2.ashx once all chunks have finished uploading
		if (!haveSentEnd && mCompletedChunks == mTotalChunks ) {
			haveSentEnd = true;
			String result = "FAIL";
			try {
				result = callMethod("End2.ashx", "ac=" + mAuthCode + "&mc=" + mVideoCode);
			} catch (IOException ignored) {
			}
			// The result is compared constant first, because callMethod returns null on failure.
			if ("SUCCESS".equals(result)) {
				notifyListenersSuccess();
			} else {
				notifyListenersFail("Unable to complete upload");
			}
		}
	}

	/**
	 * Stop current upload. Your callback's
	 * {@link VRAFUploaderListener#onUploadFail(String)} will not be called when
	 * the upload stops.
	 */
	public void stop() {
		mInterrupted = true;
	}

    private boolean haveSentEnd;

    /**
	 * Posts the multipart entity to the given method on the server.
	 * 
	 * @param method
	 *            the server method to call
	 * @param entity
	 *            the entity to post
	 * @return returns null if the call failed, or the string returned by the
	 *         server.
	 * @throws IOException
	 */
	public String callMethod(String method, MultipartEntity entity) throws IOException {
		return multipost(mServer + "/" + method, entity);
	}

	/**
	 * A variant of callMethod that takes a string formatted as key=v1&key2=v2
	 * as its entity parameter.
	 * 
	 * @param method
	 *            the server method to call
	 * @param keyandval
	 *            a key=v formatted string to be sent in the call
	 * @return the response or null if call fails
	 * @throws IOException
	 */
	public String callMethod(String method, String keyandval) throws IOException {
		return formStringPost(mServer + "/" + method, keyandval);
	}

	/**
	 * Start upload to the server
	 * 
	 * @param login
	 *            the user name
	 * @param pass
	 *            the password
	 * @param filePath
	 *            the path of the file to upload
	 * @param vectorString
	 *            form data sent with the Start call
	 * @param oldID
	 *            the videoID if you are resuming an upload
	 * @param chunkSize
	 *            the size of each chunk
	 * @param uploadedChunks
	 *            the index of the last chunk already uploaded if resuming an
	 *            upload
	 */
	public void uploadFile(final String login, final String pass, final String filePath, final String vectorString, final String oldID,
			final int chunkSize, final int uploadedChunks) {
		// Handler binds to the calling thread's Looper, so uploadFile must be called from the UI
		// thread for the callbacks to run there.
		mHandler = new Handler();
		mLastCompleteChunk = uploadedChunks;
		mVideoCode = oldID;
        haveSentEnd = false;
		mTimeRemaining = -1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// throw exception if file cannot be found
					long fileSize = new File(filePath).length();
					if (fileSize == 0) {
						throw new VRAFUploadException("File not found");
					}
					// Calculate statistics
					mTotalChunks = (int) ((fileSize + chunkSize - 1) / chunkSize);
					int nextChunk = mLastCompleteChunk + 1;
					// On resume, chunks 0 through uploadedChunks count as done. For example,
					// uploadedChunks 4 gives nextChunk 5 and 5 completed chunks.
					mCompletedChunks = nextChunk;
					if (nextChunk >= mTotalChunks)
					{
						// every chunk was already uploaded, so restart the upload from scratch
						notifyListenersResetUpload();
						// With no video code, the validity check below starts a new upload.
						mVideoCode = null;           // force the upload to start over
						mLastCompleteChunk = -1;
						nextChunk = 0;
						mCompletedChunks = 0;
					}

					// Now that we have statistics show them to the user
					if (nextChunk > 0)
						updateProgress(-1);

					// Log in with server supplied with instance
					mAuthCode = callMethod("LogIn.ashx", "u=" + URLEncoder.encode(login, "UTF-8") + "&p=YRFREEINFO" + URLEncoder.encode(pass, "UTF-8"));
					// The server answers with a GUID on success. Anything else, including null, is
					// treated as a login failure.
					if (!isValidGUID(mAuthCode))
						throw new VRAFUploadException("Invalid username or password");

					if (mVideoCode == null || !isValidGUID(mVideoCode)) {
						// A resume needs a valid video code. Without one, every chunk is sent
						// again under the new code.
						mLastCompleteChunk = -1;// flag any resume as broken
						nextChunk = 0;
						mCompletedChunks = 0;
						// Start call
						Logging.Log("Start called with (auth code not included)" + vectorString, mContext);
						mVideoCode = callMethod("Start.ashx", vectorString + "&ac=" + mAuthCode);
						if (!isValidGUID(mVideoCode)) {// start() failed, so the file
														// doesn't get uploaded
							throw new VRAFUploadException("Error starting upload");
						}
					}

					// Upload chunks
					byte[] fileBuffer = new byte[chunkSize];
					// stop() only ends this loop. Requests already in flight still finish, and
					// their results are ignored.
					while (mCompletedChunks < mTotalChunks && (!mInterrupted)) {
						int bytesRead;
						// Up to MAX_CONCURRENT_CHUNKS tasks run while new chunks remain. After the
						// last new chunk is sent, a limit of 1 means waiting until no task is
						// running, so leftover retries are sent one at a time.
						mThreadCounter.waitForFreeThread(nextChunk < mTotalChunks ? MAX_CONCURRENT_CHUNKS : 1);
						if (nextChunk >= mTotalChunks && retryChunks.isEmpty())
							continue; // every chunk is sent and none waits for a retry: the loop ends once all are complete
						// The file is reopened for each chunk and skipped to its offset. For
						// example, chunk 3 with a chunk size of 102400 starts at byte 307200.
						FileInputStream stream = new FileInputStream(filePath);
						if (retryChunks.isEmpty()) {
							stream.skip(nextChunk * chunkSize);
							bytesRead = stream.read(fileBuffer);
							if (bytesRead == -1)
								throw new VRAFUploadException("Error reading file");
							// Only bytesRead bytes are passed on, so the shorter final chunk is
							// sent at its real length.
							new Thread(new UploadChunkTask(fileBuffer, bytesRead, nextChunk++)).start();
						}
						else
						{
							// Oldest retry first.
							int chunkToRetry = retryChunks.get(0);
							retryChunks.remove(0);
							stream.skip(chunkToRetry * chunkSize);
							bytesRead = stream.read(fileBuffer);
							if (bytesRead == -1)
								throw new VRAFUploadException("Error reading file");
							new Thread(new UploadChunkTask(fileBuffer, bytesRead, chunkToRetry)).start();
						}
						stream.close();
					}
				} catch (ClientProtocolException e) {
					notifyListenersFail(e.getLocalizedMessage());
				} catch (IOException e) {
					notifyListenersFail(e.getLocalizedMessage());
				} catch (VRAFUploadException e) {
					notifyListenersFail(e.getLocalizedMessage());
				}
			}

		}).start();
	}

	// Checks that the string follows the GUID format
	// xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx, using [a-z0-9] instead of x
	private boolean isValidGUID(CharSequence GUID) {
		if (GUID == null)
			return false;
		return mGUIDPattern.matcher(GUID).matches();
	}

	// Makes sure all uses of the listener occur on the UI thread by using the UI
	// thread's handler
	private void notifyListenersResetUpload() {
		// Listener calls go through mHandler so they always run on the thread that called
		// uploadFile.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onUploadResetUpload();
			}
		});
	}
    // Makes sure all uses of the listener occur on the UI thread by using the UI
    // thread's handler
    private void notifyListenersProgress(final float prog, final String timeRemaining, final int lastComplete) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mListener.onUploadProgress(prog, timeRemaining, lastComplete, mVideoCode);
            }

        });
    }

	// Makes sure all uses of the listener occur on the UI thread by using the UI
	// thread's handler
	private void notifyListenersFail(final String reason) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onUploadFail(reason);
			}
		});
	}

	// Makes sure all uses of the listener occur on the UI thread by using the UI
	// thread's handler
	private void notifyListenersSuccess() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					mListener.onUploadSuccess();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets the listener that receives the upload callbacks.
	 * 
	 * @param listener
	 *            the listener to notify
	 */
	public void setListener(VRAFUploaderListener listener) {
		mListener = listener;
	}
}
