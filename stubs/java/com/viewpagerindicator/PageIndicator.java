// Stand-in for ViewPagerIndicator's PageIndicator (com.viewpagerindicator), which no registry serves: the app uses it only as a field type.
package com.viewpagerindicator;

/**
 * A page indicator tied to a ViewPager. The app declares a field of this type and calls nothing on it.
 */
public interface PageIndicator {
}
