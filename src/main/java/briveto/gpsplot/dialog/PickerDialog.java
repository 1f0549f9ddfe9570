/*
 * Base for list-picking dialogs: every constructor calls the init hook. A choice goes to the
 * PickerListener together with the sender, contextMenu and extra set beforehand, and then the
 * dialog closes.
 */
package briveto.gpsplot.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import briveto.gpsplot.listener.PickerListener;

public class PickerDialog extends Dialog implements android.widget.AdapterView.OnItemClickListener {

	protected PickerListener 	listener;
	protected int 				sender, contextMenu, extra;
	
	public PickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);	
		init(-1);
	}

	public PickerDialog(Context context, int theme, int option) {
		super(context, theme);
		init(option);		
	}

	public PickerDialog(Context context, int option) {
		super(context, android.R.style.Theme_Dialog);
		init(option);		
	}

	public PickerDialog(Context context) {
		super(context);
		init(-1);		
	}

	/**
	 * Runs inside the Dialog constructor, so subclass field initializers and constructor bodies
	 * run after it; subclasses build their views here.
	 */
	protected void init(int option) {};

	public void setListener(PickerListener listener) {
		this.listener = listener;
	}
	public void setSender(int sender) {
		this.sender = sender;
	}
	public void setContextMenu(int contextMenu) {
		this.contextMenu = contextMenu;
	}
	public void setExtra(int value) {
		extra = value;
	}	
	/**
	 * Reports an index with a null string, and closes even when no listener is set.
	 */
	protected void onSelected(int value) {
		if (listener != null) {
			listener.onPickerValue(sender, contextMenu, value, extra, null);
		}
		dismiss();
	}	
	/**
	 * Reports a string, with 0 as the int value.
	 */
	protected void onSelected(String value) {
		if (listener != null) {
			listener.onPickerValue(sender, contextMenu, 0, extra, value);
		}
		dismiss();
	}	
	@Override
	public void dismiss() {
		super.dismiss();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * By default the tapped list position is the value.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onSelected(position);
	}
}
