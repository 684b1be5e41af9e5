/*
 * Plain holder for a mail string and a kaiJiPwd string, each with an unchecked getter and setter.
 */
package Entity;

public class User {
	private String mail;
	private String kaiJiPwd;

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getKaiJiPwd() {
		return kaiJiPwd;
	}

	public void setKaiJiPwd(String kaiJiPwd) {
		this.kaiJiPwd = kaiJiPwd;
	}
}
