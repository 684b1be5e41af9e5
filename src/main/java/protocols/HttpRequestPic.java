/*
 * Builds the app's two server calls on top of HttpRequestPost, with the wait dialog turned on.
 * login posts a JSON body through the Apache client, and UploadPic sends a multipart form carrying
 * the user mail and the picture files. Both return the server's reply text, or null when the
 * request or the JSON building fails.
 */
package protocols;

import Entity.UploadList;

import android.content.Context;

import common.SysPara;

import java.util.ArrayList;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestPic extends HttpRequestPost{
	public HttpRequestPic(Context context) {
		super(context, true);
	}
	/**
	 * Sends {"data":{"userMail":...,"kaiJiPwd":...}} to login.do under SysPara.SERVLET_URL_STRING.
	 */
	public String login(String loginuser,String pwd){
		String result=null;
		JSONObject param=new JSONObject();
		String urlString="login.do";
		try {
			param.put("userMail", loginuser);
			param.put("kaiJiPwd",pwd);
			JSONObject objParam=new JSONObject();
			objParam.put("data", param);
			result=getHttpStringResult(SysPara.SERVLET_URL_STRING+urlString, objParam);
			System.out.println("resulet"+result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  result;
	}

	public String UploadPic(UploadList uploadpic){
		String result=null;
		JSONObject param=new JSONObject();
		String urlString="uploadPic.do";
		try {
			// Keeps the order of the six name slots but drops null ones. With only the first and
			// fourth set, the list holds two paths, sent as parts file0 and file1.
			ArrayList listpic=new ArrayList();
			if (uploadpic.getPicName()!=null) {
				listpic.add(uploadpic.getPicName());
			}
			if (uploadpic.getPicName1()!=null) {
				listpic.add(uploadpic.getPicName1());
			}
			if (uploadpic.getPicName2()!=null) {
				listpic.add(uploadpic.getPicName2());
			}
			if (uploadpic.getPicName3()!=null) {
				listpic.add(uploadpic.getPicName3());
			}
			if (uploadpic.getPicName4()!=null) {
				listpic.add(uploadpic.getPicName4());
			}
			if (uploadpic.getPicName5()!=null) {
				listpic.add(uploadpic.getPicName5());
			}
			// Only the mail goes into the data part; the pictures travel as separate file parts.
			param.put("mail", uploadpic.getUserMail());
			JSONObject objPicList=new JSONObject();
			objPicList.put("data", param);
			result=getStringResult(SysPara.SERVLET_URL_STRING+urlString, objPicList.toString(),listpic);
			System.out.println("resulet"+result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return  result;
	}

}
