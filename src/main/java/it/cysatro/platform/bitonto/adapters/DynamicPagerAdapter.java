/*
 * Backs a ViewPager with a list of ready-made views that callers add and remove at run time. The
 * list order is the page order. instantiateItem attaches the view at a position to the container,
 * destroyItem detaches it, and the view itself is the page key that isViewFromObject compares.
 * After addView the caller notifies the change. The removals instead reset the adapter on the
 * pager, so every page is rebuilt from the new list.
 */
package it.cysatro.platform.bitonto.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A PagerAdapter whose pages are plain views that can be added and removed at run time.
 */
public class DynamicPagerAdapter extends PagerAdapter {
	
	/**
	 * Gives page order and identity, and indexOf finds a view again through equals.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	
	/**
	 * The page's index, or POSITION_NONE for a page no longer held, so the pager drops it.
	 */
	@Override
	public int getItemPosition(Object object){
		int index = views.indexOf(object);
		if(index == -1){
			return POSITION_NONE;
		}
		return index;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		// The same view object is attached every time the pager asks for this position; no copy is
		// made.
		View v = views.get(position);
		container.addView(v);
		return v;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object){
		container.removeView((View) object);
	}
	
	@Override
	public int getCount(){
		return views.size();
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object){
		return view == object;
	}
	
	/**
	 * Appends a page and returns its index. The caller then calls notifyDataSetChanged.
	 */
	public int addView(View v){
		views.add(v);
		// With three pages held, the new page gets index 3.
		return views.size() - 1;
	}
	
	/**
	 * Removes a page and returns the index it had. The adapter is detached from the pager while
	 * the list changes.
	 */
	public int removeView(ViewPager pager, View v){
		int position = views.indexOf(v);
		pager.setAdapter(null);
		views.remove(v);
		pager.setAdapter(this);
		return position;
	}
	
	/**
	 * Removes every page, detaching the adapter from the pager while the list changes.
	 */
	public void removeAll(ViewPager pager){
		pager.setAdapter(null);
		views.clear();
		pager.setAdapter(this);
	}
	
	public View getView(int position){
		return views.get(position);
	}
}
