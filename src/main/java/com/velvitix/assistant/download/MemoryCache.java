/*
 * Singleton bitmap cache keyed by id, using the same list ordered by use as the logo buffer, with
 * the newest entry at the end and soft references to the bitmaps. Before each insert, put trims
 * the list by total bytes against limit, which is one eighth of the maximum heap, and then by
 * entry count against maxImg. get and put are synchronized on the instance. Evicted entries are
 * dropped from the list without recycling their bitmaps.
 */
package com.velvitix.assistant.download;

import android.graphics.Bitmap;

import com.velvitix.assistant.log.MyLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryCache {
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));//Last argument true for LRU ordering
	/**
	 * Replaced in the constructor by one eighth of the maximum heap.
	 */
	private long limit = 1000000; // 1MB
	private static MemoryCache memoryCache;
	/**
	 * Static list ordered by use, with the least recently used entry at index 0.
	 */
	private static List<LogoSmallBitmap> bmplist=new ArrayList<MemoryCache.LogoSmallBitmap>();
	/**
	 * Maximum entry count, derived from limit at construction.
	 */
	private long maxImg=0;
	
	private MemoryCache(){
		//use 1/8 of the maximum heap size
		setLimit(Runtime.getRuntime().maxMemory()/8);
		// Assumes about 200 KiB per image. A 64 MiB heap gives a limit of 8388608 bytes, and
		// 8388608 / 204800 truncates to 40 images.
		maxImg=limit/(200*1024);
	}
	
	public static MemoryCache getInstance(){
		if(memoryCache==null){
			memoryCache = new MemoryCache();
		}
		return memoryCache;
	}
	
	public void setLimit(long new_limit){
		limit=new_limit;
	}

	/**
	 * A matched entry is taken out and put back at the end only if its bitmap is still live and
	 * not recycled. Otherwise it stays out, so a dead entry is dropped on lookup and null is
	 * returned.
	 */
	public synchronized Bitmap get(String id){
		if(id==null){
			return null;
		}
		if(bmplist==null){
			bmplist=new ArrayList<MemoryCache.LogoSmallBitmap>();
		}
		LogoSmallBitmap hd=null;
		for(int i=0;i<bmplist.size();i++){
			if(bmplist.get(i)!=null&&bmplist.get(i).bmpurl!=null&&bmplist.get(i).bmpurl.equals(id)){
				hd=bmplist.remove(i);
				break;
			}
		}
		MyLog.i("MemoryCache", "==MemoryCache==GetBmp==size:"+bmplist.size()+",===limit:"+limit+",==maxImg:"+maxImg);
		if(hd!=null&&hd.bmpReference!=null&&hd.bmpReference.get()!=null&&!hd.bmpReference.get().isRecycled()){
			bmplist.add(hd);//put 'me' on top
			return hd.bmpReference.get();
		}else{
			return null;
		}
	}

	/**
	 * Null ids or bitmaps are ignored. An exception while trimming is printed, and the insert
	 * still goes ahead.
	 */
	public synchronized void put(String id, Bitmap bitmap){
		if(id==null||bitmap==null){
			return;
		}
		if(bmplist==null){
			bmplist=new ArrayList<MemoryCache.LogoSmallBitmap>();
		}
		try {
			checkSize();
			clearMemoryCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogoSmallBitmap lb=null;
		for(int i=0;i<bmplist.size();i++){
			if(bmplist.get(i)!=null&&bmplist.get(i).bmpurl!=null&& bmplist.get(i).bmpurl.equals(id)){
				lb= bmplist.remove(i);
				break;	
			}
		}
		// An existing live entry for the id is kept, and the new bitmap is then not stored.
		if(lb==null||lb.bmpReference.get()==null||lb.bmpReference.get().isRecycled()){
			lb=new LogoSmallBitmap(id, new SoftReference<Bitmap>(bitmap));
		}
		bmplist.add(lb);
	}
	
	/**
	 * Removes the oldest entry while the summed byte size is over limit and the list is not empty.
	 * getImageSize is recomputed on every pass.
	 */
	private synchronized void checkSize() {
		while (getImageSize() > limit&&bmplist.size()>0){
			LogoSmallBitmap lsb= bmplist.remove(0);//least recently accessed item will be the first one iterated  
			if(lsb!=null&&lsb.bmpReference!=null){
				Bitmap bmp=lsb.bmpReference.get();
				if(bmp!=null&&bmp.isRecycled()!=true){
					System.gc();
				}
			}
		}
	}
	
	/**
	 * Counts only referents that are still live, so entries the collector has cleared add nothing
	 * to the total.
	 */
	public int getImageSize(){
		int total=0;
		for(LogoSmallBitmap sbitmap:bmplist){
			if(sbitmap.bmpReference!=null&&sbitmap.bmpReference.get()!=null){
				MyLog.i("MemoryCache", "==SmallBitmap===="+sbitmap.bmpReference.get());
				total+=getSizeInBytes(sbitmap.bmpReference.get());
			}
		}
		MyLog.i("MemoryCache", "==MemoryCache===="+("total:"+total));
		return total;
	}
	
	public void clear() {
	}
	
	/**
	 * Empties the list without recycling any bitmap.
	 */
	public synchronized void clearAllMemoryCache() throws Exception{
		MyLog.i("MemoryCache", "==clearAllMemoryCache====");
		for(int i=0;i<bmplist.size();i++){
			LogoSmallBitmap lsb=bmplist.get(i);
			if(lsb.bmpReference!=null){
				Bitmap bmp=lsb.bmpReference.get();
				if(bmp!=null&&bmp.isRecycled()!=true){
					System.gc();
				}
			}
		}
		bmplist.clear();
	}
	
	/**
	 * Removes entries from index 0, the least recently used, while the count is above maxImg.
	 */
	public synchronized void clearMemoryCache() throws Exception{
		if(bmplist.size()>maxImg){
			for(int i=0;i<bmplist.size()-maxImg;i++){
				LogoSmallBitmap lsb=bmplist.remove(0);
				if(lsb!=null&&lsb.bmpReference!=null){
					Bitmap bmp=lsb.bmpReference.get();
					if(bmp!=null&&bmp.isRecycled()!=true){
						System.gc();
					}
				}
			}
		}
	}
	
	/**
	 * Uses bytes per row times row count. For example, a 100×100 ARGB_8888 bitmap has 400 bytes
	 * per row, so 400 × 100 = 40000 bytes.
	 */
	private long getSizeInBytes(Bitmap bitmap) {
        if(bitmap == null)
            return 0;
        return bitmap.getRowBytes() * bitmap.getHeight();
	}
	
	/**
	 * Pairs an id with a soft reference to its bitmap.
	 */
	class LogoSmallBitmap{
		public SoftReference<Bitmap> bmpReference;
		public String bmpurl;
		public int count;
		public LogoSmallBitmap(String url, SoftReference<Bitmap> bmp){
			this.bmpurl=url;
			this.bmpReference=bmp;
		}
	}
}
