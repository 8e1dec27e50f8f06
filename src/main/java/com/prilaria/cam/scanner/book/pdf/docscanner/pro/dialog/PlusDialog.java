/*
 * Builds a modal panel inside the activity's own content view, not in a separate window. A dimmed,
 * full-size FrameLayout holds a container placed by gravity, and that container holds the holder's
 * view. The Builder collects the adapter, click listener, header and footer layouts and gravity,
 * and the constructor wires them all at once, so everything must be set before create(). show()
 * attaches the overlay and slides the panel in. dismiss() slides it out and removes the overlay
 * only once the animation has ended.
 */
package com.prilaria.cam.scanner.book.pdf.docscanner.pro.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * The app's bottom-sheet dialog: a holder's view (a list with its header and footer) laid over the
 * activity's content at the given gravity, sliding in and out. Back or a tap outside dismisses it.
 */
public class PlusDialog {

    /**
     * The activity's android.R.id.content view, which the overlay is added to and removed from.
     */
    private final ViewGroup decorView;
    /**
     * Full-size dimmed overlay; a click that reaches it, meaning one outside the panel, dismisses
     * the dialog.
     */
    private final ViewGroup rootView;
    private final ViewGroup contentContainer;
    private final EditedImageStore holder;
    private final Animation inAnimation, outAnimation;
    /**
     * True from the start of dismiss() until the overlay is removed, so repeated taps or Back
     * presses start the out-animation only once.
     */
    private boolean isDismissing;

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    private PlusDialog(final Builder builder) {
        // The context must be an Activity; any other context fails this cast.
        Activity activity = (Activity) builder.context;
        holder = builder.holder;
        decorView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        rootView = new FrameLayout(activity);
        // Black at half alpha in ARGB.
        rootView.setBackgroundColor(0x80000000);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        contentContainer = new FrameLayout(activity);
        // Clickable, so taps on the panel stop here and never reach rootView's dismiss listener.
        contentContainer.setClickable(true);
        // Full width, only as tall as its content, placed by the builder's gravity (bottom by
        // default).
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.gravity));

        holder.setBackgroundResId(android.R.color.white);
        contentContainer.addView(holder.createView(LayoutInflater.from(activity), contentContainer));
        // A null result means no header, and the step is skipped.
        View header = DialogUtils.createOrReuseView(activity, builder.headerResId, null);
        if (header != null) {
            // in the list, so the list's positions count it (ListHolder takes it off again)
            holder.addHeader(header, false);
        }
        View footer = DialogUtils.createOrReuseView(activity, builder.footerResId, null);
        if (footer != null) {
            holder.addFooter(footer, false);
        }
        // Only a holder that implements ListContract gets the adapter and click forwarding. The
        // builder's listener is looked up at click time and receives this dialog, so it can
        // dismiss it.
        if (holder instanceof ListContract) {
            ((ListContract) holder).setAdapter(builder.adapter);
            ((ListContract) holder).setOnItemClickListener(new OnListItemClickListener() {
                @Override
                public void onListItemClick(Object item, View view, int position) {
                    if (builder.onItemClickListener != null) {
                        builder.onItemClickListener.onHolderItemClick(PlusDialog.this, item, view, position);
                    }
                }
            });
        }
        holder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on the release of Back only, so one press is handled once; other keys
                // return false and are handled as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // The slide direction for showing and for hiding is picked from the gravity.
        inAnimation = AnimationUtils.loadAnimation(activity, DialogUtils.getSlideAnimation(builder.gravity, true));
        outAnimation = AnimationUtils.loadAnimation(activity, DialogUtils.getSlideAnimation(builder.gravity, false));
    }

    public void show() {
        // Already attached, so a second show() does nothing; once dismiss() has removed the
        // overlay, it can be shown again.
        if (rootView.getParent() != null) {
            return;
        }
        // Added after the content's existing children, so it is drawn above them.
        decorView.addView(rootView);
        contentContainer.startAnimation(inAnimation);
        // Focus puts key events such as Back on the content view, even in touch mode.
        holder.getContentView().setFocusableInTouchMode(true);
        holder.getContentView().requestFocus();
    }

    public void dismiss() {
        if (isDismissing) {
            return;
        }
        isDismissing = true;
        // The listener is set again on each dismiss, replacing the earlier one.
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The removal is posted so that the view tree does not change inside the animation
                // callback. isDismissing is cleared only after the removal, which allows a later
                // show() and dismiss().
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        decorView.removeView(rootView);
                        isDismissing = false;
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentContainer.startAnimation(outAnimation);
    }

    public View getHeaderView() {
        return holder.getHeaderView();
    }

    public View getHolderView() {
        return holder.getContentView();
    }

    public static class Builder {
        private final Context context;
        private final EditedImageStore holder = new ListHolder();
        private BaseAdapter adapter;
        private OnHolderItemClickListener onItemClickListener;
        /**
         * -1 means no header or footer.
         */
        private int headerResId = -1, footerResId = -1;
        /**
         * Sets both where the panel sits and which slide animations are used.
         */
        private int gravity = Gravity.BOTTOM;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setAdapter(BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public Builder setOnItemClickListener(OnHolderItemClickListener listener) {
            this.onItemClickListener = listener;
            return this;
        }

        public Builder setHeader(int resId) {
            this.headerResId = resId;
            return this;
        }

        public Builder setFooter(int resId) {
            this.footerResId = resId;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * The constructor reads every setting once; setters called afterwards do not affect the
         * dialog returned here.
         */
        public PlusDialog create() {
            return new PlusDialog(this);
        }
    }
}
