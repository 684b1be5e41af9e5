/*
 * Base class for GET requests: a subclass supplies the address through getUrl, and GetHttpResponse
 * runs the request with ten-second connect and read timeouts. It returns the raw response, or null
 * after a failure has been reported. UI work goes through a handler bound to the main looper, so
 * the wait dialog and the failure toast can be requested from a background thread. GetHttpResponse
 * does not itself show or hide the dialog. showWait and dismissWait post those messages only when
 * the two-argument constructor enabled showWaitDlg.
 */
package protocols;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.uploadpicapp.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class HttpRequestGet {
	private ProgressDialog pd;
	// 查詢進度
	private boolean showWaitDlg = false;
	private Context context;
	private String url;
	/**
	 * Message codes: 0 opens a cancelable indeterminate dialog, 1 closes it if one was opened, and
	 * 2 toasts msg.obj. Running on the main looper keeps all three on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新
			case 0:
				pd = ProgressDialog.show(context, "",
						context.getString(R.string.load), true, true);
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
	 * Leaves context null and showWaitDlg false, so the failure toast is skipped and the wait
	 * dialog stays off.
	 */
	public HttpRequestGet() {

	}

	public HttpRequestGet(Context context, boolean showWaitDlg) {
		this.showWaitDlg = showWaitDlg;
		this.context = context;
	}

	public void showWait() {
		if (showWaitDlg) {
			// 刷新
			handler.sendEmptyMessage(0);
		}
	}

	public void dismissWait() {
		if (showWaitDlg) {
			// 隱藏
			handler.sendEmptyMessage(1);
		}
	}

	// 獲取URL
	protected abstract String getUrl();

	// 獲取服務器返回結果
	public HttpResponse GetHttpResponse() {
		HttpResponse res = null;
		url = getUrl();
		HttpParams httpParameters = new BasicHttpParams();
		// 連接超時
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url);
			request.setParams(httpParameters);
			res = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// 查詢失敗
			requestFail();
		} catch (IOException e) {
			e.printStackTrace();
			// 查詢失敗
			requestFail();
		}
		return res;
	}
	/**
	 * Posts code 2 with a fixed failure text, which the handler shows as a long toast only when a
	 * context is set.
	 */
	protected void requestFail() {
		Message msg = handler.obtainMessage(2);
		msg.obj = "查詢數據失敗！";
		handler.sendMessage(msg);
	}
}
