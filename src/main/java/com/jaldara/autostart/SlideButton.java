/*
 * A tap anywhere on the view flips it between the open and closed faces and, when a listener is
 * set, reports the new state. open and close can also be called directly, choosing whether the
 * faces animate and whether the listener hears about the change. The root flag, set by the
 * four-argument constructor or by setRoot, is passed to toggle on every click. The children get
 * their sizes from the view's current width and height each time onDraw runs.
 */
package com.jaldara.autostart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.jaldara.gamehelper.bootmanager.R;

/**
 * This is a two-state switch made of four child views. Two full-size background views hold the
 * open and closed faces, and two half-width views hold the knob. Every constructor ends in the
 * four-argument one, which loads the drawables and animations and creates these children. open,
 * close and onDraw all depend on them.
 */
public class SlideButton extends RelativeLayout implements
		View.OnClickListener {

	/**
	 * Receives the state after an open or close that asks to listen. The value is true for the
	 * open face.
	 */
	public static interface OnStateChangeListener {
		public void onChange(boolean opened);
	}

	private View closeTextView;

	private View openTextView;

	private View leftView;

	private View rightView;

	private Drawable openBackground;

	private Drawable closeBackground;
	
	private Drawable buttonDrawable;

	private Animation openInAnimation;

	private Animation closeInAnimation;

	private Animation fade_in;
	
	private Animation fade_out;

	/**
	 * The only record of state, and toggle reads it to choose open or close. It starts false,
	 * which matches the closed face shown by initLayout.
	 */
	private boolean opened;

	private OnStateChangeListener listener;

	private Context context;
	private boolean root;

	public SlideButton(Context context) {
		this(context, null);
	}

	public SlideButton(Context context, AttributeSet attrs) {
		// The short constructors pass defStyle 0 and root false, so those switches forward false
		// to toggle.
		this(context, attrs, 0, false);
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public SlideButton(Context context, AttributeSet attrs, int defStyle,boolean root) {
		super(context, attrs, defStyle);
		this.context = context;
		this.root=root;
		closeBackground = context.getResources().getDrawable(
				R.drawable.mzw_settings_close);
		openBackground = context.getResources().getDrawable(
				R.drawable.mzw_settings_open);
		// With no drawable, the two knob views get no background of their own.
		buttonDrawable = null;
				closeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
				fade_in=AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
				fade_out=AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
				openInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
		initLayout();
	}

	public void initLayout() {
		openTextView = new View(context);
		openTextView.setBackgroundDrawable(openBackground);
		closeTextView = new View(context);
		closeTextView.setBackgroundDrawable(closeBackground);
		leftView = new View(context);
		leftView.setBackgroundDrawable(buttonDrawable);
		rightView = new View(context);
		rightView.setBackgroundDrawable(buttonDrawable);
		// Children draw in the order they are added, so both knob views lie above both faces.
		addView(closeTextView);
		addView(openTextView);
		addView(leftView);
		addView(rightView);
		setBackgroundColor(Color.TRANSPARENT);
		setOnClickListener(this);
		// The starting visibility is the closed state: the close face and the left knob are shown.
		rightView.setVisibility(View.GONE);
		openTextView.setVisibility(View.GONE);
		leftView.setVisibility(View.VISIBLE);
		closeTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Sizes are set from the current size on every draw. For example, a switch 100 wide and 40
	 * high gets two 50 by 40 knobs at left margins 1 and 49, and the close face gets a left
	 * padding of 80.
	 */
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		RelativeLayout.LayoutParams rightViewParam = new RelativeLayout.LayoutParams( width / 2,height);
		rightViewParam.leftMargin = width / 2 - 1;
		rightView.setLayoutParams(rightViewParam);
		RelativeLayout.LayoutParams leftViewParam = new RelativeLayout.LayoutParams(width / 2,height);
		leftViewParam.leftMargin = 1;
		leftView.setLayoutParams(leftViewParam);
		LayoutParams openViewParam = new LayoutParams(width,height);
		LayoutParams closeViewParam = new LayoutParams(width,height);
		closeTextView.setLayoutParams(closeViewParam);
		openTextView.setLayoutParams(openViewParam);
		openTextView.setPadding(30, 10, 0, 0);
		closeTextView.setPadding(width / 2 + 30, 10, 0, 0);
		super.onDraw(canvas);
	}
	  
	/**
	 * animate only chooses whether the faces are animated, and the final visibility is the same
	 * either way. listen decides whether the listener is told.
	 */
	public void open(boolean animate, boolean listen,boolean canChange) {

			// The final state is the left knob and open face visible and the right knob and close
			// face gone. The right knob's slide animation starts just before it is hidden.
			leftView.setVisibility(View.VISIBLE);
			if (animate){
				closeTextView.startAnimation(fade_out);
			}
			closeTextView.setVisibility(View.GONE);
			if (animate){
				rightView.startAnimation(openInAnimation);
			}
			rightView.setVisibility(View.GONE);
			if (animate){
				openTextView.startAnimation(fade_in);
			}
			openTextView.setVisibility(View.VISIBLE);
			opened = true;
		if (listener != null && listen)
			listener.onChange(opened);
	}

	  
	/**
	 * The left-knob slide animation runs even when animate is false. The rest follows animate in
	 * the same way as open.
	 */
	public void close(boolean animate, boolean listen, boolean canChange) {

		// Mirrors open: the right knob and close face end up visible, and the left knob and open
		// face end up gone.
		rightView.setVisibility(View.VISIBLE);
		if (animate)
			openTextView.startAnimation(fade_out);
		openTextView.setVisibility(View.GONE);
			leftView.startAnimation(closeInAnimation);
		leftView.setVisibility(View.GONE);
			if (animate)
				closeTextView.startAnimation(fade_in);
		closeTextView.setVisibility(View.VISIBLE);
		opened = false;

		if (listener != null && listen)
			listener.onChange(opened);

	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		this.listener = listener;
	}

	public OnStateChangeListener getOnStateChangeListener() {
		return this.listener;
	}

	  
	/**
	 * A toggle always animates and always notifies the listener.
	 */
	public void toggle(boolean canChange) {

		if (!opened)
			open(true, true, canChange);
		else {
			close(true, true, canChange);
		}
	}

	public void onClick(View view) {
		toggle(root);
	}

}
