/*
 * Holds one traffic snapshot: received (rx) and transmitted (tx) counters for a single uid, for
 * mobile data and for all interfaces, together with a timestamp, the reset time, and the app's
 * name and icon for display. Unlike the other model classes it is not Serializable, and its
 * Drawable field could not be serialized anyway. Nothing here computes deltas or checks that the
 * counters fit together.
 */
package com.velvitix.assistant.model;

import android.graphics.drawable.Drawable;

public class TrafficInfo {
	private long date;
    private int uid;
	private long reset_date;	//重启时间
	/**
	 * Only bytes are kept per uid, while the mobile and total groups below keep both bytes and
	 * packets.
	 */
	private long uidrxbytes;
	private long uidtxbytes;
	private long mobilerxbytes;
	private long mobilerxpackets;
	private long mobiletxbytes;
	private long mobiletxpackets;
	private long totalrxbytes;
	private long totalrxpackets;
	private long totaltxbytes;
	private long totaltxpackets;
	
    /**
     * Public and also exposed through a getter and setter, so it can be changed either way.
     * Because it starts as an empty string, getAppName returns null only after an explicit
     * setAppName(null).
     */
    public String appName = "";
    /**
     * Starts null, so code that draws it must handle the case where no icon was set.
     */
    public Drawable appIcon = null;
    
    public long getDate(){
    	return date;
    }
    
    public void setDate(long date){
    	this.date = date;
    }
    
    public int getUid(){
    	return uid;
    }
    
    public void setUid(int uid){
    	this.uid = uid;
    }
    
    public long getReset_date(){
    	return reset_date;
    }
    
    public void setReset_date(long reset_date){
    	this.reset_date = reset_date;
    }
    
    public long getUidrxbytes(){
    	return uidrxbytes;
    }
    
    public void setUidrxbytes(long uidrxbytes){
    	this.uidrxbytes = uidrxbytes;
    }
    
    public long getUidtxbytes(){
    	return uidtxbytes;
    }
    
    public void setUidtxbytes(long uidtxbytes){
    	this.uidtxbytes = uidtxbytes;
    }
    
    public long getMobilerxbytes(){
    	return mobilerxbytes;
    }
    
    public void setMobilerxbytes(long mobilerxbytes){
    	this.mobilerxbytes = mobilerxbytes;
    }
    
    public long getMobilerxpackets(){
    	return mobilerxpackets;
    }
    
    public void setMobilerxpackets(long mobilerxpackets){
    	this.mobilerxpackets = mobilerxpackets;
    }
    
    public long getMobiletxbytes(){
    	return mobiletxbytes;
    }
    
    public void setMobiletxbytes(long mobiletxbytes){
    	this.mobiletxbytes = mobiletxbytes;
    }

    public long getMobiletxpackets(){
    	return mobiletxpackets;
    }
    
    public void setMobiletxpackets(long mobiletxpackets){
    	this.mobiletxpackets = mobiletxpackets;
    }
    
    public long getTotalrxbytes(){
    	return totalrxbytes;
    }
    
    public void setTotalrxbytes(long totalrxbytes){
    	this.totalrxbytes = totalrxbytes;
    }
    
    public long getTotalrxpackets(){
        return totalrxpackets;
    }

    public void setTotalrxpackets(long totalrxpackets){
        this.totalrxpackets = totalrxpackets;
    }
    
    public long getTotaltxbytes(){
    	return totaltxbytes;
    }
    
    public void setTotaltxbytes(long totaltxbytes){
    	this.totaltxbytes = totaltxbytes;
    }
    
    public long getTotaltxpackets(){
    	return totaltxpackets;
    }
    
    public void setTotaltxpackets(long totaltxpackets){
    	this.totaltxpackets = totaltxpackets;
    }
    
    public String getAppName(){
    	return appName;
    }
    
    public void setAppName(String appName){
    	this.appName = appName;
    }
    
    public Drawable getAppIcon(){
    	return appIcon;
    }
    
    public void setAppIcon(Drawable appIcon){
    	this.appIcon = appIcon;
    }
}
