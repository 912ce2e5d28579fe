// Stand-in for SwipeMenuListView's SwipeMenuCreator (com.baoyz.swipemenulistview), which no registry serves: only the members this app calls.
package com.baoyz.swipemenulistview;

/**
 * Fills the menu that a swiped row of a SwipeMenuListView shows.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
