/*
 * Generic ListView adapter base: getView obtains a recycled or new ViewHolder for the layout,
 * hands it with the row's item to the subclass's convert, and returns the holder's view, so
 * subclasses only fill in row contents.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {

	protected Context context;
	protected int layoutId;
	protected List<T> datas;
	protected LayoutInflater inflater;

	public CommonAdapter(Context context, List<T> datas, int layoutId) {
		this.context = context;
		this.datas = datas;
		this.layoutId = layoutId;
		inflater = LayoutInflater.from(context);
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	/**
	 * This constructor leaves datas null, so the adapter reports zero rows and getItem returns
	 * null until setDatas supplies a list.
	 */
	public CommonAdapter(Context context, final int layoutId) {
		this.context = context;
		this.layoutId = layoutId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public T getItem(int position) {
		return datas == null ? null : datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they do not stay tied to an item when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder helper = ViewHolder.get(context, convertView, parent, layoutId, position);
		convert(helper, getItem(position));
		return helper.getView();
	}

	public abstract void convert(ViewHolder helper, T item);

}
