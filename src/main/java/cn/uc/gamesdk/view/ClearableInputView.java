/*
 * Builds a RelativeLayout holding a transparent EditText as wide as the parent and a 24dp image
 * pinned to the EditText's right edge; tapping the image empties the text. Each constructor stores
 * the caller's id before calling initViews, because that id becomes the EditText's id and is also
 * the anchor for the image's ALIGN_RIGHT rule. bindListeners then hides the image and adds a text
 * watcher that shows it only while the field holds text.
 */
package cn.uc.gamesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.util.BitmapLoader;

/**
 * 带有清除按钮的edittext控件
 */
public class ClearableInputView extends RelativeLayout {

	private EditText inputField;
	private ImageView clearButton;
	/**
	 * Must be a valid view id, since the clear button's layout rule looks up the EditText by this
	 * id.
	 */
	private int editId;
	/**
	 * Static, so the first initViews call loads the icon and later instances reuse the same
	 * drawable.
	 */
	private static BitmapDrawable clearIcon;

	public ClearableInputView(Context context, int edId) {
		super(context);
		editId = edId;
		initViews();
		bindListeners();
	}

	public ClearableInputView(Context context, AttributeSet attrs,
			int defStyle, int edId) {
		super(context, attrs, defStyle);
		editId = edId;
		initViews();
		bindListeners();
	}

	public ClearableInputView(Context context, AttributeSet attrs, int edId) {
		super(context, attrs);
		editId = edId;
		initViews();
		bindListeners();
	}

	private void initViews() {
		if(clearIcon == null){
			clearIcon = BitmapLoader.loadAssetDrawable(getContext(), "ucgamesdk/images/uc_delete.png");
		}
		// 初始化输入框
		inputField = new EditText(getContext());
		RelativeLayout.LayoutParams lpInputEt = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpInputEt.setMargins(0, 0, 0, 0);
		lpInputEt.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lpInputEt.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		inputField.setGravity(Gravity.CENTER_VERTICAL);
		inputField.setLayoutParams(lpInputEt);
		inputField.setId(editId);
		inputField.setBackgroundColor(Color.TRANSPARENT);

		// 初始化清除按钮
		clearButton = new ImageView(getContext());
		RelativeLayout.LayoutParams lpIV = new RelativeLayout.LayoutParams(
				AppContext.dipToPx(24), AppContext.dipToPx(24));
		lpInputEt.setMargins(0, 0, 0, 0);
		lpIV.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// Anchors the button's right edge to the view with id editId, which is the EditText above,
		// so the icon sits over the right end of the field.
		lpIV.addRule(RelativeLayout.ALIGN_RIGHT, editId);
		clearButton.setLayoutParams(lpIV);
		clearButton.setBackgroundDrawable(clearIcon);

		// 关联整体控件
		addView(inputField);
		addView(clearButton);
	}

	private void bindListeners() {
		// initViews assigns both views before this runs, so in the constructors both are set.
		if (inputField != null && clearButton != null) {
			clearButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					inputField.setText("");
				}
			});
			// The field starts empty, so the button starts hidden.
			clearButton.setVisibility(View.GONE);
			inputField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// count is the number of characters just inserted, so deleting one character
					// of "ab" gives 0 and hides the button here, but afterTextChanged runs next
					// and shows it again because "a" remains.
					if (count > 0) {
						clearButton.setVisibility(View.VISIBLE);
					} else {
						clearButton.setVisibility(View.GONE);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The final visibility is decided here from the whole text, after
					// onTextChanged has run.
					if (s.toString().length() > 0) {
						clearButton.setVisibility(View.VISIBLE);
					} else {
						clearButton.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Callers read the text and attach their own listeners through this view, whose id is the one
	 * passed to the constructor.
	 */
	public EditText getInputField() {
		return inputField;
	}
}
