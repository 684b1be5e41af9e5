/*
 * Process-wide static user slots. LoginActivity fills LoginUser after a successful login.
 */
package Session;

import Entity.User;

public class Session_2 {
	public static User LoginUser = null;
	
	public static User AdviceUser = null;
}
