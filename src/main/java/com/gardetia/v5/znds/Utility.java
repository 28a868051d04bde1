/*
 * Static helpers used by the app: recursive copy and move of files and directories, extraction of
 * assets into a filesystem path, first-run flags in the multi-process "config" preferences, a
 * channel meta-data lookup, free-space queries and process-name lookup. Most methods catch their
 * own exceptions, print or ignore them, and return a default such as false, null or 0, so callers
 * must check results rather than expect exceptions.
 */
package com.gardetia.v5.znds;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class Utility {
	
    /**
     * Creates only the parent directories of the given path: for "/a/b/c.apk" it creates "/a/b",
     * not a directory named c.apk.
     */
    public static synchronized void makeDirs(String fileName) {
        try {
            File f = new File(fileName);
            File parent = f.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Mirrors a directory tree recursively, copying files in 1 KB chunks. Any exception ends the
     * whole copy at that point, leaving a partial copy. The recursive calls re-enter the
     * Utility.class lock, which Java allows.
     */
    public static synchronized void copyDir(File dir_src,File dir_des) {
    	  int byteread = 0; 
    try {
    	
    		if (dir_src.isDirectory()) {
    	           if(!dir_des.exists())dir_des.mkdirs();
    				for(String f : dir_src.list()){
    					File file1 = new File(dir_src, f);
    				    File file2 =new File(dir_des,f);
    					copyDir(file1,file2);
    				}
    			  } else {
    			      Log.e("",dir_des.getPath());
    			      try (InputStream in=new FileInputStream(dir_src);
    				  OutputStream out=new FileOutputStream(dir_des)) {
    				  byte[] buffer = new byte[1024]; 
    				  while ( (byteread= in.read(buffer))>0) {
    					out.write(buffer, 0, byteread);
    				  }
    			      }
    			  }
    } catch (Exception e) {
        e.printStackTrace();
    }
    }
    /**
     * Moves children first, then deletes the source directory; File.delete refuses non-empty
     * directories, so the source stays if any child failed to move. The renameTo result is
     * ignored.
     */
    public static synchronized void moveDir(File dir_src,File dir_des) {
        try {
        	
        		if (dir_src.isDirectory()) {
        	           if(!dir_des.exists())dir_des.mkdirs();
        				for(String f : dir_src.list()){
        					File file1 = new File(dir_src, f);
        				    File file2 =new File(dir_des,f);
        					moveDir(file1,file2);
        				}
        			    dir_src.delete();
        			  } else {
        				 dir_src.renameTo(dir_des);
        			  }
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
    public static String getDefaultSDPath(Context context) {
    	 return context.getFilesDir().getAbsolutePath();
    }

	/**
	 * Returns true until ClearFirstRun stores false for the same flag, and returns false if
	 * reading the preferences throws.
	 */
	public static boolean GetFirstRun(Context context, String Flag)
	{
		boolean first = false;
		try
		{
			 first = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).getBoolean(Flag,true);
		}
		catch(Exception e)
		{
			
		}
		return first;
	}
	
	public static void ClearFirstRun(Context context, String Flag) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_MULTI_PROCESS).edit();
			// commit writes synchronously, so the cleared flag is on disk before this returns.
			editor.putBoolean(Flag, false).commit();
		} catch (Exception e) {
		}
	}

	/**
	 * Stays null until GetMetaData finds a channel value; a missing value leaves the previous one
	 * in place.
	 */
	public static String mChannel;
	public static void GetMetaData(Context context)
	{
		// If the application has no meta-data bundle, getString throws and the exception is only
		// printed.
		try{ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		String value = appInfo.metaData.getString("UMENG_CHANNEL");
		Log.e("","GetMetaData UMENG_CHANNEL = " + value);
		
		if (value != null) {
			mChannel = value;
		}}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Writes to path/assets_name, so "a/b.apk" with path "/files" becomes "/files/a/b.apk" and the
	 * directory "/files/a" must already exist. Returns true only after the full copy.
	 */
	public static boolean copyAssetData(Context context,String assets_name,String path) 
	{
		
		  boolean res=false;
		  Log.e("","copyAssetData " + assets_name +" " + path);
		  try(InputStream inputStream = context.getAssets().open(assets_name);
		   FileOutputStream fileOutputStream = new FileOutputStream(path +  File.separator + assets_name)){
		   byte[] buffer = new byte[10 * 1024];
		   int count;
		   while ((count = inputStream.read(buffer)) > 0) {
		    fileOutputStream.write(buffer, 0, count);
		   }
		   
		   res=true;
		  }catch(IOException e)
		  {
		      e.printStackTrace();
		  }
		  return res;
	}
	/**
	 * Walks an asset directory recursively; an empty assets_dir means the asset root, and each
	 * entry is copied under the same relative path inside path.
	 */
	public static void copyAssetsDir(Context context,String assets_dir,String path) 
	{
	    try {
	    	
	    	  for (String filename : context.getAssets().list(assets_dir)) {
	    		   InputStream inputStream = null; 
	    		   String assetPath;
	    		  if(assets_dir.isEmpty())
	    		   assetPath = filename;
	    		  else
	    		   assetPath = assets_dir + File.separator + filename;
	    		  try{
	    			  // an entry that can be opened is a file, otherwise it is a directory
	    			  inputStream = context.getAssets().open(assetPath);
	    			  inputStream.close();
	    		 			    		   
		    		  Log.e("","create assets file " + assetPath);
		    		  copyAssetData(context,assetPath,path);
		    	  }
		    	 catch(Exception e)
		    	 {	
		    		  // The matching directory is created before recursing so later copyAssetData
		    		  // calls have somewhere to write.
		    		  File file = new File(path + File.separator + assetPath);
		    		  if(!file.exists() || !file.isDirectory())
		    		  {
		    			  file.mkdirs();
		    		  }
		    		  
		    		  Log.e("","create assets dir " + assetPath);
		    		  copyAssetsDir(context,assetPath,path);
		    	 }
	    		 
	    	  }
	    } catch (IOException e) {
	              e.printStackTrace();
	    } 
	}
	
	
	public static long GetSpace(String filepath) {
		try {
			StatFs stat = new StatFs(filepath);
			// Both values are widened to long before multiplying, so the product does not overflow
			// int: 1000 blocks of 4096 bytes gives 4,096,000 bytes.
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long availableSize = availableBlocks * blockSize;
			Log.e("TAG", "GetSpace size :" + filepath  + "/" + availableSize);
			return availableSize;
		} catch (Exception e) {
			return 0;
		}
	}
	/**
	 * Returns null when the running-process list is unavailable or no entry has this pid.
	 */
	public static String getProcessName(Context cxt, int pid) {  
	    ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();  
	    if (runningApps == null) {  
	        return null;  
	    }  
	    for (RunningAppProcessInfo procInfo : runningApps) {  
	        if (procInfo.pid == pid) {  
	            return procInfo.processName;  
	        }  
	    }  
	    return null;  
	}

    public static long GetSDFreeSize(String filepath) 
    { 
        try{

		 File path = new File(filepath);     
		 StatFs sf = new StatFs(path.getPath());     
		 long blockSize = sf.getBlockSize();     
		 long freeBlocks = sf.getAvailableBlocks();     
		 // Integer division truncates: 1000 blocks of 4096 bytes is 4,096,000 bytes, then 4000
		 // after the first division, then 3.
		 return (freeBlocks * blockSize)/1024 /1024; //单位MB 
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            return 0;
        }
    } 

}
