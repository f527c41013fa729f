/*
 * Hosts an Android ListView inside this view and drives it from native code. Row count and heights
 * come from native cellHeight calls, and clicks and scroll positions go back through native
 * methods keyed by mObject. reloadData snapshots every row height into mCellHeights, which the
 * adapter reads for both its count and each cell's height. A new adapter is installed on the UI
 * thread when data reloads while attached and when the view attaches to a window. The create
 * factories build the view on the UI thread and block a caller on any other thread until it
 * exists.
 */
package com.drarovex.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.drarovex.utils.ThreadUtils;

import java.util.concurrent.atomic.AtomicReference;

class TableView extends View implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {        
    
    private ListView mListView;
    /**
     * Always replaced as a whole array, never edited in place, and volatile so the UI thread sees
     * a snapshot built on another thread; null means no rows.
     */
    private volatile float[] mCellHeights;

    private void init() {
        mListView = new ListView(getContext());
        // A transparent cache color hint stops scrolling rows from being drawn over a solid fill
        // color.
        mListView.setCacheColorHint(0x00000000);
        mListView.setDivider(new ColorDrawable(Color.BLACK));
        mListView.setDividerHeight(1);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // The list is sized from the bounds derived from the current frame, and _setFrame resizes
        // it with the same calculation.
        addView(mListView, new AbsoluteLayout.LayoutParams(layoutParameters(View.boundsFromFrame(getFrame()))));
        // Until reloadData stores heights, this adapter reports zero rows because mCellHeights is
        // null.
        mListView.setAdapter(new TableViewAdapter());
    }
    
    @Override
    protected void _setClipChildren(boolean clipChildren) {
        // TODO: probably dont ignore this
    }
    
    @Override
    protected void _setFrame(RectF frame) {
        super._setFrame(frame);
        mListView.setLayoutParams(layoutParameters(View.boundsFromFrame(frame)));
    }

    protected TableView(Context ctx, int object)
    {
        super(ctx, object);
        init();
    }

    protected TableView(Context ctx, int object, RectF frame)
    {
        super(ctx, object, frame);
        init();
    }

    /**
     * On the UI thread the view is built directly. From any other thread, construction is posted
     * to the UI thread and this thread waits on ctx until the reference is set. Both sides lock
     * ctx, and the waiter checks ref under that lock before each wait, so the notifyAll cannot be
     * missed.
     */
    public static TableView create(final Context ctx, final int object)
    {
        TableView tbl;

        if (ThreadUtils.runningOnUiThread()) {
            tbl = new TableView(ctx, object);
        } else {
            final AtomicReference<TableView> ref = new AtomicReference<TableView>(null);
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (ctx) {
                        ref.set(new TableView(ctx, object));
                        ctx.notifyAll();
                    }
                }
            });

            synchronized (ctx) {
                // The loop guards against spurious wakeups and against notifyAll calls meant for
                // other waiters on the same ctx. An interrupt is swallowed and the wait resumes.
                while (ref.get() == null) {
                    try {
                        ctx.wait();
                    } catch (InterruptedException e) {
                        // TODO: handle
                    }
                }
            }
            tbl = ref.get();
        }

        return tbl;
    }

    /**
     * Same handoff as the two-argument create, with the frame passed to the constructor.
     */
    public static TableView create(final Context ctx, final int object, final RectF frame)
    {
        TableView tbl;

        if (ThreadUtils.runningOnUiThread()) {
            tbl = new TableView(ctx, object, frame);
        } else {
            final AtomicReference<TableView> ref = new AtomicReference<TableView>(null);
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    synchronized (ctx) {
                        ref.set(new TableView(ctx, object, frame));
                        ctx.notifyAll();
                    }
                }
            });

            synchronized (ctx) {
                while (ref.get() == null) {
                    try {
                        ctx.wait();
                    } catch (InterruptedException e) {
                        // TODO: handle
                    }
                }
            }
            tbl = ref.get();
        }
        return tbl;
    }

    /**
     * Queries native code once per row on the calling thread, before touching any list state.
     * Example: totalCount 3 calls cellHeight for rows 0, 1 and 2 and builds a three-element array;
     * totalCount 0 gives an empty array and no rows.
     */
    public void reloadData(int totalCount)
    {
        final float[] cellHeights = new float[totalCount];
        for (int idx=0; idx < totalCount; ++idx) {
            cellHeights[idx] = cellHeight(mObject, idx);
        }

        // While attached, the heights change on the UI thread together with the adapter, so the
        // list never sees a new count without a new adapter. When detached, onAttachedToWindow
        // installs the adapter instead.
        if (mInWindow) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mCellHeights = cellHeights;
                    mListView.setAdapter(new TableViewAdapter());
                }
            }, false);
        } else {
            mCellHeights = cellHeights;
        }
    }

    public void scrollToRow(final int row, final boolean animated)
    {
        // A scroll requested while not in a window is dropped, not deferred until attach.
        if (mInWindow) {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (animated) {
                        mListView.smoothScrollToPosition(row);
                    } else {
                        mListView.setSelection(row);
                    }
                }
            }, false);
        }
    }

    protected void __setBackgroundColor(int color)
    {
        super.__setBackgroundColor(color);
        // Keeps the list's background in step with this view's own.
        mListView.setBackgroundColor(color);
    }

    private native float cellHeight(int object, int idx);
    private native void cellClicked(int object, int idx);
    private native void onScroll(int object, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Runs the native call on whatever thread delivers the scroll callback, whereas clicks are
        // posted to the GL thread.
        onScroll(mObject, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // TODO: need to implement that
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mListView.setAdapter(new TableViewAdapter());
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, android.view.View view,
        final int position, long id) { 
            // The native click handler runs on the GL thread, with the list position as the row
            // index.
            runOnGlThread(new Runnable() {
                public void run() {
                    cellClicked(mObject, position);
                }
            }, false);
    }

    private class TableViewAdapter extends BaseAdapter {
        public int getCount() {
            // The count follows the current snapshot, so it matches the heights that getView
            // reads.
            return mCellHeights != null ? mCellHeights.length : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            TableViewCell cell = (TableViewCell)convertView;
            // Reads the volatile field once, so the bounds check and the lookup use the same array
            // even if reloadData swaps it meanwhile; a position outside the array gets height 0.
            float[] cellHeights = mCellHeights;
            float height = 0.0f;
            if (cellHeights != null && position < cellHeights.length) {
                height = cellHeights[position];
            }
            // There is only one view type, so any convertView is a cell this adapter made earlier.
            // The cast holds, and the cell is reset for the new row rather than rebuilt.
            if (cell == null) {
                cell = new TableViewCell(getContext(), position, mObject, height);
            } else {
                cell.prepareForReuse(position, height);
            }

            final TableViewCell cellRef = cell;
            // With async drawing the cell content loads right here. Otherwise loadView is posted
            // to the GL thread, and the cell can be returned before its content is loaded.
            if (isAsyncDraw()) {
                cellRef.loadView();
            } else {
                runOnGlThread(new Runnable() {
                    public void run() {
                        cellRef.loadView();
                    }
                }, false);
            }
            return cell;
        }
    }
}
