/*
 * Shows the login form, prefilled from saved preferences, and runs the login request as a task on
 * HttpThreadManager. If the reply's result flag is true, it stores the parsed User in
 * Session_2.LoginUser and saves the raw reply in preferences. It then, through mHandler, finishes
 * itself and opens MainActivity. Otherwise it toasts the server message. Unless it was started
 * with a nonzero "logout" extra, it first launches the upgrade activity. When that returns, OK or
 * canceled re-runs init, while result code 1 shows an exit dialog.
 */
package activities;

import Entity.User;

import JsonParse.UserParse;

import Session.Session_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.uploadpicapp.R;

import common.SysPara;
import common.UserPreference;

import java.util.HashMap;
import java.util.Map;

import protocols.HttpRequestPic;
import protocols.HttpThreadManager;

/**
 * 登录的Activity
 */
public class LoginActivity extends Activity {
	EditText nameEditText;
	EditText passwordEditText;
	Button loginButton;
	LinearLayout loginLayout;
	/**
	 * Stays 0 unless the starting intent has a "logout" int extra. Any nonzero value skips the
	 * upgrade check.
	 */
	int isLogout = 0;
	
	/**
	 * Built when the activity is created, so messages sent from the network task are handled on
	 * this activity's thread. A what of 0 means the login succeeded; a what of 1 carries the error
	 * text in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized(LoginActivity.this){
			    if(msg.what == 0){
					LoginActivity.this.finish();
					LoginActivity.this.startActivity(new Intent(LoginActivity.this,MainActivity.class));					
				}else if(msg.what == 1){
					Toast.makeText(LoginActivity.this, (CharSequence)msg.obj, Toast.LENGTH_LONG).show();
				}
			}		
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("logout")){
			 isLogout = bundle.getInt("logout");
		}
		
		if(isLogout == 0){
			// The upgrade activity's outcome arrives in onActivityResult under request code
			// APP_UPGRADE.
			startActivityForResult(new Intent(this,com.talveren.apkup.activities.MainActivity.class),SysPara.APP_UPGRADE);
		}		
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login); 
		loginLayout = (LinearLayout) findViewById(R.id.loginLayout);
		nameEditText = (EditText) findViewById(R.id.loginEdit);
		passwordEditText = (EditText) findViewById(R.id.passwordEdit);
		// init must run after the views above are looked up, because it writes into them.
		init();
		loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HttpThreadManager.GetInstance().addTask(new Runnable() {
					@Override
					public void run() {						
						HttpRequestPic httpRequestLogin = new HttpRequestPic(LoginActivity.this);
						// The network call runs inside the HttpThreadManager task, not in the
						// click handler itself.
						String json = httpRequestLogin.login(nameEditText.getText().toString(), passwordEditText.getText().toString());
					
						UserParse userParse = new UserParse();
						// parseResult is false for a null reply. Because the else branch also
						// requires json != null, a null reply shows no message at all.
						if(userParse.parseResult(json)){
							Session_2.LoginUser = userParse.parseFromJson(json);
							
							UserPreference userInfoPreference = new UserPreference(LoginActivity.this);
							Map<String, String> data = new HashMap<String, String>();
							// The full reply JSON is saved, not only the parsed user fields.
							data.put(SysPara.SP_USERINFO_JSONNAME_STRING, json);
							userInfoPreference.save(SysPara.SP_XMLNAME_USERINFO_STRING, data);
							mHandler.sendEmptyMessage(0);
						}else if(json != null){
							Message msg = mHandler.obtainMessage(1);
							msg.obj = userParse.parseMessage(json);
							mHandler.sendMessage(msg);
						}
					}
				});				
			}
		});
		
		// After 300 ms the form becomes visible and slides in from below.
		mHandler.postDelayed(new Runnable() {	
			@Override
			public void run() {
					loginLayout.setVisibility(View.VISIBLE);
					animate();
			}
		}, 300);
	}

	/**
	 * 初始化View上的内容
	 */
	private void init() {
		UserPreference userInfoPreference = new UserPreference(this);
		User user = userInfoPreference.getUserInfo();			
		// If a user is saved, the form is shown at once with the saved credentials and no
		// animation. Otherwise it appears after 300 ms with the slide-in.
		if(user != null){
			loginLayout.setVisibility(View.VISIBLE);
			nameEditText.setText(user.getMail());
			passwordEditText.setText(user.getKaiJiPwd());			
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					{
						loginLayout.setVisibility(View.VISIBLE);
						animate();
					}
				}
			}, 300);
		}
	}

	/**
	 * TranslateAnimation takes pixel offsets from the view's laid-out position. X stays shifted by
	 * the layout's left edge, and Y moves from the screen height to the layout's top over one
	 * second. For example, with a screen height of 1920 and a top of 200, the form starts 1920 px
	 * below its place and ends 200 px below it.
	 */
	private void animate() {
		// 获取登录布局的起始X、Y坐标
		int x1 = loginLayout.getLeft();
		int y1 = loginLayout.getTop();

		// 获得屏幕的高度
		Display disp = getWindowManager().getDefaultDisplay();
		int dispHeight = disp.getHeight();
		// 位移动画
		Animation ani = new TranslateAnimation(x1, x1, dispHeight, y1);
		ani.setDuration(1000);
		// 播放动画
		loginLayout.startAnimation(ani);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SysPara.APP_UPGRADE: {
			switch (resultCode) {
			// OK and canceled are treated alike, so the login setup continues either way. Any
			// other result code except 1 does nothing.
			case RESULT_CANCELED:
			case RESULT_OK: 
				init();
				break;
            case 1:
                AlertDialog.Builder isExit = new AlertDialog.Builder(this); 
    			//设置标题
    			isExit.setTitle("系统提示");
    			//设置内容
    			isExit.setMessage("更新或安装失败："+data.getStringExtra("msg")+"，即将退出\n请扫描二维码下载完整版本");
    			//设置按钮
    			isExit.setPositiveButton("确定",new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
						try {
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
    					LoginActivity.this.finish();
    					System.exit(0);//强制退出进程
    				}
    				});
    			//显示对话框
    			isExit.show(); 
                break;
			}
			break;
		}
		}
	}
}
