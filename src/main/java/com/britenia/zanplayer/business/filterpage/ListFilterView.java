/*
 * Builds a vertical stack of horizontally scrolling button rows, one per filter category, fetched
 * from an endpoint chosen by filterType. loadFilters fetches the options asynchronously, and on
 * the handler thread parseFilterJson merges them into filterOptions. updateRunnable then rebuilds
 * the rows through addCategoryViews and fillOptions and reports onFilterLoaded. selectedFilterIds
 * maps each category to its chosen option id. Button clicks update it, restyle the buttons and
 * report onFilterChanged with that same map, while resetWithValues and updateFilterSelection can
 * replace it from outside. Touch handlers set and reset FlagHolder.
 */
package com.britenia.zanplayer.business.filterpage;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.britenia.zanplayer.utils.ScreenUtils;
import com.britenia.zanplayer.utils.StringUtils2;
import com.britenia.zanplayer.view.FlagHolder;
import app.config.UrlConfig;
import com.zms.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 筛选项视图
 */
public class ListFilterView extends LinearLayout {
	private Context context;
	public FilterViewListener filterListener;
	/**
	 * Id of the synthetic "全部" option that parseFilterJson puts first in each category. Tapping
	 * the already-selected option falls back to it.
	 */
	private final String allValue = "0";
	//sort或者category名称对应下面项集合 key:categiory或者sort value：list
	private Map<String, ArrayList<FilterOption>> filterOptions = new LinkedHashMap<>();
	/**
	 * Maps category key to selected option id. The listener receives this same map object, and
	 * resetWithValues or updateFilterSelection may swap in a caller's map, after which clicks
	 * write into the caller's map.
	 */
	private Map<String, String> selectedFilterIds;//保存用户选中的项

	// 当前屏幕模式下文本框的主要布局参数
	private ViewGroup.LayoutParams optionLayoutParams = null;
	//用于加载筛选项布局
	private LayoutInflater inflater;


	/**
	 * Bound to the looper of the constructing thread. Both parsing and row rebuilding are posted
	 * here.
	 */
	private Handler handler = new Handler();
	//加载状态，-1：失败  0:成功
	public int loadStatus = -1;

	// 更新options情况
	private Runnable updateRunnable = new Runnable() {
		// Removes every row and rebuilds all of them from filterOptions, so the on-screen rows
		// always mirror the current parsed data.
		@Override
		public void run() {
			// Removes earlier category rows before adding the current ones.
			removeAllViews();
			addCategoryViews();

			if (filterListener != null) {
				filterListener.onFilterLoaded(loadStatus);
			}
		}
	};
	/**
	 * Chooses the filter endpoint in loadFilters and is passed back in onFilterChanged. Only the
	 * three-argument constructor sets it; otherwise it stays 0, which matches no endpoint.
	 */
	private int filterType;


	public ListFilterView(Context context) {
		super(context);
		init(context);
	}

	public ListFilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ListFilterView(Context context, int columnShowType) {
		super(context, null);
		init(context);
		filterType = columnShowType;
		// The same value also becomes this view's id.
		setId(columnShowType);
	}

	private TextView getInFlaterTextView() {
		return new TextView(context);
	}

	@SuppressWarnings("deprecation")
	private void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.context = context;
		// Discards any options parsed earlier.
		filterOptions = new LinkedHashMap<>();
		// Keeps a selection map that already exists.
		if(selectedFilterIds==null){
            selectedFilterIds = new LinkedHashMap<>();
        }
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 加载筛选项
	 */
	private void addCategoryViews() {
		// Categories with no options get no row. Each row is tagged with its category key so that
		// later lookups can find it with findViewWithTag(key).
		if (filterOptions != null) {
		    //加载所有的项
			Iterator<String> iterator = filterOptions.keySet().iterator();
			while (iterator != null && iterator.hasNext()) {
			    //每一类的关键词
				String key = iterator.next();
				//每一类的关键词选项列表
				ArrayList<FilterOption> options = filterOptions.get(key);
				if (!StringUtils2.isListEmpty(options)) {
					LinearLayout childLayout = (LinearLayout) inflater
							.inflate(R.layout.layout_list_categoryfilter_view,null);
                    //key作为tag，便于之后按分类查找布局
					childLayout.setTag(key);
					addView(childLayout);
					//开始填充选项内容
					fillOptions(childLayout, options, key);
				}
			}
		}
	}

	/**
	 * 解析筛选项json数据<br/>
	 *
	 * @param result
	 */
	private void parseFilterJson(byte[] result) {
		// Each mItems entry has a category, an integer id and a name. Entries are appended to
		// their category's list, and filterOptions is not cleared here; resetWithValues clears it
		// before reloading.
		String response;
		try {
			response = new String(result, "UTF-8");
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray("mItems");
            // Set as soon as mItems is read. If a later entry throws, the entries parsed before it
            // stay and the status remains 0.
            loadStatus = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jSONObject = (JSONObject) jsonArray.get(i);
				//每一个筛选项的分类id
				String sCategory = StringUtils2.toNonNullString(jSONObject.getString("category"));
				FilterOption filterOption = new FilterOption();
				//每个详细选项的id
				filterOption.id = String.valueOf(jSONObject.getInt("id"));
                // For the "sort" category, the name is a nested object carrying its own name
                // field.
                if (sCategory.equals("sort")){
					final JSONObject jsonObject2 = (JSONObject)jSONObject.get("name");
					if (jsonObject2!=null){
						filterOption.name = StringUtils2.toNonNullString(jsonObject2.getString("name"));
					}
				}else{
					//每一个详细选项的内容
					filterOption.name = StringUtils2.toNonNullString(jSONObject.getString("name"));
				}

				//判断之前是否有选中已选的数据
				if(selectedFilterIds.containsKey(sCategory) && selectedFilterIds.get(sCategory).equals(filterOption.id)){
					filterOption.selected = true;
				}

				// *保存所有的筛选项数据，如果已经有相应分类过了直接添加到分类列表中，如果没有再创建该分类
				// 并设置该分类下第一项为0
				if (filterOptions.containsKey(sCategory)) {
					// Category already known: the option is appended after the options added
					// earlier.
					ArrayList<FilterOption> categoryoptions = filterOptions.get(sCategory);
					if (categoryoptions != null) {
						categoryoptions.add(filterOption);
					}
				} else {
					// First sighting of a category: the list starts with the synthetic "全部"
					// option, id "0", followed by this entry.
					ArrayList<FilterOption> categoryoptions = new ArrayList<>();
					filterOptions.put(sCategory, categoryoptions);
					//该分类下添加一个默认为全部的选项
					FilterOption fpic = new FilterOption();
					fpic.id = "0";
					fpic.name = "全部";
					if(selectedFilterIds.containsKey(sCategory) && selectedFilterIds.get(sCategory).equals("0")){
						fpic.selected = true;
					}else{
						fpic.selected = false;
					}
					fpic.selected = true;

					//第一次进入默认全部
					categoryoptions.add(fpic);
					//初始状态，没有保存，则全部设置为0
					if(!selectedFilterIds.containsKey(sCategory)){
						// With no saved choice, the category defaults to "0". An existing choice
						// is kept.
						selectedFilterIds.put(sCategory, "0");
					}

					//将所有的详细的分类保存到该总分类下面
					categoryoptions.add(filterOption);
				}
			}
		} catch (Exception e) {
			// Malformed JSON leaves whatever was parsed before the failure. updateRunnable still
			// runs afterwards in loadFilters.
			e.printStackTrace();
		}
	}

	/**
	 * 选项多了之后需要滚动到当前选项，设置好滚动效果
	 *
	 * @param scrollView
	 * @param scrollToView
	 */
	private void scrollToView(final HorizontalScrollView scrollView, final View scrollToView) {
		// Posted so that getLeft and getWidth reflect a finished layout. Example: left 500,
		// scrollX 100, option width 80, viewport width 400 gives offset 400, then 400 + 80 - 400 =
		// 80, so the view scrolls by 80 + 80 = 160. An option at or before the left edge scrolls
		// left by its offset minus its width. A null target does nothing.
		post(new Runnable() {
			@Override
			public void run() {
				if (scrollToView != null) {
					int offset = scrollToView.getLeft() - scrollView.getScrollX();
					if (offset <= 0) {
						scrollView.scrollBy(offset - scrollToView.getWidth(), 0);
					} else {
						offset = offset + scrollToView.getWidth() - scrollView.getWidth();
						if (offset >= 0) {
							scrollView.scrollBy(offset + scrollToView.getWidth(), 0);
						}
					}
				}
			}
		});
	}

	/**
	 * 每一个筛选项   包括分类和所有的里面每一个详细项的填充
	 * 设置好视图详细的内容和点击的事件
	 * 细分包括排序，分类，类型（歌曲 ，专辑  ，歌手   ，盒子）和筛选等
	 *
	 * @param fullLayout  筛选项的整体布局
	 * @param optionList  当前选项参数
	 * @param itemKey     当前选项key，如category和sort
	 */
	private void fillOptions(final LinearLayout fullLayout, ArrayList<FilterOption> optionList, final String itemKey) {
	    //封装好的详细视图，可横向滚动
		final LinearLayout detailLayout = (LinearLayout) fullLayout.findViewById(R.id.detail_Layout);
		// Rebuilds one category row. Existing buttons are removed, and one padded TextView per
		// option is added, tagged with the option id so that later lookups can find it by id.
		final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) fullLayout.findViewById(R.id.horizontal_scroll_view);
        //清空原来的颜色滚动view滚动视图(删除里面的子view视图)，重新添加
        detailLayout.removeAllViews();
		if (null == optionList) {
			return;
		}
		for (FilterOption option : optionList) {
			final TextView optionView = getInFlaterTextView();
			// The padding spaces are trimmed off again in getFilterSelectInfo.
			optionView.setText("   " + option.name + "   ");
            optionView.setGravity(Gravity.CENTER);
			//设置默认选项
			if (option.selected) {

				//如果selectedOptions里面当前分类的值不会空，且和正在设置的按钮一样
				if (!(selectedFilterIds == null)) {
					// Each selected option overwrites the stored id, so the last selected option
					// in list order wins. Example: "全部" and option "5" are both selected, with "5"
					// stored. At "全部", button "5" is not built yet, so only the map changes to
					// "0". At "5", button "0" is found and restyled as unselected, and the map
					// returns to "5".
					String tempMapId = selectedFilterIds.get(itemKey);
					if (tempMapId != null && !tempMapId.equals(option.id)) {
						if (detailLayout.findViewWithTag(tempMapId) != null) {
							//如果之前设置过而且不是刚打开的不是默认
							// get当前按钮，并改过来颜色
							TextView tempTv = (TextView) detailLayout
									.findViewWithTag(tempMapId);
                            tempTv.setBackgroundResource(R.drawable.comm_btn_transparent);
                            tempTv.setTextColor(this.getResources().getColor(R.color.black));
						}
					}
					//则更新当前按钮的id为当前背景按钮Id
					selectedFilterIds.put(itemKey, option.id);// 保存设置信息
				}
				optionView.setBackgroundResource(R.drawable.radio_category_f);
            	optionView.setTextColor(this.getResources().getColor(R.color.white));

			} else {
                optionView.setBackgroundResource(R.drawable.comm_btn_transparent);
                optionView.setTextColor(this.getResources().getColor(R.color.black));
			}
			// The id tag is how clicks, updateOptionHighlight, getFilterSelectInfo and
			// scrollToSelected find this button.
			optionView.setTag(option.id);

			optionView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
				    //没有tag的按钮不处理
					if (optionView.getTag() == null) {
						return;
					}
					// The handler chooses the new selection from the stored id and the tapped id.
					// Tapping a different button selects it and unhighlights the previous one.
					// Tapping the selected button switches to "全部" unless it already is "全部", in
					// which case it stays selected.
					String currentTagId = (String) optionView.getTag();//当前按下的按钮的tag

					//找到该分类之前选过的设置，即出现选择记忆，
					String previousID = selectedFilterIds.get(itemKey);
					TextView previousTV = null;//之前按下的按钮
					TextView allTv=null;//全部按钮
					// With no stored id, or no button for it in this row, the tapped option is
					// simply selected and nothing is unhighlighted.
					if (previousID!=null && detailLayout.findViewWithTag(previousID) != null) {
						//取出之前选择过的项
						previousTV = (TextView) detailLayout.findViewWithTag(previousID);
                        if (previousTV == null) {
                            return;
                        }

						//再次点击了之前选中的按钮
						if (previousID.equals(currentTagId)) {
							if (!allValue.equals(currentTagId)) {
								//不是全部，则改为选中全部
								allTv = (TextView) detailLayout
										.findViewWithTag(allValue);
								currentTagId = allValue;
							} else {
								//已经是全部，保持选中状态
								currentTagId = allValue;
								// Re-tapping "全部" must not unhighlight the very button that stays
								// selected.
								previousTV = null;
							}
						}
					} else {
						//找不到之前的选中项，记录当前按下的项
						currentTagId = (String) optionView.getTag();
					}

					//设置选中记录
					selectedFilterIds.put(itemKey, currentTagId);
                    //设置当前按钮为选中状态
					if (allTv == null) {
                        optionView.setBackgroundResource(R.drawable.radio_category_f);
                        optionView.setTextColor(getResources().getColor(R.color.white));
                        scrollToView(horizontalScrollView, optionView);
					}else{
                        allTv.setBackgroundResource(R.drawable.radio_category_f);
                        allTv.setTextColor(getResources().getColor(R.color.white));
                        scrollToView(horizontalScrollView, allTv);
					}
                    //设置之前的选中不为选中状态
                    if (previousTV!=null){
                        previousTV.setTextColor(getResources().getColor(R.color.black));
                        previousTV.setBackgroundResource(R.drawable.comm_btn_transparent);
                    }

                    //触发完成筛选效果
					if (filterListener != null) {
						// The listener gets the live map, not a copy.
						filterListener.onFilterChanged(filterType, selectedFilterIds);
					}
				}
			});
			// 文本框缺省时的layout方案
			if (optionLayoutParams == null) {
                // Built once, then shared by every button in every row: wrap-content width and a
                // height of 30 dp.
                int filter_optionbtn_height = ScreenUtils.dipToPxFloat(context, 30.0F);
                LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        filter_optionbtn_height);
				optionLayoutParams = LayoutParams;
			}
			detailLayout.addView(optionView, optionLayoutParams);
		}
	}

	/**
	 * 更新筛选项中的排序情况，并且进行选中和取消选中的操作和之前设置好的保存在一起
	 *
	 * @param fullLayout      需要更新选中状态的筛选项布局
	 * @param optionLists     当前大选项中的各个内容
	 * @param fileterItemKey  当前选项key
	 */
	private void updateOptionHighlight(final LinearLayout fullLayout, ArrayList<FilterOption> optionLists, final String fileterItemKey) {
		// Restyles the buttons already in a row without rebuilding them. Only the button whose id
		// equals the stored id is highlighted. Options with an empty id, or with no button, are
		// skipped.
		final LinearLayout detailLayout = (LinearLayout) fullLayout.findViewById(R.id.detail_Layout);
        final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) fullLayout.findViewById(R.id.horizontal_scroll_view);
		if (detailLayout == null || StringUtils2.isListEmpty(optionLists) || fileterItemKey == null || "".equals(fileterItemKey)) {
			return;
		}
		String previousID = selectedFilterIds.get(fileterItemKey);
		// 更新本页面设置的筛选项选中情况
		for(int i=0;i<optionLists.size();i++) {
			FilterOption option = optionLists.get(i);
			if (option.id == null || "".equals(option.id)) continue;
			if(detailLayout.findViewWithTag(option.id)==null) continue;
			final TextView optionView = (TextView) detailLayout.findViewWithTag(option.id);
			if(option.id.equals(previousID)) {
				optionView.setBackgroundResource(R.drawable.radio_category_f);
				optionView.setTextColor(this.getResources().getColor(R.color.white));
			}else{
                optionView.setBackgroundResource(R.drawable.comm_btn_transparent);
                optionView.setTextColor(this.getResources().getColor(R.color.black));
			}
		}
	}

	/**
	 * 加载整个筛选页的数据<br/>
	 * 异步加载网络数据，更新options情况，然后通过UI线程更新页面<br/>
	 * 封装刷新的数据，通过handler的更新回调
	 */
	public void loadFilters() {
	    //每一个分类类型的url
		String url = "";
		// filterType values 1 to 6 each select one getfilter path. Any other value leaves the URL
		// empty.
		if (filterType == 3) {//歌手
			url = "https://" + UrlConfig.API_HOST + "/artist/getfilter";
		} else if (filterType == 1) {//专辑
			url = "https://" + UrlConfig.API_HOST + "/album/getfilter";
		} else if (filterType == 2) {//歌曲
			url = "https://" + UrlConfig.API_HOST + "/song/getfilter";
		} else if (filterType == 4) {//盒子
            url = "https://" + UrlConfig.API_HOST + "/box/getfilter";
        } else if (filterType == 5) {//排行榜tab
			url = "https://" + UrlConfig.API_HOST + "/tab/getfilter";
		}else if (filterType == 6) {//视频
			url = "https://" + UrlConfig.API_HOST + "/video/getfilter";
		}
		//一个是请求的地址和参数，另外一个是完成监听的时候的回调
		AsyncHttpClient.getDefaultInstance().executeByteBufferList(new AsyncHttpGet(url),new AsyncHttpClient.DownloadCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse response, ByteBufferList result) {
				// Set to failure first; parseFilterJson switches it to 0. An empty or missing body
				// still posts updateRunnable, which rebuilds from the existing options and reports
				// -1.
				loadStatus = -1;
				if (result == null) {
					handler.post(updateRunnable);
					return;
				}
				byte[] bs = result.getAllByteArray();
				if (bs == null || bs.length == 0) {
					handler.post(updateRunnable);
					return;
				}
				try {
					// Parsing and the rebuild run in one message on the handler thread, so the
					// rows are rebuilt right after filterOptions changes, with no other handler
					// message in between.
					handler.post(new Runnable() {
						@Override
						public void run() {
							parseFilterJson(bs); // 解析json数据
							// 更新页面
							updateRunnable.run();
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * 获取用户当前选择的，整理为返回字符串
	 *
	 * @return 返回相应的属性和文本值--专辑名称等
	 */
	public Map<String, String> getFilterSelectInfo() {
		// Returns category key to visible option text. Categories with no row or no matching
		// button are left out, and blank text is dropped.
		if (selectedFilterIds == null) {
			return null;
		}
		//key: 分类关键词  value: 选中项的文本
		Map<String, String> selectedFilter = new LinkedHashMap<>();
		//获取已经选择的map，及当前筛选项中选中的项
		Iterator<String> iterator = selectedFilterIds.keySet().iterator();
		while (iterator != null && iterator.hasNext()) {
			String key = iterator.next();
			//每一类的关键词
			LinearLayout childLayout = (LinearLayout) findViewWithTag(key);
			if (childLayout != null) {
                LinearLayout detailLayout = (LinearLayout) childLayout.findViewById(R.id.detail_Layout);
				//选中的TextView获取
				TextView textView = (TextView) detailLayout
						.findViewWithTag(selectedFilterIds.get(key));
				if (textView != null) {
					// trim strips the padding spaces added in fillOptions.
					String value = textView.getText().toString().trim();
					if (!StringUtils2.isBlank(value)) {
						selectedFilter.put(key, value);
					}
				}
			}
		}
		return selectedFilter;

	}
    
    /**
     * 获取用户当前选择的Ids，整理为返回字符串
     *
     * @return 返回相应的ids
     */
    public Map<String, String> getgetFilterSelectIds() {
        // Returns the live map, so changes made by the caller affect later clicks and lookups.
        return selectedFilterIds;
    }

    /**
     * 重置选中的内容和筛选项数据，并重新加载筛选项<br/>
     *
     * @param initFocusValueMap 初始选中项
     */
    void resetWithValues(final Map<String, String> initFocusValueMap) {
        //重新初始化前清理已经选择的内容
        //传入的选中项不为空时，用它替换本地的选中项
        selectedFilterIds = new LinkedHashMap<>();
        // With an empty or null argument, selections start fresh. Otherwise the caller's map
        // object itself becomes the selection store.
        if (!StringUtils2.isMapEmpty(initFocusValueMap)) {
            selectedFilterIds = initFocusValueMap;
        }
        //清理本次的布局内容
        filterOptions.clear();
        // The rows are replaced only when updateRunnable runs after the fetch completes.
        loadFilters();
    }

    /**
     * 滚动到各分类当前选中的项
     */
    public void scrollToSelected() {
        if (selectedFilterIds != null) {
            Iterator<String> iterator = selectedFilterIds.keySet().iterator();
            while (iterator != null && iterator.hasNext()) {
                String key = iterator.next();
                String selectedId = selectedFilterIds.get(key);
                LinearLayout childLayout = (LinearLayout) findViewWithTag(key);
                // Categories with no selected id or no row are skipped. A missing button reaches
                // scrollToView as null, which it ignores.
                if (!TextUtils.isEmpty(selectedId) && childLayout != null) {
                    final LinearLayout detailLayout = (LinearLayout) childLayout
                            .findViewById(R.id.detail_Layout);
                    final HorizontalScrollView horizontalScrollView = (HorizontalScrollView) childLayout
                            .findViewById(R.id.horizontal_scroll_view);

                    TextView ellipsizeText = (TextView) detailLayout.findViewWithTag(selectedId);
                    scrollToView(horizontalScrollView, ellipsizeText);
                }
            }
        }
    }

	/**
	 * 进行筛选操作后 更新筛选页面内容
	 *
	 * @param focusValueMap 需要刷新的内容 包括文本和他的对应的key值
	 */
	public void updateFilterSelection(final Map<String, String> focusValueMap, final boolean isClick) {
		// An empty or null map is ignored and the current selection is kept. Otherwise the
		// caller's map becomes the selection store.
		if (!StringUtils2.isMapEmpty(focusValueMap)) {
			selectedFilterIds = focusValueMap;
            if (filterOptions != null) {
                Iterator<String> iterator = filterOptions.keySet().iterator();
                while (iterator != null && iterator.hasNext()) {
                    String key = iterator.next();
                    //每一类的关键词选项列表
                    ArrayList<FilterOption> options = filterOptions.get(key);
                    LinearLayout childLayout = (LinearLayout) findViewWithTag(key);
                    if (!StringUtils2.isListEmpty(options)) {
                        if (childLayout != null) {
                            // A click only restyles the existing buttons. Otherwise every option's
                            // selected flag is set to whether it matches the stored id, and the
                            // row is rebuilt. A category with no stored id keeps its old flags.
                            if (isClick) {//点击时只更新选中状态，否则重新填充选项
                                updateOptionHighlight(childLayout, options, key);
                            } else {
                                childLayout.setVisibility(View.VISIBLE);
                                String focusId = selectedFilterIds.get(key);
                                if (focusId != null) {
                                    for (FilterOption option : options) {
                                        option.selected = focusId.equals(option.id);
                                    }
                                }
                                fillOptions(childLayout, options, key);
                            }
                        }
                    } else {
                        // Rows of categories without options are removed without requesting a new
                        // layout pass.
                        removeViewInLayout(childLayout);
                    }
                }
            }
		}
	}

    /**
     * 触摸时设置或重置全局的触摸标记
     *
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so a down or up on any pointer matches. Returning
        // the superclass result lets the children still receive the touch.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                FlagHolder.reset();
                break;
            case MotionEvent.ACTION_DOWN:
                FlagHolder.set();
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The action is compared unmasked, so a pointer-up whose pointer index sits in the high
        // bits does not match ACTION_POINTER_UP.
        int r = event.getAction();
        int pointerId = event.getPointerId(0);
        // The event is consumed only when the first pointer has id 0.
        if (pointerId == 0) {
            switch (r) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_POINTER_UP:
                    FlagHolder.reset();
                    break;
            }
            return true;
        } else {
            return false;
        }
    }

	//筛选的数据结构类
	static class FilterOption {
		String id = null;
		String name = null;
		/**
		 * Read by fillOptions to decide which buttons start highlighted. It is set during parsing
		 * and by updateFilterSelection.
		 */
		boolean selected = false;
	}

	/******************* 具体子视图回调监听接口定义 ***********************/
	public void setFilterViewClickListener(FilterViewListener mClickListener) {
		this.filterListener = mClickListener;
	}

	/**
	 * ListFilterView点击事件监听接口
	 */
	public interface FilterViewListener {
		/**
		 * Receives 0 on success and -1 on failure, after the rows are rebuilt.
		 */
		public void onFilterLoaded(int loadStatus);
		/**
		 * Receives filterType and the live selection map, keyed by category, with option ids as
		 * values.
		 */
		public void onFilterChanged(int currType, Map<String, String> selectedfilterIds);
	}
}
