package com.alviza.utils;

public class FunctionConfig {
	
	/** 
	 * program exit ,is keep background Sevice? 
	 */
	private boolean isKeepService = false;
	private int version = 20161011;	

	/**
	 * when the program exits, is the background Sevice kept? default value is false
	 * @return
	 */
	public boolean getIsKeepService() {
		return isKeepService;
	}

	/**
	 * get the sdk api control version
	 * @return
	 */
	public int getVersion(){
		return version;
		
	}

}
