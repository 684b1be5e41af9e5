/*
 * Builds a User from a login reply by reading mail and kaiJiPwd from data.userBean. Because it
 * extends ParseBase, one instance can also check the reply's result flag.
 */
package JsonParse;

import Entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserParse extends ParseBase implements IParseBase<User>{

	@Override
	public User parseFromJson(String json) {
		User user = new User();
		
		try {				
			JSONObject jsonObject = new JSONObject(json);
			jsonObject = jsonObject.getJSONObject("data");
			jsonObject = jsonObject.getJSONObject("userBean");

			if(jsonObject != null){
				user.setMail(jsonObject.getString("mail"));
				user.setKaiJiPwd(jsonObject.getString("kaiJiPwd"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		
		return user;
	}

}
