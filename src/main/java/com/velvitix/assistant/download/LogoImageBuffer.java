/*
 * Process-wide singleton that keeps logo bitmaps keyed by URL in a list ordered by use, with the
 * most recently used entry at the end. SetBmp and GetBmp both move a matched entry to the end.
 * recycleMemory evicts from the front once the list holds more than 20 entries and recycles the
 * evicted bitmaps. Bitmaps sit behind soft references, so the garbage collector may clear them,
 * and a lookup can then return null.
 */
package com.velvitix.assistant.download;

import android.graphics.Bitmap;

import com.velvitix.assistant.log.MyLog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogoImageBuffer {
	
	private static LogoImageBuffer buffer;
	private Map<String, SoftReference<Bitmap>> imageCache=Collections.synchronizedMap(new HashMap<String,SoftReference<Bitmap>>());
	public static Map<String, Bitmap> bmpmap=null;
	/**
	 * Static list whose order records use: index 0 holds the least recently stored or read entry.
	 */
	private static List<LogoBitmap> bmplist=new ArrayList<LogoBitmap>();
	
	public static LogoImageBuffer getInstance(){
		if(buffer==null){
			buffer = new LogoImageBuffer();
		}
		return buffer;
	}
	
	/**
	 * Trims the list first, then moves any entry for this URL to the end. If that entry's bitmap
	 * is still live and not recycled, the old bitmap is kept and bmp is not stored.
	 */
	public void SetBmp(String bmpurl,Bitmap bmp){
		MyLog.i("LogoImageBuffer", "==LogoImageBuffer==--------SetBmp---------==bmpurl="+bmpurl);
		if(bmplist==null){
			bmplist=new ArrayList<LogoBitmap>();
		}
		try {
			recycleMemory();
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogoBitmap lb=null;
		for(int i=0;i<bmplist.size();i++){
			if(bmplist.get(i).bmpurl!=null&&bmplist.get(i).bmpurl.equals(bmpurl)){
				lb= bmplist.remove(i);
				break;	
			}
		}
		// A new entry is made when no entry exists for the URL or when the old one was cleared by
		// the collector or recycled.
		if(lb==null||lb.bmpReference.get()==null||lb.bmpReference.get().isRecycled()){
			lb=new LogoBitmap(bmpurl, new SoftReference<Bitmap>(bmp));
		}
		bmplist.add(lb);
		
	}
	
	/**
	 * A hit is removed and appended again, which marks it as most recent. A miss, or a cleared
	 * soft reference, returns null.
	 */
	public Bitmap GetBmp(String bmpurl){
		MyLog.i("LogoImageBuffer", "==LogoImageBuffer==GetBmp==bmpurl="+bmpurl);
		LogoBitmap hd=null;
		for(int i=0;i<bmplist.size();i++){
			if(bmplist.get(i).bmpurl!=null&&bmplist.get(i).bmpurl.equals(bmpurl)){
				hd=bmplist.remove(i);
				break;
			}
		}
		for(int
				i=0;i<bmplist.size();i++){
			MyLog.i("LogoImageBuffer", "==LogoImageBuffer==bmplist="+bmplist.get(i).bmpurl);
		}
		
		Bitmap bm=null;
		if(hd!=null){
			bmplist.add(hd);
			bm=hd.bmpReference.get();
		}
		return bm;
	}
	
	/**
	 * Recycles every live bitmap and empties the list. Bitmaps handed out earlier must not be
	 * drawn after this.
	 */
	public void clearAllMemoryCache() throws Exception{
		MyLog.i("LogoImageBuffer", "==LogoImageBuffer==clearAllMemoryCache==bmplist.size()="+bmplist.size());
		for(int i=0;i<bmplist.size();i++){
			LogoBitmap logbmp=  bmplist.get(i);
			if(logbmp.bmpReference!=null){
				Bitmap bmp=logbmp.bmpReference.get();
				if(bmp!=null&&!bmp.isRecycled()){
					bmp.recycle();
				}
			}
		}
		bmplist.clear();
	}
	
	/**
	 * Eviction starts at index 0, so the least recently used entries go first, and each live
	 * bitmap removed is recycled.
	 */
	public void recycleMemory() throws Exception{
		MyLog.i("LogoImageBuffer", "==LogoImageBuffer==recycleMemory==bmplist.size()="+bmplist.size());
		if(bmplist.size()>20){
			for(int i=0;i<bmplist.size()-20;i++){
				LogoBitmap logbmp=bmplist.remove(0);
				Bitmap bmp=logbmp.bmpReference.get();
				if(bmp!=null&&!bmp.isRecycled()){
					bmp.recycle();
				}
			}
		}
		MyLog.i("LogoImageBuffer", "==LogoImageBuffer==recycleMemory===end==bmplist.size()="+bmplist.size());
	}
	
	
	/**
	 * Pairs a URL with a soft reference to its bitmap.
	 */
	class LogoBitmap{
		public SoftReference<Bitmap> bmpReference;
		public String bmpurl;
		public LogoBitmap(String url, SoftReference<Bitmap> bmp){
			this.bmpurl=url;
			this.bmpReference=bmp;
		}
	}
	
}
