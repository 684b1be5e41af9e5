/*
 * Bottom-most background layer of the sliding screen. It uses the no-argument base constructor, so
 * it has no title bar or content container, and title calls do nothing.
 */
package views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.example.uploadpicapp.R;

public class MainBackgroundView extends BaseView {

   public MainBackgroundView(Context context) {
      super();
      this.context = context;
      view = LayoutInflater.from(context).inflate(
              R.layout.activity_main_background, null);
   }

   @Override
   void setView(View view) {
      this.view = view;
   }

   @Override
   View getView() {
      return this.view;
   }
}
