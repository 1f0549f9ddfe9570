/*
 * Shows the waypoint bitmaps held by Global.waypointManager in a grid and reports the id of the
 * tapped bitmap through onSelected. init copies each bitmap into a WPImageView entry, marking the
 * entry whose id matches the current one and the entries that need the pro version. The adapter's
 * getView hands every cell to updateElement, which builds each cell's view once and keeps it on
 * its entry. Taps on pro-only entries are ignored unless the app runs as pro.
 */
package briveto.gpsplot.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import briveto.gpsplot.Global;
import briveto.gpsplot.R;
import briveto.gpsplot.gps.GPSWayPointBmp;
import briveto.gpsplot.listener.PickerListener;
import briveto.gpsplot.view.BorderedImageView;

public class WayPointImagePickerDialog extends PickerDialog
{
	/**
	 * Per-cell state: the bitmap, its waypoint id, whether it was selected when the dialog opened,
	 * whether it needs pro, and the cell view once it is built.
	 */
	private class WPImageView
	{
		public BorderedImageView view = null;
		public int id;
		public boolean selected;
		public boolean pro;
		public Bitmap bitmap;

		public WPImageView(int id, boolean selected, boolean pro,
				Bitmap bitmap)
		{
			this.id = id;
			this.pro = pro;
			this.selected = selected;
			this.bitmap = bitmap;
		}
	}

	private class ImageAdapter extends ArrayAdapter<WPImageView>
	{
		public ImageAdapter(Context context, int textViewResourceId,
				ArrayList<WPImageView> items)
		{
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView is ignored, so each position always gets its own cached view and keeps
			// its own border colour.
			return updateElement(position);
		}
	}

	private GridView gridImage;
	private ArrayList<WPImageView> images;
	private Context context;

	public WayPointImagePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public WayPointImagePickerDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public WayPointImagePickerDialog(Context context)
	{
		super(context);
	}

	@Override
	protected void init(int current)
	{
		super.init(current);
		// Tags the picker's results so the listener can tell this picker from the others.
		sender = PickerListener.WAYPOINT_IMAGE_PICKER;
		context = getContext();
		setContentView(R.layout.waypoint_image_list);

		images = new ArrayList<WPImageView>();
		for (int i = 0; i != Global.waypointManager.wayPointBmp.size(); i++)
		{
			GPSWayPointBmp wpb = Global.waypointManager.wayPointBmp.get(i);
			// An entry is pro-only when its index is past the NB_DEFAULT_BITMAP built-in bitmaps;
			// with 8 defaults, indexes 8 and up are pro-only.
			images.add(new WPImageView(wpb.id, wpb.id == current,
					(i >= Global.waypointManager.NB_DEFAULT_BITMAP), wpb.bitmap));
		}
		gridImage = (GridView) findViewById(R.id.list);

		// Because getView is overridden, this layout id is never inflated by the adapter.
		ImageAdapter adapter = new ImageAdapter(context,
				R.layout.waypoint_image_list, images);
		gridImage.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		gridImage.setOnItemClickListener(this);
	}

	public View updateElement(int position)
	{
		WPImageView wp = images.get(position);
		if (wp.view == null)
		{
			wp.view = new BorderedImageView(context);
			// Each cell is 6 pixels wider and taller than a waypoint bitmap, which leaves room for
			// the 2-pixel padding around the image.
			wp.view.setLayoutParams(new AbsListView.LayoutParams(
					GPSWayPointBmp.wayPointBmpSize + 6,
					GPSWayPointBmp.wayPointBmpHeight + 6));
			wp.view.setAdjustViewBounds(false);
			wp.view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			wp.view.setPadding(2, 2, 2, 2);
			// The border is set only when the view is first built, so a red border marks the
			// selection the dialog was opened with.
			wp.view.setBorderColor((wp.selected) ? Color.RED : Color.TRANSPARENT);
			wp.view.setBackgroundColor(Color.DKGRAY);
			wp.view.setImageBitmap(wp.bitmap);
		}
		return wp.view;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3)
	{
		// Built-in bitmaps can always be picked; pro-only ones need Global.isPro.
		if ((!images.get(position).pro) || Global.isPro(context))
			onSelected(images.get(position).id);
	}
}
