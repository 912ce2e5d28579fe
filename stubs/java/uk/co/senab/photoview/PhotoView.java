// Stand-in for PhotoView's PhotoView (uk.co.senab.photoview), which no registry serves: only the members this app calls.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the image pager's pages. The app only sets its bitmap, so it is a plain
 * ImageView with the constructors that code and layouts need.
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
