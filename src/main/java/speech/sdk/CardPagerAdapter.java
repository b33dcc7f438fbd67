/*
 * Pager adapter over a list of CardItem pages. It adds each item's view to the container when a
 * page is instantiated and removes it when the page is destroyed. The list is held by reference
 * and replaced as a whole through setItems.
 */
package speech.sdk;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CardPagerAdapter extends PagerAdapter {
    private List<CardItem> items;

    public List<CardItem> getItems() {
        return items;
    }

    /**
     * Returns null for a null or empty list; otherwise position must lie within the list.
     */
    public CardItem getItem(int position) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        return items.get(position);
    }

    public void setItems(List<CardItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null or empty list still counts as one page, and instantiateItem returns null for that
        // page.
        return (items == null || items.isEmpty()) ? 1 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // getView runs each time a page is instantiated, so the pager shows whatever view the item
        // builds at that moment.
        View view = items.get(position).getView();
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a list set
        // through setItems is redrawn in full.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This match holds because instantiateItem returns the page view itself as the page key.
        return view == object;
    }
}
