/*
 * Builds the left menu panel from its own layout and wires its items. The photo item highlights
 * itself, records the current tab and starts the upload-picture activity. The exit item asks for
 * confirmation before ending the process. MoveControlView owns the panel: it adds the panel's root
 * view, sets its width and gives it the current tab identifier.
 */
package views;

import activities.UploadPicActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.example.uploadpicapp.R;

public class LeftMenuView{

	private Context context;
	private View view;
	private LinearLayout menuExit;
	private LinearLayout wentiphoto;
	private LinearLayout titleLayout;


	/**
	 * Tab identifier of the page currently shown, compared against TabIndex values.
	 */
	private int currentTab = 1;

	MoveControlView moveControlView;

	public LeftMenuView(MoveControlView moveControlView){
		this.moveControlView = moveControlView;
		view = LayoutInflater.from(moveControlView.getContext()).inflate(
				R.layout.leftmenu,
				null);
		menuExit = (LinearLayout) view.findViewById(R.id.leftmenu_exit);
		wentiphoto = (LinearLayout) view.findViewById(R.id.leftmenu_wentiphoto);
		titleLayout = (LinearLayout) view.findViewById(R.id.leftmenu_titleLayout);
		initMenuFunction();
	}
	public View getView(){
		return this.view;
	}

	public void setCurrentTab(int tab){
		this.currentTab = tab;
	}

	public int getCurrentTab(){
		return this.currentTab;
	}

	/**
	 * Needs layout params already on both views, so it works only after the panel has been added
	 * to a parent. The root and the title row get the same width.
	 */
	public void setWidth(int w){
		ViewGroup.LayoutParams p = this.view.getLayoutParams();
		p.width = w;
		view.setLayoutParams(p);
		ViewGroup.LayoutParams params = this.titleLayout.getLayoutParams();
		params.width = w;
		titleLayout.setLayoutParams(params);
	}

	/**
	 * 防止切换到其它页面
	 */
	private boolean startInit(int tabId) {
		// Returns true when the controller is on the main page, or when the requested tab is
		// already the current one. When the tab matches and the controller is not on the main
		// page, it also animates back toward main. Any other tab returns false.
		boolean result = true;
		if(moveControlView.getNowState() != MoveControlView.MAIN){
			if(currentTab == tabId){
				int now_state = moveControlView.getNowState();
				if(now_state == MoveControlView.MAIN){
					moveControlView.moveToLeft(true);
				}else{
					moveControlView.moveToMain(true, 0);
				}
			}else{
				result = false;
			}
		}
		return result;
	}
	private void initLeftMenuBackGround(){
		// Resource id 0 clears the highlight background from both items.
		menuExit.setBackgroundResource(0);
		wentiphoto.setBackgroundResource(0);
	}
	public void initMenuFunction() {


		wentiphoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wentiphoto.setBackgroundResource(R.color.leftmenucelectcolor);
				currentTab = TabIndex.wentiphoto;
				moveControlView.getContext().startActivity(new Intent(moveControlView.getContext(), UploadPicActivity.class));
			}
		});

		menuExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(moveControlView.getContext()).setMessage("确定要退出吗？")
						.setTitle("系统提示")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ends the whole process, not just the activity.
								System.exit(0);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
						.create()
						.show();
			}
		});

	}
}
