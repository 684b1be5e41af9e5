/*
 * Sends POST requests and reports problems to the user. getHttpStringResult posts a JSON body with
 * the Apache client, and getStringResult uploads a multipart form through HttpURLConnection; each
 * returns the reply text or null. The constructor probes connectivity once and stores the result
 * in hasInternet, which both request paths check before connecting. A main-looper handler shared
 * by all methods shows the wait dialog, hides it, or toasts an error, so the public methods can
 * run on a worker thread. Failures end in showError, and each public method hides the dialog in
 * its finally block.
 */
package protocols;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.uploadpicapp.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestPost {
	private static final int net_timeout_conn_int=10000;
	/**
	 * Read timeout in milliseconds (800 seconds), against a 10-second connect timeout.
	 */
	private static final int net_timeout_read_int=800000;
	private static final String SERVLET_CHARSET_STRING="utf-8";
	/**
	 * Holds -1 when there is no active network, otherwise the ConnectivityManager type of the
	 * active network.
	 */
	private int hasInternet;
	private boolean showWaitDlg = false;
	private Context context;
	private Dialog pd;
	public HttpRequestPost(Context context, boolean showWaitDlg) {
		this.showWaitDlg = showWaitDlg;
		this.context = context;
		// Needs context already assigned, since checkInternet reads the connectivity service from
		// it.
		hasInternet=checkInternet();
		if(hasInternet<=-1)
		{
			showError("请连接网络");
		}
	}
	private int checkInternet() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if(networkInfo == null){
			return -1;
		}
		else{
			return networkInfo.getType();
		}
	}
	/**
	 * Codes: 0 opens the wait dialog, 1 dismisses it if one exists, and 2 shows msg.obj as a long
	 * toast when context is set.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新
			case 0:
				pd = ProgressDialog.show(context, "",context.getString(R.string.app_load));
				break;
			case 1:
				// 隱藏
				if (pd != null) {
					pd.dismiss();
				}
				break;
			case 2:
				// 提示
				if (context != null) {
					Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Prefixes the message with a fixed failure text and posts it as code 2. It then hides the
	 * wait dialog so the dialog does not stay up after an error.
	 */
	protected void showError(String msg){
		handler.obtainMessage(2, "联网操作失败。"+msg).sendToTarget();
		dismissWait();
	}
	private void showWait() {
		if (showWaitDlg) {
			// 刷新
			handler.sendEmptyMessage(0);
		}
	}

	protected void dismissWait() {
		if (showWaitDlg) {
			// 隱藏
			handler.sendEmptyMessage(1);
		}
	}
	/**
	 * Returns null without connecting when hasInternet is -1. The JSON text is URL-encoded as a
	 * whole and sent as a string entity, so the server receives it form-escaped rather than as raw
	 * JSON.
	 */
	protected HttpResponse GetHttpResponse(String url,JSONObject dataToSend) throws Exception{
		HttpResponse res = null;
		if(hasInternet!=-1){
			showWait();
			HttpPost httpPost=new HttpPost(url);
			if (dataToSend!=null) {
				StringEntity se=new StringEntity(URLEncoder.encode(dataToSend.toString(), SERVLET_CHARSET_STRING));
				httpPost.setEntity(se);
			}
			HttpClient httpClient=new DefaultHttpClient();
			httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, net_timeout_conn_int);
			httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, net_timeout_read_int);
			res=httpClient.execute(httpPost);
		}
		return res;
	}
	
	public String getHttpStringResult(String url,JSONObject dataToSend){
		String result = null;
		HttpResponse res;
		try {
			res = GetHttpResponse(url, dataToSend);
			if (res != null) {
				int httpStatusCode=res.getStatusLine().getStatusCode();
				// Any status other than 200 is thrown with the code as its message. A 500, for
				// example, is toasted as the failure prefix followed by 500.
				if (httpStatusCode==HttpStatus.SC_OK) {
					result=EntityUtils.toString(res.getEntity(), SERVLET_CHARSET_STRING);
					System.out.println("返回："+result);
				}else {
					throw new Exception(String.valueOf(httpStatusCode));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			showError(e.getMessage());
		}finally {
			// On failure, showError has already posted a dismiss, so the dismiss message can be
			// posted twice.
			dismissWait();
		}
		return result;
	}
	/**
	 * Opens the connection and writes the whole multipart body, then closes the output stream and
	 * returns the connection without reading it; the caller fetches the response. Returns null
	 * when hasInternet is -1.
	 */
	private HttpURLConnection getHttpURLConnection(String url, String requestStr, ArrayList fileSrcs) throws Exception{
		HttpURLConnection httpURLConnection=null;
		if(hasInternet!=-1){
			showWait();
			String end = "\r\n";
			String twoHyphens = "--";
			// Parts are separated by "--******" lines, and the body ends with "--******--",
			// matching the boundary declared in the Content-Type header.
			String boundary = "******";
			DataOutputStream dos = null;
			FileInputStream fis = null;
			try {
				URL urlString=new URL(url);
				// 得到HttpURLConnection對象
				httpURLConnection = (HttpURLConnection) urlString.openConnection();
				// 超時時間
				httpURLConnection.setConnectTimeout(net_timeout_conn_int);
				httpURLConnection.setReadTimeout(net_timeout_read_int);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset",SERVLET_CHARSET_STRING);
				// contentType為multipart表單
				httpURLConnection.setRequestProperty("Content-Type","multipart/form-data;" + "boundary="+ boundary);
				if (requestStr != null||fileSrcs!=null) {
					// 向服務器發送數據
					dos = new DataOutputStream(httpURLConnection.getOutputStream());
					if (requestStr != null)
					{
						dos.writeBytes(twoHyphens + boundary + end);
						dos.writeBytes("Content-Disposition: form-data; name=\"data\"" + end + end);
						// The data part carries the URL-encoded request string, the same escaping
						// used for the JSON body in GetHttpResponse.
						dos.writeBytes(URLEncoder.encode(requestStr, SERVLET_CHARSET_STRING) + end);
					}

					if (fileSrcs != null) {
						for (int i = 0; i <= fileSrcs.size()-1; i++) {
							String fileSrc = fileSrcs.get(i).toString();
							// Uses only the text after the last slash and URL-encodes it. For
							// /sdcard/a b.jpg as the first entry, the part is named file0 with
							// filename a+b.jpg.
							String fileName =URLEncoder.encode(fileSrc.substring(fileSrc.lastIndexOf("/") + 1),SERVLET_CHARSET_STRING);
							dos.writeBytes(twoHyphens + boundary + end);
							dos.writeBytes("Content-Disposition: form-data; name=\"file" + i+ "\"; filename=\"" + fileName+ "\"" + end);
							dos.writeBytes(end);
							fis = new FileInputStream(fileSrc);
							byte[] buffer = new byte[8192];
							// 每次讀取到的字節數
							int count = 0;
							// Copies the file in 8192-byte chunks until read returns -1 at end of
							// file.
							while ((count = fis.read(buffer)) != -1)
							{
								dos.write(buffer, 0, count);
							}
							dos.writeBytes(end);
						}
					}
					dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			} finally {
				// Flushing and closing the output stream completes the request body before the
				// caller asks for the response code.
				if (dos != null) {
					try {
						dos.flush();
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return httpURLConnection;
	}
	public String getStringResult(String url, String sendStr,ArrayList fileSrcs){
		String result=null;
		InputStream is = null;
		try {
			HttpURLConnection httpURLConnection= getHttpURLConnection(url,sendStr,fileSrcs);
			System.out.println("code"+httpURLConnection.getResponseCode());
			if(httpURLConnection.getResponseCode()==HttpURLConnection.HTTP_OK)
			{
				is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is,SERVLET_CHARSET_STRING);
				BufferedReader br = new BufferedReader(isr);
				// Only the first line of the reply is kept as the result.
				result = br.readLine();
				System.out.println("200"+result);
			}
			else
			{
				// A non-200 code is thrown so the catch block toasts it like any other failure.
				throw new Exception(String.valueOf(httpURLConnection.getResponseCode()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			showError(e.getMessage());
		}finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					showError(e.getMessage());
				}
			}
			// Hides the wait dialog whether the upload succeeded or not.
			dismissWait();
		}
		return result;
	}
}
