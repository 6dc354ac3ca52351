/*
 * A title bar built from the view_title layout. It inflates the layout into itself, has
 * ViewInjector fill the @ViewId fields, and sends clicks on the back icon, operate icon, operate
 * text and sub-operate icon to a single TitleListener. Callers set it up through setters that
 * change the title text or make an action view visible with an icon, padding, scale type or text.
 * Both the operate icon and the operate text report onOperateClick, so they act as one action.
 */
package com.syderix.qrscanner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import view.inject.ViewInjector;
import app.qr.scanner.core.listener.TitleListener;

import com.syderix.qrscanner.common.annotation.ViewId;
import com.syderix.qrscanner.qrcodescanner.qrcodegenerator.R;

public class TitleView extends RelativeLayout implements View.OnClickListener {
    @ViewId(R.id.im_back)
    public ImageView backView;
    /**
     * May stay null; onClick checks it before every callback.
     */
    public TitleListener listener;
    @ViewId(R.id.im_operate)
    public ImageView operateView;
    @ViewId(R.id.tv_operate)
    public TextView operateTextView;
    @ViewId(R.id.im_sub_operate)
    public ImageView subOperateView;
    @ViewId(R.id.tv_title)
    public TextView titleView;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors chain here, so every construction path inflates, injects and
     * wires clicks.
     */
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public final void initView() {
        // Order matters: the layout must be inflated before injection looks up the views, and
        // setClickListeners dereferences the injected fields.
        inflate(getContext(), R.layout.view_title, this);
        ViewInjector.inject(this, this);
        setClickListeners();
    }

    public final void setClickListeners() {
        this.backView.setOnClickListener(this);
        this.operateView.setOnClickListener(this);
        this.operateTextView.setOnClickListener(this);
        this.subOperateView.setOnClickListener(this);
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTitle(int resId) {
        this.titleView.setText(resId);
    }

    /**
     * Applies the same padding to all four sides; like setPadding, the value is in pixels.
     */
    public void setOperateWithPadding(int iconId, int padding) {
        this.operateView.setVisibility(View.VISIBLE);
        this.operateView.setPadding(padding, padding, padding, padding);
        this.operateView.setImageResource(iconId);
    }

    public void setOperate(int iconId) {
        this.operateView.setVisibility(View.VISIBLE);
        this.operateView.setImageResource(iconId);
    }

    public void setOperateImage(int iconId, ImageView.ScaleType scaleType) {
        this.operateView.setVisibility(View.VISIBLE);
        this.operateView.setScaleType(scaleType);
        this.operateView.setImageResource(iconId);
    }

    /**
     * Only reveals the text view; the operate icon keeps its current visibility, so both may show
     * at once.
     */
    public void setOperateText(int strId) {
        this.operateTextView.setVisibility(View.VISIBLE);
        this.operateTextView.setText(strId);
    }

    /**
     * Padding is in pixels, applied equally on every side, as in setOperateWithPadding.
     */
    public void setSubOperateImage(int iconId, int padding) {
        this.subOperateView.setVisibility(View.VISIBLE);
        this.subOperateView.setPadding(padding, padding, padding, padding);
        this.subOperateView.setImageResource(iconId);
    }

    /**
     * Dispatches by view id; with no listener set, a click on any of the four views is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_back:
                if (this.listener != null) {
                    this.listener.onBackClick();
                    return;
                }
                return;
            case R.id.im_operate:
                if (this.listener != null) {
                    this.listener.onOperateClick();
                    return;
                }
                return;
            case R.id.im_sub_operate:
                if (this.listener != null) {
                    this.listener.onSubOperateClick();
                    return;
                }
                return;
            case R.id.tv_operate:
                if (this.listener != null) {
                    this.listener.onOperateClick();
                    return;
                }
                return;
            // Ids other than the four wired views fall through and do nothing.
            default:
                return;
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setBackViewVisibility(int visibility) {
        this.backView.setVisibility(visibility);
    }

    public void setListener(TitleListener listener) {
        this.listener = listener;
    }
}
