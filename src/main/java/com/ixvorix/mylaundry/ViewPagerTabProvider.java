/*
 * Declares one method that returns the tab title for a pager position.
 */
package com.ixvorix.mylaundry;

public interface ViewPagerTabProvider {
    public String getTitle(int position);
}
