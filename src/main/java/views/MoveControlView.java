/*
 * Container that stacks a background layer, a left menu panel and a main screen, and slides the
 * main screen right to reveal the menu, shrinking it vertically as it goes. setMainView installs
 * the views, and dispatchTouchEvent turns horizontal drags into calls to move. On release, a drag
 * starts a moveToLeft or moveToMain animation; each animation posts runnables that send step
 * messages to mHandler, which applies each step through move and ends by snapping to the final
 * layout. now_state records which page is showing and move_state the drag direction, and onLayout
 * reads both.
 */
package views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import common.Util;

/**
 * 可进行移动操作的视图
 */
public class MoveControlView extends ViewGroup {
	public final static int MAIN = 0;
	public final static int LEFT = 1;
	public final static int RIGHT = 2;
	/**
	 * Taken once from the default display in initView.
	 */
	private int screen_w,screen_h;// 屏幕宽高

	private MainBackgroundView mainBackgroundView; // 最底部的背景画面
	private BaseView main_show_view;// 主界面
	private LeftMenuView left_show_view;// 左侧画面
	/**
	 * Shared instance created by the first GetInstance call that takes a context; the no-argument
	 * overload returns null until then.
	 */
	private static MoveControlView instance= null;
	private static final int TOUCH_STATE_REST = 0; // 默认状态
	private static final int TOUCH_STATE_MOVING = 1; // 移动状态
	private int touch_state = TOUCH_STATE_REST; // 现在所处的触摸状态
	private int start_x;// 点下的位置
	private int start_y;// 点下时的y坐标
	private int move_x_v;// 移动时的速度

	private boolean isMoved; // 是否已经开始移动


	private Context context;


	/**
	 * 记录左侧、右侧和中间移动的状态
	 */
	private static final int MOVE_TO_REST = 0;
	private static final int MOVE_TO_LEFT = 1;
	private static final int MOVE_TO_RIGHT = 2;
	private int move_state = MOVE_TO_REST;

	/**
	 *  记录现在在哪个界面
	 */
	private int now_state = MAIN;

	/**
	 * At full reveal the main screen's left edge sits at 75% of the screen width, and its top and
	 * bottom are inset by 10% of the height. For example, a 1080x1920 screen puts the edge at x
	 * 810 and cuts 192 pixels from the top and from the bottom.
	 */
	private final float WIDTH_RATE = 0.75f;// 移动后距离左边的距离比例
	private final float HEIGHT_RATE = 0.1f;// 移动后距离上边的距离比例

	private int min_distance = 200;// 最小的移动距离
	private final int MOVE_TIME =10;// 自动平滑移动的时间间隔
	/**
	 * Stop thresholds for the two animations; initView replaces both defaults.
	 */
	private int move_main = 90;// 动画运行时主界面移动的距离
	private int move_left = 40;// 左侧界面移动的距离
	private boolean isFaceRuturn = true;// 是否在收回去前开始页面，如初始化

	private boolean isStarted;// 是否初始化完毕

	private boolean isMoveEnable = true;// 是否允许滑动

	/**
	 * 单例获取
	 */
	public static MoveControlView GetInstance(Context context){
		if(instance == null){
			instance = new MoveControlView(context);
		}
		return instance;
	}
	public static MoveControlView GetInstance(){
		return instance;
	}
	/**
	 * 获得现在的位置状态
	 */
	public int getNowState(){
		return now_state;
	}
	public void setNowState(int state){
		 now_state = state;
	}

	/**
	 * 初始化
	 */
	public MoveControlView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	/**
	 * 初始化界面数据
	 */
	public void initView() {
		Display display = ((Activity)context).getWindowManager()
				.getDefaultDisplay();

		screen_w = display.getWidth();
		screen_h = display.getHeight();
		// For a window 1080 wide this gives 216 and 108 pixels, and min_distance also becomes 216.
		move_main = Util.getWindowWidth(context) / 5;
		move_left = Util.getWindowWidth(context) / 10;
		setKeepScreenOn(true);
		min_distance = (int) (screen_w / 5.0);
	}

	/**
	 * 在此函数内将视图添加进来
	 * @param mainView 主界面
	 * @param leftView 左侧界面
	 * @param curTab 当前界面标识符
	 */
	public void setMainView(BaseView mainView, LeftMenuView leftView, int curTab) {
		// The background and the menu are added only on the first call, so they stay below the
		// main screen. Later calls swap only the main screen, which is re-added last so it draws
		// on top.
		if (mainBackgroundView == null) {
			mainBackgroundView = new MainBackgroundView(getContext());
			addView(mainBackgroundView.getView());
		}

		if (left_show_view == null) {
			left_show_view = leftView;
			addView(left_show_view.getView());
		}
		// 标识传进来的页面标识
		left_show_view.setCurrentTab(curTab);

		if (main_show_view == null) {
			addView(mainView.view);
		} else {
			removeView(main_show_view.view);// 从界面管理中移除该层界面
			addView(mainView.view);
		}
		main_show_view = mainView;// 设置新的主界面
		// The first installed screen gets initList here. Later screens animate to main, and the
		// final snap of that animation calls initList.
		if (isStarted) {// 检查界面
			moveToMain(isFaceRuturn, 0);// 初始化Main界面
		} else {
			main_show_view.initList();// 初始化Main界面
			isStarted = true;
		}
		if (!isFaceRuturn) {
			isFaceRuturn = true;
		}

		// Every call ends by starting the animation toward the menu-revealed position.
		moveToLeft(true);
	}


	/**
	 * 设置Layout
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Children are repositioned only while move_state is at rest. On the main page this is the
		// full-screen layout; on the left page it is the menu-revealed snap.
		if (move_state == MOVE_TO_REST) {
			if (now_state == MAIN) {
				int w = (int) (screen_w * WIDTH_RATE);
				mainBackgroundView.getView().layout(0, 0, screen_w, screen_h);
				main_show_view.getView().layout(0, 0,
						screen_w, screen_h);
				left_show_view.getView().layout(0, 0, w, screen_h);
			} else if (now_state == LEFT) {
				moveToLeft(false);
			}
		}
	}

	/**
	 * 更新移动布局，分为两种情况 1:自由移动，left大于0为向右，小于0为向左 2：动画时，根据now_state判断
	 *
	 * @param start_x
	 *            当前的坐标x
	 */
	public void move(int start_x) {
		// On the main page start_x becomes the main screen's new left edge. On the other pages it
		// is an offset added to the revealed position, which is 75% of the width, negated for
		// RIGHT.
		int left = main_show_view.getView().getLeft();
		if (now_state == MAIN) {
			// The direction is judged from the main screen's current left edge, before this call
			// moves it.
			if (left > 0) {
				if (move_state != MOVE_TO_LEFT) {
					move_state = MOVE_TO_LEFT;
				}
				left_show_view.getView().setVisibility(View.VISIBLE);
				// Menu alpha and scale follow the reveal fraction. On a 1080-wide screen, x 405
				// gives 405/810 = 0.5.
				left_show_view.getView().setAlpha(
						(float) (start_x * 1.0 / (screen_w * WIDTH_RATE)));
				left_show_view.getView().setScaleX((float) (start_x * 1.0/ (screen_w * WIDTH_RATE) ));
				left_show_view.getView().setScaleY((float) (start_x * 1.0/ (screen_w * WIDTH_RATE) ));

			} else if (left < 0) {
				if (move_state != MOVE_TO_RIGHT) {
					move_state = MOVE_TO_RIGHT;
				}
				left_show_view.getView().setVisibility(View.GONE);
			} else {
				move_state = MOVE_TO_REST;
			}
			// The vertical inset grows by the same fraction. At 405 on a 1920-high screen, the top
			// is 0.5*1920*0.1 = 96 and the bottom is 1824.
			main_show_view.getView().layout(
					start_x,
					(int) (start_x * 1.0 / (screen_w * WIDTH_RATE) * screen_h * HEIGHT_RATE),
					screen_w + start_x,
					screen_h
							- (int) (start_x * 1.0 / (screen_w * WIDTH_RATE)
									* screen_h * HEIGHT_RATE));
		} else {
			// For example, with the menu open on a 1080-wide screen, an offset of -200 places the
			// edge at 610.
			left = (int) (screen_w * WIDTH_RATE);
			if (now_state == RIGHT) {
				left = left * -1;
			}
			left = left + start_x;
			main_show_view.getView().layout(
					left,
					(int) (left * 1.0 / (screen_w * WIDTH_RATE) * screen_h * HEIGHT_RATE),
					screen_w + left,
					screen_h
							- (int) (left * 1.0 / (screen_w * WIDTH_RATE)
							* screen_h * HEIGHT_RATE));
			left_show_view.getView().setAlpha(
					(float) (left * 1.0 / (screen_w * WIDTH_RATE)));
		}
	}

	/**
	 * 移到中间
	 */
	public void moveToMain(boolean is_to_main, int move) {
		// 判断动画是否显示
		if (!is_to_main) {
			// Without animation it hides the menu, snaps the main screen to full size, marks MAIN
			// and calls initList on the main screen.
			left_show_view.getView().setVisibility(View.GONE);
			int w = (int) (screen_w * WIDTH_RATE);
			main_show_view.getView().layout(
					0,
					0,
					screen_w,
					screen_h);
			left_show_view.getView().layout(0, 0, w, screen_h);

			now_state = MAIN;
			invalidate();
			main_show_view.initList();
		} else {
			move_x_v = move;
			// Each 10 ms tick checks the main screen's left edge. While the edge is above
			// move_main, the tick adds move_main to move_x_v and sends message 0, which places the
			// screen move_x_v left of the revealed position. Otherwise it sends message 10, which
			// snaps to main. For a 1080 width and move 0, the edge goes 594, 378, 162, then snaps.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					int left =  Math.abs(main_show_view.view.getLeft());
					Log.d("msg","moveToMain-left:"+left+",move_x_v:"+move_x_v);
					Message msg = mHandler.obtainMessage();
					if (left>move_main) {
						msg.what = 0;
						move_x_v = move_x_v + move_main;
						now_state = LEFT;
						mHandler.sendMessage(msg);
						mHandler.postDelayed(this, MOVE_TIME);
					} else {
						msg.what = 10;
						mHandler.sendMessage(msg);
					}
				}
			}, 0);
		}
	}

	/**
	 * 移到左边
	 */
	public void moveToLeft(boolean is_to_left) {
		// 判断动画是否显示
		if (!is_to_left) {
			// The menu fills the screen at scale 1, and the main screen sits at the revealed
			// position with its 10% insets.
			int move_x = (int) (screen_w * WIDTH_RATE);
			left_show_view.getView().layout(0, 0, screen_w, screen_h);
			main_show_view.getView().layout(move_x, (int) (screen_h * HEIGHT_RATE),
					screen_w + move_x, (int) (screen_h - screen_h * HEIGHT_RATE));// 设置移动大小
			left_show_view.getView().setScaleX(1);
			left_show_view.getView().setScaleY(1);
			now_state = LEFT;
		} else {
			// Each 10 ms tick measures the remaining gap to the revealed position. While the gap
			// exceeds move_left, the tick sends message 1, which steps the screen right; otherwise
			// it sends message 11, which snaps into place. For a 1080 width starting from 0, the
			// edge goes 162, 324, 486, 648, 810, then snaps.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					int left =  (int) (screen_w * WIDTH_RATE - main_show_view.view.getLeft());
					Log.d("msg","moveToLeft-left:"+left);
					Message msg = mHandler.obtainMessage();
					if (left>move_left) {
						msg.what = 1;
						mHandler.sendMessage(msg);
						mHandler.postDelayed(this, MOVE_TIME);
					} else {
						msg.what = 11;
						mHandler.sendMessage(msg);
					}

				}
			}, 0);
		}
	}


	/**
	 * 使用EventHandler来处理自动更新，防止多重处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(android.os.Message msg) {
			synchronized (MoveControlView.this) {
				// Step size is a fifth of the revealed width, 162 pixels on a 1080-wide screen.
				// Messages 1 and 2 step right or left from the current edge, and message 0 uses
				// the offset built up by moveToMain.
				int move_change = (int) (screen_w * WIDTH_RATE/ 5);
				int left = main_show_view.getView().getLeft();
				if (msg.what == 1) {
					move(move_change + left);
				}
				if (msg.what == 11) {
					moveToLeft(false);
				}
				if (msg.what == 2) {
					move(move_change * -1 + left);
				}
				if (msg.what == 0) {
					if (now_state == LEFT) {
						move(move_x_v * -1);
					} else {
						move(move_x_v);
					}
				}
				if (msg.what == 10) {
					moveToMain(false,0);
				}
			}
		};
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both children are dereferenced here, so setMainView must have run before the first
		// measure.
		main_show_view.view.measure(widthMeasureSpec, heightMeasureSpec);
		left_show_view.getView().measure(0, heightMeasureSpec);
		// The menu width is reset to 75% of the screen width on every measure.
		left_show_view.setWidth((int) (screen_w * WIDTH_RATE));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	// 滑动过程中更新状态
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isTouch = false;
		// When sliding is disabled, no event is handled and false is returned.
		if(this.isMoveEnable){
			try {
				int action = ev.getAction();
				int last_x = 0;
				float x = ev.getX();
				float y = ev.getY();
				int last_y = 0;
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						// Children always receive the down event; the drag origin is recorded only
						// when no drag is already in progress.
						super.dispatchTouchEvent(ev);
						start_y = (int) y;
						move_x_v = 0;
						if (touch_state == TOUCH_STATE_REST) {
							touch_state = TOUCH_STATE_MOVING;
							start_x = (int) x;
							isMoved = false;
							move_state = MOVE_TO_REST;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						last_y = (int) y;
						last_x = (int) x;
						super.dispatchTouchEvent(ev);
						if(!isMoved){
							// Until a drag is recognised, mostly vertical motion goes to the
							// normal touch handling. A drag begins after more than 10 pixels of
							// rightward motion, or more than 10 pixels either way when the menu is
							// showing.
							if (Math.abs(last_y - start_y) > Math.abs(last_x - start_x)) {
								return super.onTouchEvent(ev);
							}else{
								if(last_x-start_x>10 || (Math.abs(last_x-start_x)>10&&now_state==LEFT)){
									isMoved = true;
								}
							}
						}
						if(isMoved){
							if (touch_state == TOUCH_STATE_MOVING) {
								int move_x = last_x - start_x;
								// Leftward drags on the main page and movements of 10 pixels or
								// less are not applied.
								if((move_x<0&&now_state==MAIN)||Math.abs(last_x-start_x)<=10){
									return false;
								}
								int left = main_show_view.view.getLeft();
								Log.d("msg","left:"+left);
								Log.d("msg", "x:" + last_x);
								isMoved = true;
								Log.d("msg","move_x:"+move_x+",now_state:"+now_state);
								// A rightward drag while the menu is open is cancelled instead of
								// applied.
								if(move_x>0&&now_state==LEFT){
									isMoved = false;
									break;
								}
								// The raw drag distance is passed, so on the main page the main
								// screen's left edge follows the finger starting from 0.
								move(move_x);
							}
							return false;
						}
						break;
					case MotionEvent.ACTION_UP:
						if (touch_state == TOUCH_STATE_MOVING) {
							// A press without a drag is passed on as an ordinary tap and resets
							// the touch state.
							if (!isMoved) {
								// 未滑动时按普通点击分发给子视图
								super.dispatchTouchEvent(ev);
								touch_state = TOUCH_STATE_REST;
								return false;
							}
							int last_x1 = (int) x;
							Log.d("msg","UP:"+Math.abs(last_x1 - start_x)+",now:"+now_state);
							Log.d("msg","now_state:"+now_state+",move_state:"+move_state);
							// A release at least 50 pixels from the start completes the slide
							// toward the other page. Shorter releases return to the page the drag
							// started from.
							if (Math.abs(last_x1 - start_x) >= 50) {
								if (now_state == MAIN) {
									Log.d("msg","moveToLeft(true)1");
									moveToLeft(true);
								} else {
									// With the main screen at 810 on a 1080-wide screen, moveWidth
									// is 270, which becomes the starting offset for moveToMain.
									int moveWidth = screen_w - Math.abs(main_show_view.view.getLeft());
									Log.d("msg","moveToMain(true,"+moveWidth+")1");
									moveToMain(true,moveWidth);
								}
							} else {
								if(now_state==MAIN){
									moveToMain(false,0);
								}
								if(now_state==LEFT){
									Log.d("msg","moveToLeft(true)2");
									moveToLeft(true);
								}
							}
							move_state = MOVE_TO_REST;
						}
						super.onTouchEvent(ev);
						touch_state = TOUCH_STATE_REST;
						break;
					default:
						break;
				}
				isTouch = true;
			}catch (IllegalArgumentException e) {
				// If handling throws, the event falls back to the base touch handling.
				isTouch = super.onTouchEvent(ev);
			} catch (ArrayIndexOutOfBoundsException e) {
				isTouch = super.onTouchEvent(ev);
			} catch (Exception e) {
				isTouch = super.onTouchEvent(ev);
			}
		}
		return isTouch;
	}

	public boolean getIsMoved(){
		return isMoved;
	}
}
