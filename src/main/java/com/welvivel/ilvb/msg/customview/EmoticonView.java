/*
 * Shows 24 emoticons as four pages of a three-column grid and tells one listener which emoticon
 * was tapped and which page was selected. The pager adapter builds a new GridView for each page on
 * demand, and each grid's adapter maps a position on that page to an index into EMOTICONS. Because
 * the item id is the drawable id itself, the click handler forwards the id unchanged.
 */
package com.welvivel.ilvb.msg.customview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.welvivel.ilvb.R;

/**
 * Emoticons in a grid over four pages; reports the tapped emoticon's drawable id and the page
 * shown.
 */
public class EmoticonView extends ViewPager {

	public static final int PAGE_COUNT = 4;
	private static final int COLUMNS = 3;

	private static final int[] EMOTICONS = { R.drawable.emoticon_00,
			R.drawable.emoticon_01, R.drawable.emoticon_02, R.drawable.emoticon_03,
			R.drawable.emoticon_04, R.drawable.emoticon_05, R.drawable.emoticon_06,
			R.drawable.emoticon_07, R.drawable.emoticon_08, R.drawable.emoticon_09,
			R.drawable.emoticon_10, R.drawable.emoticon_11, R.drawable.emoticon_12,
			R.drawable.emoticon_13, R.drawable.emoticon_14, R.drawable.emoticon_15,
			R.drawable.emoticon_16, R.drawable.emoticon_17, R.drawable.emoticon_18,
			R.drawable.emoticon_19, R.drawable.emoticon_20, R.drawable.emoticon_21,
			R.drawable.emoticon_22, R.drawable.emoticon_23 };

	/**
	 * 24 / 4 = 6 emoticons per page, which makes two rows of three; any remainder of the division
	 * would never be shown. Example: page 2, position 4 is index 2 * 6 + 4 = 16, which is
	 * emoticon_16.
	 */
	private static final int PER_PAGE = EMOTICONS.length / PAGE_COUNT;

	/**
	 * This field is null until set, and every use checks it, so events that happen before then are
	 * dropped.
	 */
	private OnEmoticonTapListener mListener;

	public interface OnEmoticonTapListener {
		public void onEmoticonTap(int drawableId);

		public void onPageNum(int pos);
	}

	public EmoticonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(new EmoticonPagerAdapter());
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (mListener != null) {
					mListener.onPageNum(position);
				}
			}
		});
	}

	public void setOnEmoticonTapListener(OnEmoticonTapListener listener) {
		mListener = listener;
	}

	private class EmoticonPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's view itself, so the key object and the view are
			// the same.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int page) {
			GridView grid = new GridView(getContext());
			grid.setNumColumns(COLUMNS);
			grid.setAdapter(new BaseAdapter() {
				public int getCount() {
					return PER_PAGE;
				}

				public Object getItem(int position) {
					return EMOTICONS[page * PER_PAGE + position];
				}

				public long getItemId(int position) {
					// The drawable id doubles as the item id, so onItemClick receives it as id.
					return EMOTICONS[page * PER_PAGE + position];
				}

				public View getView(int position, View convertView, ViewGroup parent) {
					// A recycled ImageView is reused, and only its image is replaced.
					ImageView image = convertView instanceof ImageView ? (ImageView) convertView
							: new ImageView(getContext());
					image.setImageResource(EMOTICONS[page * PER_PAGE + position]);
					return image;
				}
			});
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mListener != null) {
						// The cast from long back to int is exact because the id came from an int.
						mListener.onEmoticonTap((int) id);
					}
				}
			});
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int page, Object object) {
			// This removes the grid added in instantiateItem; a page that is shown again is built
			// anew.
			container.removeView((View) object);
		}
	}
}
