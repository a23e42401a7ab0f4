/*
 * Adapts the player's playlist of PlayerTask items to list rows and marks the row whose song id
 * equals currentPlayId. setTasks installs the list and reads the current song id from the
 * PlayerManager2 instance. Each row's delete button removes that song through the same manager and
 * then reloads the playlist through setTasks, and tapping a row hands its task to the registered
 * OnTaskClickListener. Rows are recycled with a ViewHolder plus one DeleteClickListener per row
 * view, whose position is rebound each time the row is reused.
 */
package com.britenia.zanplayer.member.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerTask;
import com.britenia.zanplayer.utils.StringUtils2;
import com.zms.android.R;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter
{
	/**
	 * Holds the very list passed to setTasks, so later changes the caller makes to it show at the
	 * next refresh.
	 */
	private ArrayList<PlayerTask> tasks = new ArrayList<>();
	private LayoutInflater inflater;
	String currentPlayId;
	Context context;
	
	private Handler handler = new Handler();
	
	public PlaylistAdapter(Context context){	
			
		inflater = LayoutInflater.from(context);	
		this.context = context;
	}	
	
	public PlayerTask getItem(int position) {
		// Out-of-range positions and an empty list give null rather than throwing.
		if(StringUtils2.isEmpty(tasks))
			return null;
		else if (position >= 0 && position < tasks.size())
			return tasks.get(position);
		else
			return null;
	}
	
	///单击消息监听器
	public OnTaskClickListener listener = null;
	public void setOnTaskClickListener(OnTaskClickListener listener){
		this.listener = listener;
	}
	public interface OnTaskClickListener{
		void onTaskClick(PlayerTask task);
	}
	
	/**
	 * Redraws all rows so the highlight moves to the new song.
	 */
	public void setCurrentPlayId(String id) {
		currentPlayId = id;
		this.notifyDataSetChanged();;
	}
	
	public void setTasks(ArrayList<PlayerTask> arrData){
		// Null clears the list currently held, which may be one a caller passed in earlier.
		if(arrData == null){
			tasks.clear();
		} else {
			tasks = arrData;
		}
		PlayerManager2 playerModel = PlayerManager2.getInstance(context.getApplicationContext());
		// The playing id is read again on every setTasks, so after a delete the highlight still
		// follows the player.
		if(playerModel.getCurrentTask() != null)
			currentPlayId = playerModel.getCurrentTask().mSongId;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return tasks == null ? 0 : tasks.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
    
    public final static class ViewHolder{
    
    	public LinearLayout container;
    	public TextView titleView;    	
    	public TextView singerView;
    	
    	public Button deleteButton;
    	public int position;    	
    }
    
    class DeleteClickListener implements View.OnClickListener{
    	/**
    	 * Rewritten on every getView, so after recycling a click removes the task now shown in the
    	 * row, not the one the row was built for.
    	 */
    	public int position = -1;
    	public View view = null;
    	
    	@Override
		public void onClick(View v) {
    		if(tasks == null)
    			return;
    		
    		if(position >= 0 && position < tasks.size()){
    			PlayerTask task = tasks.get(position);   
    			if(task != null){
    				PlayerManager2 playerModel = PlayerManager2.getInstance(context.getApplicationContext());    				
    				if(playerModel != null){
    					ArrayList<String> arrTasks = new ArrayList<>();
    					arrTasks.add(task.mSongId);
    					// Removal is by song id, so when ids repeat in the playlist the manager
    					// decides which entries go.
    					playerModel.removeTasks(arrTasks);
    					setTasks(playerModel.getPlaylist());
    				}
    			}
    		}
    	}
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if (position < 0 || position >= tasks.size()){
			return null;
		}		
		
		final PlayerTask task = tasks.get(position);
		if(task == null){
			return null;
		}
		
		DeleteClickListener deleteListener = null;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_listview_playlist_songs_list, null);			
						
			viewHolder.container = (LinearLayout)convertView.findViewById(R.id.ll_songTitle);
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.textview_title);
			viewHolder.singerView = (TextView)convertView.findViewById(R.id.textview_singer);
			
			viewHolder.deleteButton = (Button)convertView.findViewById(R.id.button_delete);
			deleteListener = new DeleteClickListener();
			viewHolder.deleteButton.setOnClickListener(deleteListener);
			// The listener is stored on the row under the delete button's id as key, beside the
			// ViewHolder tag, so a recycled row can find it again.
			convertView.setTag(viewHolder.deleteButton.getId(), deleteListener);
			
			convertView.setTag(viewHolder);		
		} else {
			viewHolder = (ViewHolder) convertView.getTag();			
			deleteListener = (DeleteClickListener) convertView.getTag(viewHolder.deleteButton.getId());
		}
		
		if(deleteListener != null){
			deleteListener.position = position;
			deleteListener.view = convertView;
		}
			
		viewHolder.position = position;		
		
		viewHolder.titleView.setText(task.mSongName);
		
		String strSinger = "- " + task.mSingerName;
		viewHolder.singerView.setText(strSinger);
		
		// Bounds must be set because setCompoundDrawables draws nothing without them.
		Drawable drawable = context.getResources().getDrawable(R.drawable.ic_playlist_playing);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		// Rows match on song id, so a null or empty current id never highlights any row.
		if(currentPlayId != null && !currentPlayId.isEmpty() && task.mSongId != null && task.mSongId.equals(this.currentPlayId)){
			viewHolder.titleView.setCompoundDrawables(drawable, null, null, null);
			viewHolder.titleView.setTextColor(0xFFFFFFFF);
			viewHolder.singerView.setTextColor(0xFFFFFFFF);
			viewHolder.container.setBackgroundColor(0x33FFFFFF);
		}else{
			viewHolder.titleView.setCompoundDrawables(null, null, null, null);
			// 0xFFFFFF has zero alpha, so rows that are not playing get a transparent background.
			viewHolder.container.setBackgroundColor(0xFFFFFF);
			viewHolder.titleView.setTextColor(0xFFCCCCCC);
			viewHolder.singerView.setTextColor(0x80CCCCCC);
		}
		
		// A new listener is set on every bind so the captured task always matches the row's
		// current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onTaskClick(task);
			}
		});
		
		return convertView;
	}

}
