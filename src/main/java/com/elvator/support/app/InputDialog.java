/*
 * Collects text in a FullScreenDialog. onCreateContent builds the EditText once, from the hint,
 * input type and validator, so openInput sets all of them before show. Confirm passes through
 * onConfirm, which keeps the dialog open on a validation error. The result listener hands the text
 * to the handler only on true. Back with text entered can first open a ConfirmDialog, so typed
 * text is not lost by one stray swipe.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elvator.common.TipManager;
import com.elvator.support.ui.CommonListFragment;

/**
 * Text input dialog. Confirm runs the validator: an error is spoken and the dialog stays open,
 * valid text closes it with result true.
 */
public class InputDialog extends FullScreenDialog {
	public interface IInputHandler {
		void onInput(String value);
	}

	// Accepts any text that is not empty.
	public static Validator DefaultValidator = new Validator() {
		@Override
		public String getLimitString() {
			return null;
		}

		@Override
		public int getMaxLength() {
			return -1;
		}

		@Override
		public boolean isMultiLine() {
			return false;
		}

		@Override
		public String isValid(String text) {
			return text.isEmpty() ? "输入不能为空，请重新输入" : null;
		}
	};

	// When true, back asks before throwing away entered text.
	private static boolean backConfirm = true;

	private EditText editText;
	private String hint;
	/**
	 * Holds the text until the EditText exists; after that the EditText is the source, see
	 * getInput.
	 */
	private String input;
	private int inputType = InputType.TYPE_CLASS_TEXT;
	private boolean inputNumberFirst;
	private Validator validator = DefaultValidator;

	public InputDialog(Activity activity, String title) {
		super(activity, title);
	}

	public static void setBackConfirm(boolean confirm) {
		backConfirm = confirm;
	}

	public static void openInput(Activity activity, String title, String hint, String input, int inputType,
			Validator validator, final IInputHandler handler) {
		final InputDialog dialog = new InputDialog(activity, title);
		dialog.hint = hint;
		// Before show editText is still null, so this only stores the text, and onCreateContent
		// copies it into the field.
		dialog.setInput(input);
		dialog.setInputType(inputType);
		dialog.setValidator(validator);
		dialog.setOnResultListener(ok -> {
			if (ok) {
				// The dialog is already dismissed here, but editText is still set, so getInput
				// returns the typed text.
				handler.onInput(dialog.getInput());
			}
		});
		dialog.show();
	}

	public static void openInput(CommonListFragment fragment, String title, String hint, int inputType,
			Validator validator, IInputHandler handler) {
		// No initial text; the fragment's activity hosts the dialog.
		openInput(fragment.getActivity(), title, hint, null, inputType, validator, handler);
	}

	public void setInput(String text) {
		input = text;
		if (editText != null) {
			editText.setText(text);
		}
	}

	public String getInput() {
		// Before onCreate there is no EditText, so the stored text is returned instead.
		return editText != null ? editText.getText().toString() : input;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public void setInputType(int type) {
		inputType = type;
	}

	public void setInputNumberFirst(boolean numberFirst) {
		inputNumberFirst = numberFirst;
	}

	@Override
	protected void onCreateContent(LinearLayout layout) {
		editText = new EditText(getContext());
		editText.setHint(hint);
		editText.setText(input);
		editText.setInputType(inputType);
		editText.setSingleLine(!validator.isMultiLine());
		// -1 is Validator's no-limit value; any other value adds a length filter, e.g. 11 stops
		// typing after the 11th character.
		if (validator.getMaxLength() != -1) {
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(validator.getMaxLength())});
		}
		if (inputNumberFirst) {
			// the keyboard opens on digits, the field still takes any text
			editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		layout.addView(editText);
		// Asks for the soft keyboard to show whenever the dialog's window has focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	protected String getPromptText() {
		String limit = validator.getLimitString();
		// Without a limit only the title is spoken; with one, the title, a full-width comma, then
		// the limit.
		return limit == null ? title : title + "，" + limit;
	}

	@Override
	protected boolean onConfirm() {
		String error = validator.isValid(getInput());
		if (error != null) {
			// On an error, false is returned after speaking it, so confirm neither speaks its
			// confirmation nor closes.
			TipManager.getInstance().speakImmediately(error);
		}
		return error == null;
	}

	@Override
	public void onBackPressed() {
		// Empty text, or asking turned off, closes at once. Otherwise a ConfirmDialog opens over
		// this one; only its confirm calls the base onBackPressed, which speaks the cancel and
		// closes with false. Its cancel leaves this dialog open with the text kept.
		if (backConfirm && !getInput().isEmpty()) {
			ConfirmDialog.open(activity, "确定要放弃输入吗？", ok -> {
				if (ok) {
					super.onBackPressed();
				}
			});
		} else {
			super.onBackPressed();
		}
	}
}
