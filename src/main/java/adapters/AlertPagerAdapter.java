/*
 * Shows one page per alert in a ViewPager, each page an ImageView holding the photo decoded from
 * that alert's path. The adapter keeps the caller's list rather than a copy. The owning screen
 * changes that list and calls notifyDataSetChanged, and every existing page is then destroyed and
 * rebuilt from the current list.
 */
package adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.model.AlertItem;

import java.util.List;

/** One page per break-in alert, showing its photo. */
public class AlertPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Held by reference, so removals made by the owning screen show up in the next count and
     * rebuild.
     */
    private final List<AlertItem> alerts;

    public AlertPagerAdapter(Context context, List<AlertItem> alerts) {
        this.context = context;
        this.alerts = alerts;
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    // Pages are rebuilt after a delete, so the removed photo does not stay on screen.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        // The whole file is decoded at full size on the calling thread each time a page is built.
        // If decoding fails, BitmapFactory returns null and the page shows no image.
        imageView.setImageBitmap(BitmapFactory.decodeFile(alerts.get(position).getPath()));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing identities is
        // enough.
        return view == object;
    }
}
