/*
 * Base for screens that wrap their own layout in a shared frame. The two-argument constructor
 * inflates the main frame, finds its title bar and content container, and inflates the given
 * layout into that container. Subclasses expose the resulting root through getView, which
 * MoveControlView lays out and slides.
 */
package views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.uploadpicapp.R;

public abstract class BaseView {
   /**
    * Root view of the screen; MoveControlView reads it directly from within the package.
    */
   View view = null;
   public Context context;
   private LinearLayout mainContentLayout;
   MainTitleView titleView;
   BaseView(){

   }
   BaseView(Context context,int resouceId) {
      this.context = context;
      view = LayoutInflater.from(context).inflate(R.layout.activity_main,
              null);
      titleView = (MainTitleView) view.findViewById(R.id.mainTitleViewMain);
      mainContentLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMain);
      // Passing the container as the parent attaches the inflated layout to it.
      LayoutInflater.from(context).inflate(resouceId, mainContentLayout);

   }

   abstract void setView(View view);

   abstract View getView();

   /**
    * 设置标题
    * @param titleTextId 标题文字
    * @param leftButtonId 左上角按钮
    * @param titleIconId 标题上的图标
    */
   public void setTitle(int titleTextId, int leftButtonId, int titleIconId) {
      // The container is set only by the two-argument constructor, so screens built with the
      // no-argument constructor ignore title calls.
      if(mainContentLayout != null){
         this.titleView.setVisibility(View.VISIBLE);
         this.titleView.setTitle(titleTextId, leftButtonId, titleIconId);
      }
   }

   /**
    * 设置标题栏的返回键事件
    */
   protected void setTitleBack(View.OnClickListener listener) {
      if(mainContentLayout != null){
         this.titleView.setBackListener(listener);
      }
   }

   /**
    * 列表初始化
    **/
   public void initList(){

   }

   /**
    * 判断EditText是否为空
    */
   protected boolean validateNull(EditText v) {
      boolean tag = true;
      // Empty text marks the field with an error hint and returns false; any non-empty text
      // passes, including text made only of spaces.
      if (TextUtils.isEmpty(v.getText().toString())) {
         v.setError(Html.fromHtml("<font color=#E10979>必填</font>"));
         tag = false;
      }
      return tag;
   }

}
