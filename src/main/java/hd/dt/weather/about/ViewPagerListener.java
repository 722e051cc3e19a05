package hd.dt.weather.about;

import android.support.v4.view.as;

final class ViewPagerListener implements as {
	 
 	final ActivityAbout activity;

		ViewPagerListener(ActivityAbout about) {
			activity = about;
		}
	 
		@Override
		public final void a(int position) {
		 	activity.showIcon(position);
		 	activity.pageChangePending = true;
    	    }
		   
    	    @Override
  		public final void a(int arg0, float arg1, int arg2) {
  		}

  		@Override
  		public final void b(int state) {
  			switch (state) {
				case 0: // scroll state idle
					if (activity.pageChangePending) {
						activity.pageIndicator.refresh();
			   	    	activity.pageChangePending = false;
					}
					
					break;
				default:
					break;
			}
  		}

}
