/*
 * Wraps private SharedPreferences files reached through one Context. save writes string pairs,
 * getPreferences reads a whole file back, and getUserInfo reads the stored user JSON and turns it
 * into a User through UserParse.
 */
package common;

import Entity.User;

import JsonParse.UserParse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UserPreference {

	private Context context;
	public UserPreference(Context contextObj){ 
		this.context = contextObj; 
	} 
	
	/**
	 * Puts every entry of params in as a string and commits synchronously, so the values are on
	 * disk when this returns. Keys already in the file but absent from params are kept.
	 */
	public void save(String sharedPreferencesName, Map<String, String> params) 
	{ 
		SharedPreferences settings = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit(); 
		Set<String> keys = params.keySet();
		Iterator<String> iter = keys.iterator();
		while(iter.hasNext()){
			String key = iter.next();
			editor.putString(key, params.get(key));
		}
		editor.commit(); 
	} 
	
	public Map<String, ?> getPreferences(String SharedPreferencesName) 
	{ 
		
		SharedPreferences settings = context.getSharedPreferences(
				SharedPreferencesName, Context.MODE_PRIVATE); 

		return settings.getAll(); 
	} 
	
	/**
	 * Returns null when nothing is saved under the userJson key of the userInfo file. Otherwise
	 * the result is whatever UserParse produces from that text.
	 */
	public User getUserInfo(){
		User userInfo = null;
		Map<String, ?> userMap = getPreferences(SysPara.SP_XMLNAME_USERINFO_STRING);
		if (userMap.containsKey(SysPara.SP_USERINFO_JSONNAME_STRING)){
			String jsonStr = userMap.get(SysPara.SP_USERINFO_JSONNAME_STRING).toString();

			UserParse userParse = new UserParse();
			userInfo = userParse.parseFromJson(jsonStr);
			
		}
		return userInfo;
	}

}
