/*
 * Runs one JSON API request off the UI thread. It opens a connection for the chosen method,
 * writing the body for POST and PUT, reads the reply, and parses it into T with JSONParser only on
 * HTTP 200. On the UI thread the result goes first to ClientMgr.OnData, then to the caller's
 * callback, and finally to an error dialog if the parsed status code is outside 2xx. A network
 * error, a non-200 reply or a parse failure all produce a null result.
 */
package com.zalvovo.strmobiltv.networking;

import android.os.AsyncTask;

import com.zalvovo.strmobiltv.ClientMgr;
import com.zalvovo.strmobiltv.R;
import com.zalvovo.strmobiltv.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpAsyncTask<T extends BaseMsg> extends AsyncTask<String, Void, T>
{
	public  enum HttpMethod
	{
		Get,
		Post,
		Put,
		Delete,
		/**
		 * GetRequest has no case for Legacy, so it returns no connection and the request ends with
		 * a null result.
		 */
		Legacy
	}

	HttpMethod httpMethod;
	Class<T> typeArgumentClass;
	OnReceiveData<T> callback;
	String data;
	/**
	 * With a value of 1 the loop makes a single attempt; a failed attempt moves to the next pass
	 * only when this is raised.
	 */
	int MAXRETRY = 1;
	public HttpAsyncTask(Class<T> typeArgumentClass, HttpMethod httpMethod, String data, OnReceiveData<T> callback)
	{
		this.typeArgumentClass = typeArgumentClass;
		this.callback = callback;
		this.data = data;
		this.httpMethod = httpMethod;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (httpMethod == HttpMethod.Legacy)
		{

		}
	}

	@Override
	protected T doInBackground(String... params)
	{
		for (int i = 0;i < MAXRETRY;i++)
		{
			try
			{
				HttpURLConnection urlConnection = GetRequest(params[0], data);
				int responseCode;
				String result = "";
				try
				{
					// For HTTP error statuses getInputStream throws. The finally block still reads
					// the code and disconnects, then the exception reaches the outer catch, so
					// such replies yield null and no dialog.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String line;
					while (null != (line = bufferedReader.readLine()))
					{
						result += line;
					}
				}
				finally
				{
					responseCode = urlConnection.getResponseCode();
					urlConnection.disconnect();
				}

				// Only exactly 200 is parsed; any other code falls through to the next attempt and
				// finally to null.
				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					JSONObject json = new JSONObject(result);
					return JSONParser.populateObjectFromJSON(typeArgumentClass, json);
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
	protected void onPostExecute(T data)
	{
		// OnData sees every result, including null, before the caller's callback.
		ClientMgr.OnData(data);

		if (callback != null)
		{
			callback.onReceive(data);
		}
		// This checks the status inside the parsed body, not the HTTP code. For example, an HTTP
		// 200 reply with status.code 401 reaches the callback first and then shows a dialog with
		// status.message. A null result shows no dialog.
		if (data != null && (data.status.code < 200 || data.status.code >= 300))
		{
			Utils.CreateAlertDialog(ClientMgr.CurrentActivity, ClientMgr.CurrentActivity.getString(R.string.error), data.status.message, null).show();
		}
	}

	/**
	 * For POST and PUT the body is already written when the connection is returned, so the caller
	 * only reads the reply.
	 */
	protected HttpURLConnection GetRequest(String url, String data) throws Exception
	{
		URL urlObj = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
		// These 5 s limits apply to API calls only; image downloads use 60 s. They are set before a
		// POST or PUT body connects.
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(5000);
		switch (httpMethod)
		{
			case Get:
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("accept", "application/json");
				return urlConnection;

			case Post:
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				urlConnection.setRequestProperty("accept", "application/json");
				urlConnection.setRequestProperty("Content-type", "application/json");
				OutputStream os = urlConnection.getOutputStream();
				// The request body is sent as UTF-8 encoded JSON.
				BufferedWriter buffPost = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				buffPost.write(data);
				buffPost.flush();
				buffPost.close();
				os.close();
				return urlConnection;

			case Put:
				urlConnection.setRequestMethod("PUT");
				urlConnection.setRequestProperty("accept", "application/json");
				urlConnection.setRequestProperty("Content-type", "application/json");
				OutputStream osPut = urlConnection.getOutputStream();
				BufferedWriter buffPut = new BufferedWriter(new OutputStreamWriter(osPut, "UTF-8"));
				buffPut.write(data);
				buffPut.flush();
				buffPut.close();
				osPut.close();
				return urlConnection;
			case Delete:
				urlConnection.setRequestMethod("DELETE");
				urlConnection.setRequestProperty("accept", "application/json");
				return urlConnection;
		}
		return null;
	}
}
