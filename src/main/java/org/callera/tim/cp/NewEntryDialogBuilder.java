/*
 * Offers a confirmation dialog that names a new CSV entry after the current local time and, on OK,
 * opens ProfileActivity with that name. The name is fixed once in the constructor, shown in a
 * custom view when the dialog is created, and passed as an intent extra when the positive button
 * is clicked.
 */
package org.callera.tim.cp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides a custom dialog for creating a new entry
 */
public class NewEntryDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {

	private final Activity activity;
	private final String fileName;

	/**
	 * Hyphens separate the time fields instead of colons, so the formatted text can serve directly
	 * as a file name.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
	public static final String EXTRA_ENTRY_FILENAME = "filename";

	public NewEntryDialogBuilder(Activity activity) {
		super(activity);
		this.activity = activity;

		setTitle(R.string.new_entry_title);
		setMessage(R.string.new_entry_message);

		setPositiveButton(android.R.string.ok, this);
		setNegativeButton(android.R.string.cancel, this);

		// The name records when the builder was constructed, not when OK is pressed.
		fileName = sdf.format(new Date()) + ".csv";
	}

	@Override
	public AlertDialog create() {
		final AlertDialog d = super.create();
		final View layout = d.getLayoutInflater().inflate(R.layout.new_entry_dialog, null);
		d.setView(layout);
		// If the inflated layout lacks this view, the dialog still shows, just without the name.
		final TextView tv = layout.findViewById(R.id.tv_entryName);
		if (tv != null)
			tv.setText(fileName);
		return d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel needs no handling here, since the dialog closes itself on any button.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			final Intent intent = new Intent(getContext(), ProfileActivity.class);
			intent.putExtra(EXTRA_ENTRY_FILENAME, fileName);
			getContext().startActivity(intent);
		}
	}

}
