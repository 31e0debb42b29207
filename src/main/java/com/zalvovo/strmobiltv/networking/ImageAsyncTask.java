/*
 * Loads images by URL into ImageViews, using two static in-memory caches (decoded bitmaps and raw
 * bytes) and at most five running downloads. DownloadImage tags the view with its URL and serves a
 * cached image if there is one. Otherwise it shows the placeholder logo and starts or queues a
 * task. A finished task caches its result and applies it only if the view still carries the same
 * tag. GoNext then hands the slot to the newest valid queued task or frees it.
 */
package com.zalvovo.strmobiltv.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvovo.strmobiltv.R;
import com.zalvovo.strmobiltv.Utils;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageAsyncTask extends AsyncTask<Void, Void, Object>
{
	WeakReference<ImageView> imageViewReference;
	String url;
	/**
	 * When true the raw bytes go to imageFileCache and are decoded for display; otherwise a
	 * decoded bitmap goes to imageCache.
	 */
	boolean onlyFile;
	static int MAXATTEMPTS = 1;
	/**
	 * Both caches are keyed by URL and have no size limit; only the byte cache has a clear method.
	 */
	static HashMap<String, Bitmap> imageCache = new HashMap<>();
	static HashMap<String, byte[]> imageFileCache = new HashMap<>();
	/**
	 * Pending tasks, taken from the end by GoNext, so the newest request runs first.
	 */
	static ArrayList<ImageAsyncTask> tasks = new ArrayList<>();
	/**
	 * Counts download slots in use; a slot passes straight to a queued task, so this drops only
	 * when the queue is empty.
	 */
	static int running = 0;

	public static void ClearFileCache()
	{
		imageFileCache.clear();
	}

	public static void DownloadImage(ImageView ivOut, String url)
	{
		DownloadImage(ivOut, url, false);
	}

	public static void DownloadImage(ImageView ivOut, String url, boolean onlyFile)
	{
		// Retagging first means any earlier task for this view no longer matches and will not
		// overwrite it.
		ivOut.setTag(url);
		if (imageCache.containsKey(url))
		{
			ivOut.setImageBitmap(imageCache.get(url));
		}
		else if (imageFileCache.containsKey(url))
		{
			// Byte-cache hits are decoded again on every call.
			ivOut.setImageBitmap(BitmapFactory.decodeByteArray(imageFileCache.get(url), 0, imageFileCache.get(url).length));
		}
		else
		{
			ivOut.setImageResource(R.drawable.logo);
			// For example, with five running a sixth call is queued; when one finishes, GoNext
			// runs the queued task in the freed slot and running stays at five.
			if (running < 5)
			{
				running++;
				new ImageAsyncTask(ivOut, url, onlyFile).execute();
			}
			else
			{
				tasks.add(new ImageAsyncTask(ivOut, url, onlyFile));
			}
		}
	}

	public static void GoNext()
	{
		if (tasks.size() > 0)
		{
			ImageAsyncTask task = tasks.get(tasks.size() - 1);
			tasks.remove(tasks.size() - 1);
			// Tasks whose view is gone or retagged are dropped unrun, and the recursion moves to
			// the next queued one.
			if (task.isValid())
			{
				task.execute();
			}
			else
			{
				GoNext();
			}
		}
		else
		{
			running--;
		}
	}

	public ImageAsyncTask(ImageView imageView, String url, boolean onlyFile)
	{
		this.onlyFile = onlyFile;
		imageViewReference = new WeakReference<>(imageView);
		this.url = url;
	}

	public boolean isValid()
	{
		ImageView imageView = imageViewReference.get();
		// True only while the view exists and its tag is the very String object this task was
		// created with, that is, no later DownloadImage call retagged it.
		return imageView != null && imageView.getTag() == url;
	}

	@Override
	protected Object doInBackground(Void... params)
	{
		for (int i = 0;i < MAXATTEMPTS;i++)
		{
			try
			{
				URL urlObj = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
				urlConnection.setConnectTimeout(60000);
				urlConnection.setReadTimeout(60000);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();

				// A 404 returns null at once; other error codes make getInputStream throw, which
				// the catch below turns into null.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
				{
					urlConnection.disconnect();
					return null;
				}

				InputStream is = urlConnection.getInputStream();
				try
				{
					if (onlyFile)
					{
						return Utils.InputStreamToByteArray(is);
					}
					else
					{
						// decodeStream gives null for data it cannot decode, so nothing is cached
						// or shown.
						return BitmapFactory.decodeStream(is);
					}
				}
				finally
				{
					is.close();
					urlConnection.disconnect();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object object)
	{
		ImageView imageView = imageViewReference.get();
		// Results are cached even if the view has moved on, so a later request for the same URL is
		// served from cache.
		if (object != null)
		{
			if (onlyFile)
			{
				imageFileCache.put(url, (byte[])object);
			}
			else
			{
				imageCache.put(url, (Bitmap)object);
			}
		}
		// A null result leaves the placeholder logo in place.
		if (imageView != null && imageView.getTag() == url)
		{
			if (onlyFile)
			{
				if (object != null)
				{
					byte[] buffer = (byte[]) object;
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
				}
			}
			else if (object != null)
			{
				imageView.setImageBitmap((Bitmap) object);
			}
		}
		// Reached on success and failure alike, so the slot is always passed on or released.
		GoNext();
	}
}
