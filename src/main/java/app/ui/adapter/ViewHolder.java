/*
 * Wraps one inflated list row for reuse: the holder rides on the row view's tag, get returns it
 * for a recycled convertView, and findView caches child lookups by id.
 */
package app.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewHolder {

	private int position;
	private View itemView;
	private SparseArray<View> views;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		this.views = new SparseArray<View>();
		this.position = position;
		this.itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The tag is what lets get recover this holder from a recycled convertView; without it the
		// cast there yields null and the next line throws.
		this.itemView.setTag(this);
	}

	// 复用convertView时从tag中取回已有的ViewHolder
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId, position);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.position = position;
		return holder;
	}

	public View getView() {
		return itemView;
	}

	public int getPosition() {
		return position;
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int viewId) {
		View view = views.get(viewId);
		if (view == null) {
			view = itemView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = findView(viewId);
		view.setText(text);
		return this;
	}

}
