/*
 * Backs a list view with the children of one KIFileItem folder, drawing each row with a type icon
 * or cached thumbnail and switching between browsing and a multi-select mode. setData swaps the
 * shown folder and re-seeds the per-position selection map through init; tapping a folder row
 * calls setData, and backParent climbs back up. In select mode, taps flag positions in isSelected
 * and add or remove items in listForCopy, which getSelectedItem hands out. A long press or the
 * select strip turns that mode on and shows or hides copy, delete and paste controls held in
 * static fields of FileListFragment.
 */
package com.gallatia.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatia.sdk.util.ImageLoader;
import com.gallatia.fragment.FileListFragment;
import com.gallatia.sdk.util.Mime_type;
import com.gallatia.router.services.KIRouterService;
import com.gallatia.sdk.KIFileItem;
import com.gallatia.sdk.KILocalFileItem;
import com.gallatia.sdk.KISMBFileItem;
import com.gallatia.sdk.util.FILE_TYPE;
import com.gallatia.view.R;
import com.velbetix.demo.image.ImagePagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileProgressAdapter extends BaseAdapter {
	
	 /**
	  * Children of file as currently shown; a row position indexes both this list and isSelected.
	  */
	 List<KIFileItem> list;
	 KIFileItem file;
	 /**
	  * Items picked in select mode, in tap order; emptied when select mode starts and by
	  * clearSelectedList.
	  */
	 private List<KIFileItem> listForCopy = new ArrayList<KIFileItem>();
	 Context context;
	 /**
	  * Keyed by row position, not by item, so it only matches the rows after init has run for the
	  * current list.
	  */
	 public HashMap<Integer, Boolean> isSelected=  new HashMap<Integer, Boolean>();
	 
	 public void setListForCopy(List<KIFileItem> listForCopy) {
		this.listForCopy = listForCopy;
	}
	 
	 public List<KIFileItem>  getSelectedItem() {
		return listForCopy;
	}
	 
	 /**
	  * Turns select mode off and sets every position 0 to size-1 to false; an empty folder adds no
	  * keys, and keys from a longer earlier listing stay in the map.
	  */
	 private void init(){
		 setChechBoxMode(false);
		 for(int i=0;i<list.size();i++){
			 isSelected.put(i, false);
		 }
	 }
	 
	 public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	 
	 public KIFileItem getCurrentParent() {
		return file.getParent();
	}
	 
	 public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		this.isSelected = isSelected;
	}
	 
	 public KIFileItem getFile() {
			return file;
	 }
	 
	  /**
	   * Lists the children with listFiles() and resets selection but does not redraw, so callers
	   * such as backParent and the row click follow it with notifyDataSetChanged.
	   */
	  public void setData(KIFileItem li){
		  this.file=li;
		  list=li.listFiles();
		  init();
	  }
	  
	  public boolean  hasParent() {
		return file.getParent()!=null;
	}
	  
	/**
	 * Resets flags and positions through init, drops picked items, then redraws so the checkboxes
	 * are hidden again.
	 */
	public void clearSelectedList(){
		init();
		listForCopy.clear();
		notifyDataSetChanged();
	}
	  
	  public FileProgressAdapter(Context ct,KIFileItem li){
		 context=ct;
		 setData(li);  
		
	  }
	  ImageLoader imageLoader = new ImageLoader();
	  boolean isChechboxMode = false;
	  boolean isLongClick = false;
	  /**
	   * Scratch field shared by all rows; it only holds the last thumbnail read from a cache
	   * during getView.
	   */
	  Bitmap cachedBitmap = null;
	  public void setChechBoxMode(boolean isChechBoxMode){
		  this.isChechboxMode = isChechBoxMode;
	  }
	  
	  public void setLongClick(boolean isLongClick) {
			this.isLongClick = isLongClick;
			notifyDataSetChanged();
	  }
	  
	  /**
	   * At the root, where getParent is null, nothing changes and no redraw happens.
	   */
	  public void backParent(){
		  if(file.getParent()!=null){
			  setData(file.getParent());
			  notifyDataSetChanged();
		  }
	  }
	 /**
	  * Reloads the same folder and resets the selection to the new listing.
	  */
	 public void refresh(){
		 setChechBoxMode(false);
		 list = file.listFiles(false);
		 init();
		 notifyDataSetChanged();
	 }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the folder or its listing changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		 final FileListFragment.ViewHolderCd cd;
		// A recycled row keeps its holder in the tag, so the findViewById lookups run once per
		// inflated view.
		if(convertView==null){
			convertView=View.inflate(context, R.layout.newlist2, null);
			cd=new FileListFragment.ViewHolderCd();
			cd.rl_gx=(LinearLayout) convertView.findViewById(R.id.rl_gx);
			cd.tv_time=(TextView) convertView.findViewById(R.id.tv_pc2);
			cd.im=(ImageView) convertView.findViewById(R.id.im_list2);
			cd.cb=(CheckBox)convertView.findViewById(R.id.cb_gxxz);
			cd.ll_select=(LinearLayout) convertView.findViewById(R.id.ll_select);			
			convertView.setTag(cd);
		}else {
			cd=(FileListFragment.ViewHolderCd) convertView.getTag();
		}
		cd.tv_time.setText(list.get(position).getName());
		String path = list.get(position).getPath();
		// Folders get the folder icon; files are sorted by type from their path, and unknown types
		// get the fallback icon.
		if (this.list.get(position).isDir()) {
			cd.im.setImageBitmap(BitmapFactory.decodeResource(context
					.getResources(), R.drawable.ic_wenjian));
		}else {
			
			FILE_TYPE f_type = Mime_type.get_file_type(path);
			if (f_type == FILE_TYPE.IMG_FILE) {
				// The generic picture icon shows first and is replaced by a cached bitmap or by
				// setPreviewPic.
				cd.im.setImageBitmap(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_pic));
				
				// The checked button in FileListFragment.rg_c picks which cache is searched,
				// KISMBFileItem's or KILocalFileItem's; a missing key or a null value falls back
				// to setPreviewPic, and with neither button checked the placeholder stays.
				if (FileListFragment.rg_c.getCheckedRadioButtonId() == R.id.rd_gx) {
						if (KISMBFileItem.imageCache.containsKey(path)) {
							cachedBitmap = KISMBFileItem.imageCache.get(path);
							if (cachedBitmap != null) {
								cd.im.setImageBitmap(cachedBitmap);
							}else {
								this.list.get(position).setPreviewPic(cd.im);
							}
						}else {
							this.list.get(position).setPreviewPic(cd.im);
						}
				}else if(FileListFragment.rg_c.getCheckedRadioButtonId() == R.id.rd_nc){
						if (KILocalFileItem.imageCache.containsKey(path)) {
							cachedBitmap = KILocalFileItem.imageCache.get(path);
							if (cachedBitmap != null) {
								cd.im.setImageBitmap(cachedBitmap);
							}else {
								this.list.get(position).setPreviewPic(cd.im);
							}
						}else {
							this.list.get(position).setPreviewPic(cd.im);
						}
				}
			}else if(f_type == FILE_TYPE.TEXT_FILE){
				cd.im.setImageBitmap(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_txt));
			}else if(f_type == FILE_TYPE.AUDIO_FILE){
				cd.im.setImageBitmap(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_music));
			}else if(f_type == FILE_TYPE.MEDIA_FILE){
				cd.im.setImageBitmap(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_video));
			}else {
				cd.im.setImageBitmap(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.ic_weizhi));
			}
		}
		// Set before setChecked below, so restoring a recycled box also writes the same value back
		// into isSelected for this position.
		cd.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			 
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				 isSelected.put(position, isChecked); 
			}        
		    });
		if (FileListFragment.wjchoose) {
			// Unboxes the stored Boolean, which depends on init having put a key for this
			// position.
			cd.cb.setChecked(isSelected.get(position));
		}
		
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				FileListFragment.im_back.setVisibility(View.VISIBLE);
				Log.i("file","item=="+list.get(position).getPath());
				// Select mode: a folder cannot be picked while KIRouterService reports remote, so
				// its box is cleared and made unclickable.
				if(isChechboxMode){
				    if(list.get(position).isDir() && KIRouterService.isRemote()){
				    	cd.cb.setChecked(false);
				    	cd.cb.setClickable(false);
				    }else if(isSelected.get(position)!=null&&isSelected.get(position)){        //判断文件或文件夹是否被选中 true 选中   false 没选中
				    	isSelected.put(position, false);
				    	setIsSelected(isSelected);
				    	cd.cb.setChecked(false);
				    	listForCopy.remove(list.get(position));
				    	
				    }else {
				    	isSelected.put(position, true);
				    	setIsSelected(isSelected);
				    	cd.cb.setChecked(true);
				    	listForCopy.add(list.get(position));
				    	setListForCopy(listForCopy);			    
				    }
				}else {
					   // Browse mode: a folder opens in place; a local image opens the pager, and
					   // any other file opens through the item's open.
					   if(list.get(position).isDir()){
						  setData(list.get(position));
						  notifyDataSetChanged();
				       }else {
					      if(!KIRouterService.isRemote()){							
							FILE_TYPE f_type = Mime_type.get_file_type(list.get(position).getPath());
							if (f_type == FILE_TYPE.IMG_FILE) {
								String[] imgs = new String[list.get(position).getImages().size()];
								list.get(position).getImages().toArray(imgs);
								String[] remotepaths = new String[list.get(position).getBitMapPaths().size()];
								list.get(position).getBitMapPaths().toArray(remotepaths);
								// An smb image is shown from the external-storage path
								// com.gallatia.data/cache/ plus the file name instead of its
								// network path.
								if (list.get(position).getPath().startsWith("smb://")) {
									imageBrower(position, imgs, Environment.getExternalStorageDirectory().getPath()+"/com.gallatia.data/cache/"+list.get(position).getName(),remotepaths);
								}else {
									imageBrower(position, imgs, list.get(position).getPath(),remotepaths);
								}
							}else{
								list.get(position).open(context);
							}
				    	  }else {							
				    		  list.get(position).open(context);
				    	  }
				    }
				}
			}  	
		});	
		
		// Starts select mode: fresh readyForCopy, empty listForCopy, copy and delete shown, paste
		// hidden. Returning false leaves the long press unconsumed, so Android may still deliver
		// the click on release, which in select mode toggles this row.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				FileListFragment.readyForCopy=new ArrayList<KIFileItem>();
				FileListFragment.myListener.showMessage(1);
				cd.cb.setVisibility(View.VISIBLE);
				FileListFragment.cb_gx=true;
				isLongClick = true;
				isChechboxMode = true;
				cd.rl_gx.setClickable(false);
				listForCopy.clear();	
				FileListFragment.fl_fuzhi.setVisibility(View.VISIBLE);
				FileListFragment.shanchu_layout.setVisibility(View.VISIBLE);
				FileListFragment.zhantie_layout.setVisibility(View.GONE);
				FileListFragment.fuzhi_layout.setVisibility(View.VISIBLE);		
				notifyDataSetChanged();
				FileListFragment.wjchoose=true;
				return false;
			}
		});
		
		// Does the same as the long press from a plain tap, and also hides this row's strip at
		// once.
		cd.ll_select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FileListFragment.readyForCopy=new ArrayList<KIFileItem>();
					FileListFragment.myListener.showMessage(1);
					cd.ll_select.setVisibility(View.GONE);
					cd.cb.setVisibility(View.VISIBLE);
					FileListFragment.cb_gx=true;
					isLongClick = true;
					isChechboxMode = true;
					cd.rl_gx.setClickable(false);
					listForCopy.clear();
					FileListFragment.wjchoose=true;
					FileListFragment.fl_fuzhi.setVisibility(View.VISIBLE);
					FileListFragment.shanchu_layout.setVisibility(View.VISIBLE);
					FileListFragment.zhantie_layout.setVisibility(View.GONE);
					FileListFragment.fuzhi_layout.setVisibility(View.VISIBLE);		
					notifyDataSetChanged();		
				} 
		   });
		// Visibility is set from the flags on every bind, since a reused view may carry another
		// row's state.
		if(isChechboxMode){
			cd.cb.setVisibility(View.VISIBLE);				
		}else if(!isChechboxMode) {
			cd.cb.setVisibility(View.GONE);
			// isEmpty is true only when the listing has no rows, so outside select mode the box is
			// normally reset to unchecked.
			cd.cb.setChecked(isEmpty());
		}
		// The strip stays hidden once select mode has been started from either the long press or
		// the strip.
		if(isLongClick) {					
			cd.ll_select.setVisibility(View.GONE);
		}else if(!isLongClick) {
			cd.ll_select.setVisibility(View.VISIBLE);
		}
			return convertView;
	}
	/**
	 * Sends all image paths and remote paths to ImagePagerActivity, starting at the entry equal to
	 * path. With urls {a, b, c} and path b the index is 1; when path is absent, as can happen with
	 * the smb cache path, it stays 0.
	 */
	private void imageBrower(int position,String[] urls,String path,String[] remotepaths) {
		Intent intent = new Intent(context, ImagePagerActivity.class);
		intent.putExtra("images", urls);
		intent.putExtra("path", path);
		intent.putExtra("remotepaths", remotepaths);
		int po = 0;
		for (int i = 0; i < urls.length; i++) {
			if (path.equals(urls[i])) {
				po = i;
				break;
			}
		}
		intent.putExtra("image_index", po);		
		context.startActivity(intent);	
		System.gc();
	}	
}
