/*
 * Shows a live readout of Java and native heap use as a progress bar and a text line, refreshed
 * every 200 ms by a self-reposting runnable on a Handler. The view inflates its own layout at
 * construction and starts enabled only when the application is debuggable. Attaching, detaching
 * and enabling all clear any pending updater before optionally posting it again, so at most one
 * refresh loop runs. Disabling hides the view with GONE.
 */
package com.dalmevik.framework.android.util;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.R;

public class MemoryDebugView extends FrameLayout {
    private Handler handler;

    private ProgressBar progressBar;
    private TextView textView;

    /**
     * Samples memory figures, updates the widgets only while enabled, and always reschedules
     * itself, so the loop stops only through removeCallbacks.
     */
    private Runnable updater = new Runnable() {
        @Override
        public void run() {
            final long nativeHeapSize = Debug.getNativeHeapSize();
            final long nativeHeapAlloc = Debug.getNativeHeapAllocatedSize();
            final long jvmHeapSize = Runtime.getRuntime().totalMemory();
            final long jvmHeapAlloc = jvmHeapSize - Runtime.getRuntime().freeMemory();
            final long maxMem = Runtime.getRuntime().maxMemory();

            if (isEnabled()) {
                if (progressBar != null) {
                    // All bar values are in KB. The primary bar is Java heap in use and the
                    // secondary bar adds native allocations, both capped at the maximum heap. For
                    // example, a 64 MB maximum gives a bar max of 65536.
                    progressBar.setMax((int) (maxMem / 1024));
                    progressBar.setProgress((int) (Math.min(maxMem, jvmHeapAlloc) / 1024));
                    progressBar.setSecondaryProgress((int) (Math.min(maxMem, nativeHeapAlloc + jvmHeapAlloc) / 1024));
                }

                if (textView != null) {
                    // The text turns red once the combined native and Java heap sizes exceed 75%
                    // of the maximum heap. With a 64 MB maximum, that happens above 48 MB.
                    textView.setTextColor(getResources().getColor((nativeHeapSize + jvmHeapSize) > (maxMem * .75) ? R.color.red : R.color.black));
                    textView.setText(String.format("Java: %d/%d Native: %d/%d Max:%d", jvmHeapAlloc / 1024, jvmHeapSize / 1024, nativeHeapAlloc / 1024, nativeHeapSize / 1024, maxMem / 1024));
                }
            }

            handler.postDelayed(this, 200);
        }
    };

    public MemoryDebugView(Context context) {
        super(context);
        init(context);
    }

    public MemoryDebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MemoryDebugView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Drops any pending run first, so re-attaching cannot start a second loop alongside the
        // first.
        handler.removeCallbacks(updater);

        if (isEnabled()) {
            handler.post(updater);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops refreshing while the view is off screen. onAttachedToWindow restarts it.
        handler.removeCallbacks(updater);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Cleared on every call, so toggling never stacks several loops.
        handler.removeCallbacks(updater);

        if (enabled) {
            setVisibility(View.VISIBLE);
            handler.post(updater);
        } else {
            setVisibility(View.GONE);
        }
    }

    private void init(Context context) {
        handler = new Handler();
        addView(View.inflate(context, R.layout.debug_memory, null));

        textView = (TextView) findViewById(R.id.debugMemoryText);
        progressBar = (ProgressBar) findViewById(R.id.debugMemoryProgress);

        // Must run after handler is assigned, because setEnabled uses handler.
        setEnabled(Utility.isDebuggable(context));
    }
}
