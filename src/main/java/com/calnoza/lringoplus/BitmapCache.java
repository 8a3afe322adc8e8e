/*
 * Holds bitmaps by string key and keeps a running byte total of them. Once the total passes the
 * limit, the constructor's quarter of the maximum heap, it evicts the least recently used entries.
 */
package com.calnoza.lringoplus;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {
	
	/**
	 * Access order moves a key to the end on each get or put, so iteration starts at the least
	 * recently used entry.
	 */
	private Map cache = Collections.synchronizedMap(
    	    new LinkedHashMap(10,1.5f,true)//Last argument true for LRU ordering
    	    );
    private long size = 0;//current allocated size
    private long limit = 1000000;//max memory in bytes

    public BitmapCache(){
        //use 25% of available heap size
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }

    public void setMaxSize(long new_limit){
        limit = new_limit;
    }

    //evicts least recently used entries until the size fits the limit
    private void trimToSize(){
        if(size <= limit) return;
        Iterator imageIterator = cache.entrySet().iterator();
        while(imageIterator.hasNext()){
          Map.Entry imageEntry = 
            (Map.Entry)imageIterator.next();
          // Each removal subtracts that bitmap's bytes, and the loop stops as soon as the total
          // fits; a bitmap larger than the whole limit is itself evicted.
          size -= sizeOf((Bitmap)imageEntry.getValue());
          imageIterator.remove();
          if(size <= limit) break;
        }
    }
    
    public synchronized void clearCache(){
        try{
            cache.clear();
            size = 0;
        } catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    public synchronized Bitmap get(String key) {
           try {
               if(!cache.containsKey(key)) return null;
               return (Bitmap) cache.get(key); 
           }catch(NullPointerException ex){
               ex.printStackTrace();
               return null;
           }
        }
    
    /**
     * Counts bytes per row times the number of rows; a null bitmap counts as 0.
     */
    long sizeOf(Bitmap bitmap){
        if(bitmap == null) return 0;
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public synchronized void put(String key, Bitmap bitmap ){
        try{
        	// Before a key is replaced, the old bitmap's size is subtracted so that it is not
        	// counted twice.
        	if(cache.containsKey(key)) size -= sizeOf( 
        			(Bitmap)cache.get(key));
            cache.put(key, bitmap);
            size += sizeOf(bitmap);
            trimToSize();
        }catch(Throwable th){
        	th.printStackTrace();
        }
    }
}
