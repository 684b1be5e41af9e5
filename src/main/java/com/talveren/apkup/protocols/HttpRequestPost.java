/*
 * Sends POST requests and turns their responses into strings, with UI feedback through a
 * main-looper Handler (0 shows a dialog, 1 dismisses it, 2 shows a toast). The constructor records
 * connectivity once in hasInternet, and both request paths skip the network when it is -1.
 * getHttpStringResult posts a URL-encoded JSON body with Apache HttpClient and reads the whole
 * entity. getStringResult builds a multipart body over HttpURLConnection from a text field and
 * optional files, and reads the first response line. Each path shows the wait dialog when it
 * starts a request, dismisses it in a finally block, and reports failures through showError.
 */
package com.talveren.apkup.protocols;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.talveren.appupgrade.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequestPost {
    private boolean showWaitDlg;
    private Context context;
    /**
     * 网络超时
     */
    private static final int net_timeout_conn_int = 10000;
    /**
     * 800000 ms is 800 seconds for reads, against a 10-second connect timeout; both request paths
     * use these values.
     */
    private static final int net_timeout_read_int = 800000;
    /**
     * Used both to URL-encode request bodies and to decode responses.
     */
    private static final String SERVLET_CHARSET_STRING = "utf-8";
    private Dialog pd;// 等待提示框
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                // 显示ProgressDialog
                pd = ProgressDialog.show(context, "",
                        context.getString(R.string.app_load));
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


    public HttpRequestPost(Context context, boolean showWaitDlg) {
        this.showWaitDlg = showWaitDlg;
        this.context = context;
        // Connectivity is sampled only here, so this instance does not see a network that appears
        // or drops later.
        hasInternet = checkInternet();
        if (hasInternet <= -1) {
            showError("请连接网络");
        }
    }

    // 网络状态
    // hasInternet = -1：未连接网络，否则为当前网络类型
    private int hasInternet;

    // 检测网络
    private int checkInternet() {

        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mConnectivityManager
                .getActiveNetworkInfo();
        // No active network gives -1; otherwise the result is the ConnectivityManager type
        // constant, which is zero or greater.
        if (networkInfo == null) {
            return -1;
        }
        return networkInfo.getType();
    }

    protected void showError(String errMsg) {
        // Prefixes a fixed text to the message and also closes any wait dialog, so callers need no
        // separate dismissWait.
        handler.obtainMessage(2, "联网操作失败。" + errMsg).sendToTarget();
        dismissWait();// 通知关闭对话框
    }

    private void showWait() {
        if (showWaitDlg) {
            handler.sendEmptyMessage(0);
        }
    }

    protected void dismissWait() {
        if (showWaitDlg) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * 获取 HttpResponse
     *
     * @throws Exception
     */
    protected HttpResponse GetHttpResponse(String url, JSONObject jsonParent)
            throws Exception {
        HttpResponse response = null;
        // With no network this returns null without throwing or showing anything; callers treat
        // null as no result.
        if (hasInternet != -1) {
            showWait();
            HttpPost httpPost = new HttpPost(url);
            if (jsonParent != null) {
                // The whole JSON text is percent-encoded, so {"a":1} is sent as %7B%22a%22%3A1%7D
                // rather than as raw JSON.
                StringEntity se = new StringEntity(URLEncoder.encode(
                        jsonParent.toString(), SERVLET_CHARSET_STRING));
                httpPost.setEntity(se);
            }
            // A new client is made for each call, and its timeouts are set on its params before
            // execute.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT,
                    net_timeout_conn_int);
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, net_timeout_read_int);
            response = httpClient.execute(httpPost);
        }
        return response;
    }

    /**
     * 获取 httpStringResult
     *
     * @param url
     * @param jsonParent
     * @return
     */
    public String getHttpStringResult(String url, JSONObject jsonParent) {
        String result = null;
        try {
            HttpResponse response = GetHttpResponse(url, jsonParent);
            if (response != null) {
                // A status other than 200 becomes an exception whose message is the code, so a 404
                // shows the prefix followed by "404".
                int resultCode = response.getStatusLine().getStatusCode();
                if (resultCode == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity(),
                            SERVLET_CHARSET_STRING);
                    System.out.println("返回：" + result);
                } else {
                    throw new Exception(String.valueOf(resultCode));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
        } finally {
            // Dismisses the dialog shown by GetHttpResponse whether the call succeeded, failed or
            // found no network.
            dismissWait();
        }
        return result;
    }

    /**
     * 访问服务，并发送二进制数据
     *
     * @param requestUrl         请求的Servlet url
     * @param content            发送到Servlet的请求参数
     * @param attachmentFilesUrl 需要发送到服务器上的二进制文件，可以为null
     * @return 服务器端返回结果
     * @throws Exception
     */
    private HttpURLConnection getHttpURLConnection(String requestUrl,
                                                   String content, String[] attachmentFilesUrl) throws Exception {
        HttpURLConnection con = null;
        if (hasInternet != -1) {
            showWait();
            // Each part opens with "--" + BOUNDARY + CRLF, and the body closes with "--" +
            // BOUNDARY + "--" + CRLF, as multipart/form-data framing requires.
            String BOUNDARY = "******";// 分割线
            String end = "\r\n";
            String twoHyphens = "--";

            DataOutputStream dos = null;
            FileInputStream fis = null;
            try {
                con = (HttpURLConnection) (new URL(requestUrl)
                        .openConnection());
                con.setConnectTimeout(net_timeout_conn_int);// 设置连接服务器超时时间
                con.setReadTimeout(net_timeout_read_int);// 设置读取服务器返回内容超时时间
                con.setDoInput(true);// 允许输入流
                con.setDoOutput(true);// 允许输出流
                con.setUseCaches(false);// 不允许使用缓存
                con.setRequestMethod("POST");// 请求方式
                con.setRequestProperty("Connection", "Keep-Alive");
                con.setRequestProperty("Charset", SERVLET_CHARSET_STRING);
                con.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + BOUNDARY);
                // With neither content nor files, no body is written; the connection is still
                // returned, and the request goes out when the caller asks for the response code.
                if (content != null || attachmentFilesUrl != null) {
                    dos = new DataOutputStream(con.getOutputStream());
                    if (content != null) {
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append(twoHyphens).append(BOUNDARY).append(end);
                        sb1.append(
                                "Content-Disposition: form-data;"
                                        + " name=\"data\"").append(end)
                                .append(end);
                        // The text part is named "data" and carries the content URL-encoded with
                        // the same charset.
                        sb1.append(URLEncoder.encode(content,
                                SERVLET_CHARSET_STRING));
                        sb1.append(end);
                        dos.writeBytes(sb1.toString());
                    }

                    byte[] buffer = null;
                    if (attachmentFilesUrl != null) {// 发送文件数据,即二进制文件
                        for (int i = 0; i <= attachmentFilesUrl.length - 1; i++) {
                            // The file name is the text after the last '/': "/sdcard/up/app.apk"
                            // gives "app.apk", and a path without '/' gives the whole string,
                            // since lastIndexOf returns -1.
                            String name = attachmentFilesUrl[i]
                                    .substring(attachmentFilesUrl[i]
                                            .lastIndexOf("/") + 1);
                            StringBuilder sb2 = new StringBuilder();
                            sb2.append(twoHyphens).append(BOUNDARY).append(end);
                            sb2.append(
                                    "Content-Disposition: form-data; "
                                            + "name=\"file\"; filename=\"")
                                    .append(URLEncoder.encode(name,
                                            SERVLET_CHARSET_STRING)).append(
                                    "\"").append(end);
                            sb2.append(end);
                            // writeBytes keeps only the low byte of each char; this header stays
                            // ASCII because the file name was URL-encoded first.
                            dos.writeBytes(sb2.toString());
                            fis = new FileInputStream(
                                    attachmentFilesUrl[i]);
                            buffer = new byte[1024 * 8];
                            int count = 0;
                            while ((count = fis.read(buffer)) != -1) {
                                dos.write(buffer, 0, count);
                            }
                            // Each file stream is closed after its copy, and fis keeps pointing at
                            // the last one, so the finally block closes it again, which
                            // FileInputStream allows.
                            fis.close();
                            dos.writeBytes(end);
                        }
                    }
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append(twoHyphens).append(BOUNDARY).append(twoHyphens)
                            .append(end);
                    dos.writeBytes(sb2.toString());
                }
                // Before the caller gets con, the finally block below flushes and closes the
                // output stream, which completes the request body.
                return con;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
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
        return con;
    }

    /**
     * @param requestUrl         请求的Servlet url
     * @param content            发送到Servlet的请求参数
     * @param attachmentFilesUrl 需要发送到服务器上的二进制文件，可以为null
     * @return String 服务器端返回结果
     */
    public String getStringResult(String requestUrl, String content,
                                  String[] attachmentFilesUrl) {
        InputStream is = null;
        BufferedReader br = null;
        InputStreamReader isr = null;
        String result = null;
        try {
            HttpURLConnection con = getHttpURLConnection(requestUrl, content,
                    attachmentFilesUrl);
            // getResponseCode sends the request if it has not gone out yet and waits for the
            // status line.
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = con.getInputStream();
                isr = new InputStreamReader(is, SERVLET_CHARSET_STRING);
                br = new BufferedReader(isr);
                // Only the first line of the body is returned; a response with several lines is
                // cut at its first line break.
                result = br.readLine();
            } else {
                throw new Exception(String.valueOf(con.getResponseCode()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    showError(e.getMessage());
                }
            }
            // Pairs with the showWait in getHttpURLConnection, so the dialog closes on success and
            // on failure.
            dismissWait();
        }
        return result;
    }

}
