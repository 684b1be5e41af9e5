/*
 * Title bar widget that inflates its own layout into itself when constructed. On request it fills
 * in the title text, an optional left icon and the back-button handler. BaseView finds this widget
 * in the main frame and forwards its title calls here.
 */
package views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.uploadpicapp.R;

public class  MainTitleView extends LinearLayout {

   Context context;

   public MainTitleView(Context context) {
      // Each shorter constructor passes null attributes and style 0 down to the three-argument
      // one, so init runs once per instance.
      this(context, null);
   }

   public MainTitleView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public MainTitleView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.context = context;
      init();
   }


   private void init() {

      LayoutInflater.from(getContext()).inflate(R.layout.activity_main_title,
              this);

   }



   /**
    * 设置标题
    * @param titleTextId 标题文字
    * @param leftButtonId 左上角按钮
    * @param titleIconId 标题上的图标
    */
   public void setTitle(int titleTextId, int leftButtonId, int titleIconId) {
      TextView titleTextView = (TextView) findViewById(R.id.textViewTitle);
      if(titleTextView != null){
         // Zero ids are skipped, so passing 0 leaves the current text or icon unchanged.
         if(titleTextId != 0){
            titleTextView.setText(getResources().getString(titleTextId));
         }
         if(titleIconId != 0){
            Drawable leftDrawable = getResources().getDrawable(titleIconId);
            // A compound drawable draws only within its bounds, so the icon is sized to its
            // minimum dimensions before it is attached.
            leftDrawable.setBounds(0,0 ,leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
            titleTextView.setCompoundDrawables(leftDrawable, null, null, null);
         }
      }
   }

   /**
    * 设置标题栏的返回键事件
    */
   protected void setBackListener(final View.OnClickListener listener) {
      Button backButton = (Button) findViewById(R.id.back);
      backButton.setOnClickListener(listener);
   }
}
