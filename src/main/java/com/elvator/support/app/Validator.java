package com.elvator.support.app;

/**
 * Checks the text of an InputDialog.
 */
public interface Validator {
	// Spoken with the prompt, e.g. the allowed range; null for none.
	String getLimitString();

	// -1 for no limit.
	int getMaxLength();

	boolean isMultiLine();

	// null when the text is valid, otherwise the message to speak.
	String isValid(String text);
}
