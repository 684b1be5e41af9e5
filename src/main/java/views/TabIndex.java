/*
 * Integer page identifiers; LeftMenuView stores one of them as its current tab.
 */
package views;

public class TabIndex {
	/** “发表建议”页面标识符 */
	public static final int TAB_PublishAdvice = 1;
	/** 退出标识符 */
	public static final int TAB_Exit = 5;
	/** 当日的新增页面标识符 */
	public static final int todayneewview = 6;
	/** 上传问题图片页面标识符 */
	public static final int wentiphoto = 8;

}
