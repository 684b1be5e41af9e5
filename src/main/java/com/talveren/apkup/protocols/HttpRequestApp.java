/*
 * Builds requests to the upgrade servlets under a host taken from SysPara. getVersion and
 * getUpGrade put the app name (and, for getUpGrade, the version code) in a JSON object under a
 * "data" key. They post it through the inherited getHttpStringResult and return the response text
 * or null. download fetches a file through the inherited GetHttpResponse, streams it to a local
 * path, and reports the start size and progress to the caller's Handler using SysPara message
 * codes. Failures show a toast through the inherited showError and end in a null return.
 */
package com.talveren.apkup.protocols;

import android.content.Context;
import android.os.Handler;

import common.SysPara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

public class HttpRequestApp extends HttpRequestPost {
    public HttpRequestApp(Context context) {
        // Passes false, so these calls never show the wait dialog; the base constructor still
        // checks connectivity and may show a toast straight away.
        super(context,false);
    }

    /**
     * Each servlet URL is this prefix plus a servlet name, e.g. host + "getVersionServlet".
     */
    private static final String host="http://" + SysPara.SERVLET_IP_STRING + "/UpApk/";
    public String getVersion(String appName,String versionCode){
        String result=null;
        try {
            JSONObject json = new JSONObject();
            json.put("appName", appName);
            JSONObject jsonParent = new JSONObject();
            jsonParent.put("data", json);
            System.out.println("请求：" + jsonParent.toString());
            // getHttpStringResult catches its own errors and returns null, so the catch below only
            // sees failures while building the JSON.
            result = this.getHttpStringResult(host + "getVersionServlet", jsonParent);
            System.out.println("返回：" + result);
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
        }
        return result;
    }

    /**
     * 升级
     * @param appName
     * @param versionCode
     * @param versionName
     * @return
     */
    public String getUpGrade(String appName,String versionCode,String versionName){
        String url=null;
        try {
            JSONObject json = new JSONObject();
            json.put("appName",appName);
            json.put("versionCode",versionCode);
            JSONObject jsonParent = new JSONObject();
            jsonParent.put("data", json);
            System.out.println("请求：" + jsonParent.toString());
            url=this.getHttpStringResult(host+"getUpGradeUrlServlet", jsonParent);
        } catch (Exception e) {
            e.printStackTrace();
            showError(e.getMessage());
        }
        return url;
    }
    /**
     * 从远程文件服务器下载文件
     *
     * @param url
     *            下载地址
     * @param savePath
     *            存放至本地的文件系统中的文件名，包括绝对路径
     * @param handler
     *            消息通知
     * @return 成功返回文件路径，出错返回null
     */
    public String download(final String url, final String savePath, Handler handler) {
        InputStream is = null;
        FileOutputStream fos = null;
        int numread = 0;
        try {
            System.out.println("请求：" + url);
            // The null JSON argument sends a POST with no body; a null response means no active
            // network was found when this object was built.
            HttpResponse httpResponse = GetHttpResponse(url, null);
            if(httpResponse==null)
                return null;
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                // The content length is sent in KB by integer division, so an unknown length (-1)
                // arrives as 0.
                handler.obtainMessage(SysPara.APP_DOWNLOAD_START,
                        entity.getContentLength() / 1024).sendToTarget();// 表示的是该响应消息实体的内容长度，单位为：字节
                // savePath must have a parent directory: otherwise getParent returns null, the
                // File constructor throws, and the catch turns that into a null return.
                File file = new File(new File(savePath).getParent());// 取得目录部分
                if (!file.exists()) {
                    file.mkdirs();// 创建文件夹
                }
                fos = new FileOutputStream(savePath);
                is = entity.getContent();
                byte[] b = new byte[2048];

                while ((numread = is.read(b)) != -1) {
                    fos.write(b, 0, numread);
                    // Each chunk of at most 2048 bytes is reported as numread / 1024, e.g. a full
                    // 2048-byte read is reported as 2.
                    handler.obtainMessage(SysPara.APP_DOWNLOAD_PROCESS,
                            numread / 1024).sendToTarget();
                }
                return savePath;
            } else {
                return null;
            }
        } catch (Exception e) {
            showError(e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed on every return path; close errors show a toast but do not
            // change the returned value.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    showError(e.getMessage());
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    showError(e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
