/*
 * Plain holder that carries six picture name strings together with a user mail string. Every field
 * has its own unchecked getter and setter, so any value stays null until it is set.
 */
package Entity;

public class UploadList {
	/**
	 * picName is the first slot, and picName1 to picName5 follow it, giving six name slots in
	 * total.
	 */
	private String picName;
	private String picName1;
	private String picName2;
	private String picName3;
	private String picName4;
	private String picName5;
	/**
	 * Mail value carried alongside the picture names; nothing in this class links it to them
	 * beyond sharing the object.
	 */
	private String userMail;

	public String getPicName() {
		return picName;
	}

	public void setPicName(String picName) {
		this.picName = picName;
	}

	public String getPicName1() {
		return picName1;
	}

	public void setPicName1(String picName1) {
		this.picName1 = picName1;
	}

	public String getPicName2() {
		return picName2;
	}

	public void setPicName2(String picName2) {
		this.picName2 = picName2;
	}

	public String getPicName3() {
		return picName3;
	}

	public void setPicName3(String picName3) {
		this.picName3 = picName3;
	}

	public String getPicName4() {
		return picName4;
	}

	public void setPicName4(String picName4) {
		this.picName4 = picName4;
	}

	public String getPicName5() {
		return picName5;
	}

	public void setPicName5(String picName5) {
		this.picName5 = picName5;
	}

	public String getUserMail() {
		return userMail;
	}

	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}
}
