/*
 * Base for GET requests whose URL comes from the subclass's getUrl. GetHttpResponse runs the
 * request with 10-second connect and read timeouts and returns the response, or null after a
 * failure toast from requestFail. A Handler bound to the main looper turns message codes into UI
 * work: 0 shows a cancelable progress dialog, 1 dismisses it, and 2 shows msg.obj as a long toast.
 * This lets showWait, dismissWait and requestFail be called from background threads. Dialog
 * messages are sent only when the two-argument constructor set showWaitDlg.
 */
package com.talveren.apkup.protocols;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.talveren.appupgrade.R;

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
    private Context context;
    private boolean showWaitDlg = false;
    private String url;

    /**
     * Leaves context null and showWaitDlg false, so no dialog is requested and the null check in
     * case 2 skips failure toasts.
     */
    public HttpRequestGet() {
    }

    public HttpRequestGet(Context context, boolean showWaitDlg) {
        this.showWaitDlg = showWaitDlg;
        this.context = context;
    }

    private ProgressDialog pd;
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // 显示ProgressDialog
                pd = ProgressDialog.show(context, "",
                        context.getString(R.string.app_load), true, true);
                break;
            case 1:
                // dismiss ProgressDialog
                if (pd != null) {
                    pd.dismiss();
                }
                break;
            case 2:
                if (context != null) {
                    Toast.makeText(context, msg.obj.toString(),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    };

    public void showWait() {
        if (showWaitDlg) {
            handler.sendEmptyMessage(0);
        }
    }

    public void dismissWait() {
        if (showWaitDlg) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 获取 HttpResponse
     */
    public HttpResponse GetHttpResponse() {

        // getUrl is called on every request and the result stored in the field, so a subclass may
        // return a different URL each time.
        url = getUrl();
        HttpResponse response = null;
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(url);
            request.setParams(httpParams);
            response = client.execute(request);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            requestFail();
        } catch (IOException e) {
            e.printStackTrace();
            requestFail();
        }
        return response;
    }

    protected abstract String getUrl();

    /**
     * The toast text travels in msg.obj; subclasses may override this method to react to failures
     * differently.
     */
    protected void requestFail() {
        Message msg = handler.obtainMessage(2);
        msg.obj = "查詢數據失敗！";
        handler.sendMessage(msg);
    }

}
