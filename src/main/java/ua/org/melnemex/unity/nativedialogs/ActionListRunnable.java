/*
 * Shows an Android alert dialog listing choices, reusing the message box setup with no buttons and
 * adding a cancel button only when cancel text is given.
 */
package ua.org.melnemex.unity.nativedialogs;

import android.app.AlertDialog;

import java.util.ArrayList;

class ActionListRunnable extends MessageBoxRunnable {
	
	final ArrayList<String> _items;
	final String _cancel;

	public ActionListRunnable(String title, ArrayList<String> items, String cancel, String message, int style, boolean cancelable) {
		super("MessageBox", title, "", new ArrayList<String>(), message, style, cancelable);
		_items = items;
		_cancel = cancel;
	}

	@Override
	public void prepare(AlertDialog.Builder builder, MessageBoxButtonClickHandler listener) {
		// Item clicks reach the shared listener with the tapped item's index, for example 0 for
		// the first item.
		builder.setItems(_items.toArray(new String[0]), listener);
		if (_cancel != null && _cancel.length() != 0) {
			// The cancel button is reported as the slot right after the last item
			listener._cancelSlot = _items.size();
			builder.setNegativeButton(_cancel, listener);
		}
	}
}
