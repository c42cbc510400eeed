/*
 * Shows one feedback text box and a live character counter capped at maxLength. onCreate reads the
 * "Type" argument, and onCreateView uses it to inflate either the suggestion or the error layout.
 * It also attaches a TextWatcher that either updates the counter or cuts the text back to the
 * limit. The owning activity reads the entered text through getText().
 */
package com.raldelio.yiguanmap.activity.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.util.AppUtils;

public class FeedbackFragment extends Fragment {
	/**
	 * Set from the "Type" argument in onCreate(); it must be set before the view is created to pick the
	 * right layout.
	 */
	private int type = 0;// 0为提意见，1为有错误
	private EditText editText;
	/**
	 * Serves both as the truncation limit and as the denominator shown in the counter, e.g.
	 * "37/500".
	 */
	private int maxLength = 500;
	private TextView charCountView;
	
	public String getText()
	{
		// editText is only assigned in onCreateView, so this must only be called once the view has
		// been created.
		return editText.getText().toString();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments type stays 0, so the suggestion layout is used.
		if (getArguments() != null)
			type = getArguments().getInt("Type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;// 加载视图，根据type加载不同类型
		if (type == 0) {
			view = inflater.inflate(R.layout.fragment_suggestion, container,
					false);
			editText = (EditText) view.findViewById(R.id.edit_suggestion);
		} else {
			view = inflater.inflate(R.layout.fragment_error, container, false);
			editText = (EditText) view.findViewById(R.id.edit_error);
		}
		// Both layouts must contain a view with id tv_char_info, since the counter is looked up
		// the same way for either type.
		charCountView = (TextView) view.findViewById(R.id.tv_char_info);
		charCountView.setText("0" + "/" + maxLength);
		// 监听输入事件
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable text = editText.getText();
				// The length is read from the edit text after the change, so it already includes
				// pasted or typed characters.
				int length = text.length();
				// 文本超过最大长度时截断
				if (length > maxLength) {
					AppUtils.showToast(getActivity(), "不能超过" + maxLength + "个字符！");
					// Example with maxLength 500: pasting 10 characters at the end of 495 gives
					// 505 characters with the cursor at 505. After cutting to 500 the cursor is
					// clamped to 500.
					int selEndIndex = Selection.getSelectionEnd(text);// 获取光标的位置
					// 获取截取的文本
					String truncated = text.toString().substring(0, maxLength);
					// setText fires onTextChanged again with 500 characters, and that second call
					// takes the else branch and sets the counter to "500/500".
					editText.setText(truncated);// 将截取的文本设置进去
					Editable newText = editText.getText();// 新字符串
					// 新光标所在位置
					int selIndex = selEndIndex;
					if (selIndex > newText.length())
						selIndex = newText.length();
					Selection.setSelection(newText, selIndex);// 设置新光标所在的位置
				} else {
					charCountView
							.setText(length + "/" + maxLength);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return view;
	}
}
