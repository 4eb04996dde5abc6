/*
 * Draws page dots for a ViewPager straight onto a Canvas instead of using child views. onDraw asks
 * the pager's adapter for the page count, sums the icon widths and margins to centre the row, then
 * draws each icon centred vertically. The view registers itself as the pager's page change
 * listener, tracks the current page in onPageSelected, and forwards each page event to an optional
 * outer listener set through setOnPageChangeListener.
 */
package co.midalor.xmlscene.ui.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.midalor.xmlscene.util.XMLSceneUtils;

import com.viewpagerindicator.PageIndicator;

/**
 * Shows one icon per page of its ViewPager, in a centred row: the selected icon for the current
 * page, the default icon for the others. Defaults: white and gray dots 8dp wide, 4dp apart.
 */
public class IconPagerIndicator extends View implements PageIndicator {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private int indicatorsMargin;
	private Drawable selectedImageIndicator;
	private Drawable defaultImageIndicator;

	public IconPagerIndicator(Context context) {
		super(context);
		// Holds pixels, as the setter expects, so dp converts the 4dp default for this display.
		indicatorsMargin = XMLSceneUtils.dp(context, 4);
		selectedImageIndicator = dot(Color.WHITE);
		defaultImageIndicator = dot(Color.GRAY);
	}

	private Drawable dot(int color) {
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(color);
		dot.setIntrinsicWidth(XMLSceneUtils.dp(getContext(), 8));
		dot.setIntrinsicHeight(XMLSceneUtils.dp(getContext(), 8));
		return dot;
	}

	public void setIndicatorsMargin(int margin) {
		indicatorsMargin = margin;
		invalidate();
	}

	public void setSelectedImageIndicator(Drawable drawable) {
		selectedImageIndicator = drawable;
		invalidate();
	}

	public void setDefaultImageIndicator(Drawable drawable) {
		defaultImageIndicator = drawable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no pager or no adapter the count is zero and nothing is drawn.
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		int width = 0;
		for (int i = 0; i < count; i++) {
			// Example: three 8px dots with a 4px margin give 8 + (8 + 4) + (8 + 4) = 32px, so in a
			// 100px-wide view the row starts at x = 34.
			width += image(i).getIntrinsicWidth() + (i > 0 ? indicatorsMargin : 0);
		}
		int x = (getWidth() - width) / 2;
		for (int i = 0; i < count; i++) {
			Drawable d = image(i);
			int y = (getHeight() - d.getIntrinsicHeight()) / 2;
			// Bounds are set on every draw because one Drawable instance is shared by all
			// unselected pages.
			d.setBounds(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
			d.draw(canvas);
			x += d.getIntrinsicWidth() + indicatorsMargin;
		}
	}

	private Drawable image(int page) {
		return page == currentPage ? selectedImageIndicator : defaultImageIndicator;
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// Replaces any listener set on the pager before, so outer listeners must go through
		// setOnPageChangeListener to keep getting events.
		view.setOnPageChangeListener(this);
		currentPage = view.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Needs setViewPager first, since viewPager is null until then.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
