/*
 * Supplies one inflated caption view per icon id for the pager. The count comes from the icon
 * array. Each view's text comes from ActivityAbout.getIconDescription, so ActivityAbout's static
 * resources must be set before pages are built.
 */
package hd.dt.weather.about;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.weather.R;

public final class ImagePagerAdapter extends PagerAdapter {
	  	
  	int[] icons;
  	
  	public ImagePagerAdapter(int[] iconList) {
  		icons = iconList;
  	}
  	
    @Override
    public final int getCount() {
      return icons.length;
    }
    
    @Override
    public final Object instantiateItem(View container, int position) {
    	LayoutInflater inf = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inf.inflate(R.layout.listitem_about, null);
	    // The tag is the layout id, marking views built by this adapter.
	    v.setTag(R.layout.listitem_about);
	    
	    TextView desc = (TextView) v.findViewById(R.id.name);
		
		// An id without a description yields null text, which shows as an empty caption.
		desc.setText(ActivityAbout.getIconDescription(icons[position]));
	    ((ViewPager) container).addView(v, 0);
	    
		return v;
	}

	@Override
	public final void destroyItem(View container, int position, Object view) {
	    ((ViewPager) container).removeView((View) view);
	}
    
    @Override
    public final boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself as the key, so identity comparison is enough.
      return view == object;
    }
  }
