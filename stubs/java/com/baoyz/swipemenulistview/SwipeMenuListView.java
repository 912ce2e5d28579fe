// Stand-in for SwipeMenuListView's SwipeMenuListView (com.baoyz.swipemenulistview), which no registry serves: only the members this app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows show a menu when swiped to the left. Each row view of the adapter is
 * wrapped in a horizontal row that holds the menu's buttons beside it; a swipe to the left opens
 * the menu of that row (built by the menu creator), a swipe to the right or a touch on another
 * row closes it. A tap on a menu button calls the menu-item listener with the row's position,
 * the menu and the button's index, then closes the menu. Only one row's menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	/** Adapter position of the row whose menu is open, or INVALID_POSITION. */
	private int openPosition = INVALID_POSITION;

	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping;

	public SwipeMenuListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openPosition = INVALID_POSITION;
		super.setAdapter(adapter == null ? null : new SwipeAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// A horizontal move that starts on a button or checkbox of a row is taken from it.
			if (!swiping && isHorizontalSwipe(ev)) {
				beginSwipe(ev);
				return true;
			}
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && isHorizontalSwipe(ev)) {
				beginSwipe(ev);
			}
			if (swiping) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				finishSwipe(ev.getX() - downX);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (swiping) {
				swiping = false;
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startGesture(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		swiping = false;
		downPosition = adapterPosition(pointToPosition((int) downX, (int) downY));
		// Touching any other row closes the open menu.
		if (openPosition != INVALID_POSITION && downPosition != openPosition) {
			closeMenu();
		}
	}

	private boolean isHorizontalSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		float dy = Math.abs(ev.getY() - downY);
		return downPosition != INVALID_POSITION && dx > touchSlop && dx > dy;
	}

	/** The list stops its own press, click and scroll handling for this gesture. */
	private void beginSwipe(MotionEvent ev) {
		swiping = true;
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void finishSwipe(float dx) {
		if (dx < -touchSlop) {
			openMenu(downPosition);
		} else if (dx > touchSlop) {
			closeMenu();
		}
	}

	/** The adapter position of a list position (headers come first), or INVALID_POSITION. */
	private int adapterPosition(int listPosition) {
		if (listPosition == INVALID_POSITION) {
			return INVALID_POSITION;
		}
		int position = listPosition - getHeaderViewsCount();
		ListAdapter adapter = getAdapter();
		if (position < 0 || adapter == null || position >= adapter.getCount() - getHeaderViewsCount()
				- getFooterViewsCount()) {
			return INVALID_POSITION;
		}
		return position;
	}

	private SwipeRow rowAt(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow && ((SwipeRow) child).position == position) {
				return (SwipeRow) child;
			}
		}
		return null;
	}

	private void openMenu(int position) {
		if (menuCreator == null || position == INVALID_POSITION) {
			return;
		}
		if (openPosition != position) {
			closeMenu();
		}
		SwipeRow row = rowAt(position);
		if (row != null) {
			openPosition = position;
			row.showMenu();
		}
	}

	private void closeMenu() {
		if (openPosition == INVALID_POSITION) {
			return;
		}
		SwipeRow row = rowAt(openPosition);
		openPosition = INVALID_POSITION;
		if (row != null) {
			row.hideMenu();
		}
	}

	/**
	 * A row of the list: the adapter's own row view, and beside it the menu's buttons, which are
	 * there only while the row's menu is open.
	 */
	private class SwipeRow extends LinearLayout {
		int position = INVALID_POSITION;
		View content;
		final LinearLayout menuLayout;

		SwipeRow(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			menuLayout = new LinearLayout(context);
			menuLayout.setOrientation(HORIZONTAL);
			menuLayout.setVisibility(GONE);
			addView(menuLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT));
		}

		void setContent(View view) {
			if (view == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			content = view;
			addView(view, 0, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}

		void showMenu() {
			final SwipeMenu menu = new SwipeMenu();
			menuCreator.create(menu);
			menuLayout.removeAllViews();
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				button.setText(item.getTitle());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setTextColor(item.getTitleColor());
				if (item.getBackground() != null) {
					button.setBackgroundDrawable(item.getBackground());
				}
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						int rowPosition = position;
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(rowPosition, menu, index);
						}
						closeMenu();
					}
				});
				int width = item.getWidth() > 0 ? item.getWidth() : LayoutParams.WRAP_CONTENT;
				menuLayout.addView(button, new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
			}
			menuLayout.setVisibility(VISIBLE);
		}

		void hideMenu() {
			menuLayout.setVisibility(GONE);
			menuLayout.removeAllViews();
		}
	}

	/** Hands every call to the app's adapter, and wraps its row views in SwipeRows. */
	private class SwipeAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;

		SwipeAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView
					: new SwipeRow(getContext());
			row.setContent(adapter.getView(position, row.content, parent));
			row.position = position;
			if (position == openPosition && menuCreator != null) {
				row.showMenu();
			} else {
				row.hideMenu();
			}
			return row;
		}

		public int getCount() {
			return adapter.getCount();
		}

		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
