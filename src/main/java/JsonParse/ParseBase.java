/*
 * Reads the shared envelope of a server JSON reply: the boolean "result" flag, and the message
 * text at data.Mesg. Neither method throws on bad input. Each prints the raw reply and the stack
 * trace, then falls back to a default value.
 */
package JsonParse;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseBase {
	public boolean parseResult(String json){		
		boolean result = false;
		
		// A null reply skips parsing and returns false. A missing or non-boolean "result" field
		// also ends as false.
		if(json != null){
			try {
				JSONObject jsonObject = new JSONObject(json);
				result = jsonObject.getBoolean("result");
			} catch (JSONException e) {
				System.out.println(json);
				e.printStackTrace();
			}catch (Exception e) {
				System.out.println(json);
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public String parseMessage(String json){
		String msg = null;
		
		if(json != null){
			try {
				JSONObject jsonObject = new JSONObject(json);
				msg = jsonObject.getJSONObject("data").getString("Mesg");				
			} catch (Exception e) {
				// On failure the caller still gets a string: a fixed failure text followed by the
				// exception message. It is null only when json is null.
				msg = "返回数据解析失败"+e.getMessage();
				System.out.println(json);
				e.printStackTrace();
			}
		}
		
		return msg;
	}

}
