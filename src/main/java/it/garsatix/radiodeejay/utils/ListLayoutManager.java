package it.garsatix.radiodeejay.utils;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes lists and grids that sit inside a ScrollView, where they would otherwise show one row:
 * every row is measured and the view gets the height of all of them.
 */
public class ListLayoutManager {

    /**
     * Gives the list the height of all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        getTotalHeightofListView(listView);
    }

    /**
     * Sets the list height to the sum of its rows and dividers, and returns it.
     */
    public static int getTotalHeightofListView(ListView listView) {
        // The adapter must be set. Every item is built and measured, so the cost grows with the
        // whole count, not with the visible rows.
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = widthSpec(listView.getWidth());
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes a fresh row each time, so none of the list's own rows is
            // reused or changed.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec(item));
            totalHeight += item.getMeasuredHeight();
        }
        if (adapter.getCount() > 1) {
            // n rows have n - 1 dividers: 3 rows with a 2 px divider add 4 px.
            totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        // Padding counts because the height being set is the view's outer height.
        totalHeight += listView.getPaddingTop() + listView.getPaddingBottom();
        setHeight(listView, totalHeight);
        return totalHeight;
    }

    /**
     * Sets the grid height to the sum of its rows (count / columns, rounded up), each as tall as
     * its tallest item, plus the spacing between rows, and returns it.
     */
    public static int getTotalHeightofGridView(GridView gridView) {
        ListAdapter adapter = gridView.getAdapter();
        // There is at least one column, so the divisions below never divide by zero.
        int columns = Math.max(1, gridView.getNumColumns());
        // The count is rounded up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and the last
        // row holds one item.
        int rows = (adapter.getCount() + columns - 1) / columns;
        // Each item is measured at one column's share of the grid width.
        int widthSpec = widthSpec(gridView.getWidth() / columns);
        int totalHeight = 0;
        for (int row = 0; row < rows; row++) {
            int rowHeight = 0;
            for (int i = row * columns; i < Math.min((row + 1) * columns, adapter.getCount()); i++) {
                View item = adapter.getView(i, null, gridView);
                item.measure(widthSpec, heightSpec(item));
                rowHeight = Math.max(rowHeight, item.getMeasuredHeight());
            }
            totalHeight += rowHeight;
        }
        // getVerticalSpacing exists only from Android 4.1; on older versions the spacing is left
        // out of the total.
        if (rows > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            totalHeight += gridView.getVerticalSpacing() * (rows - 1);
        }
        totalHeight += gridView.getPaddingTop() + gridView.getPaddingBottom();
        setHeight(gridView, totalHeight);
        return totalHeight;
    }

    /**
     * Rows are measured at the width the view already has; before its first layout (width 0)
     * they take the width they want.
     */
    private static int widthSpec(int width) {
        if (width > 0) {
            return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    /**
     * A row whose layout fixes its height keeps it, as in the list itself; any other row takes the
     * height it wants.
     */
    private static int heightSpec(View item) {
        ViewGroup.LayoutParams params = item.getLayoutParams();
        if (params != null && params.height > 0) {
            return View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static void setHeight(View view, int height) {
        // The view must already have layout params from its parent; only their height is replaced.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
