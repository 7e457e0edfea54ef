package com.evtetec.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * Helpers for fetching JSON and images from a server, computing md5 hashes
 * and reading values out of JSON objects.
 * 
 */
public class ParseUtil {
	
	private static final String CLASS_NAME = "Lena´s Utility";
	private static final int BUFFER_SIZE = 1024;
 
	/*
	 * get a JSONArray from the given url
	 */
	public static JSONArray getJSONArray(String url) {		
		JSONArray results = null;
		String message = getResponseMessage(url);
		if (message != null && !"".equals(message)) {
       	 	try {
				results = new JSONArray(new JSONTokener(message));
			} catch (JSONException ex) {
	      	    Log.e(CLASS_NAME, "The .json file might be incorrect");
	      	    ex.printStackTrace();
			}
		}
		return results; 
	}
	/*
	 * get a JSONObject from the given url
	 */
	public static JSONObject getJSONObject(String url) {

		String message = getResponseMessage(url);
		if (!message.equals("")) {
      		try {
      		       return new JSONObject(new JSONTokener(message));
      		} catch (JSONException ex) {
      			Log.e(CLASS_NAME, "The .json file might be incorrect");
      			ex.printStackTrace();
      		} 
   		}
		return null; 
	} 
	/*
	 * get the content from the given url
	 */
	private static String getResponseMessage(String url) {
		ByteArrayOutputStream serverResponse = new ByteArrayOutputStream();
		HttpURLConnection httpConnection = null;
		try {
			URL serverAddress = new URL(url);
			httpConnection = (HttpURLConnection)serverAddress.openConnection();
			InputStream inputStream = httpConnection.getInputStream();
			int byteCount = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			while ((byteCount = inputStream.read(buffer)) != -1) 
				serverResponse.write(buffer, 0, byteCount); 
			inputStream.close();
			
			return EncodingUtils.getString(serverResponse.toByteArray(), "utf-8");
		} catch (MalformedURLException malformed) {
			Log.e(CLASS_NAME, "Incorrect url");
			malformed.printStackTrace();
		} catch (IOException e) {
		     Log.e("Lenas",e.getMessage());
		     Log.e("lenas", "Error: Can't connect...");
		     e.printStackTrace();
		} finally {
			if (httpConnection != null) httpConnection.disconnect();
		}
		return ""; //returns a empty string
	}  

	/*
	 * Get a bitmap from a server path
	 */
	public static Bitmap setRemoteImage(String imgAddr) {
		Bitmap bmImg = null;
		if (imgAddr == null || "".equals(imgAddr))
			return bmImg;
		try {
			URL url = new URL(imgAddr);
			URLConnection conn;
			BufferedInputStream bis;
			InputStream is;
			conn = url.openConnection();
			conn.connect();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is, BUFFER_SIZE);
			bmImg = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (IOException e) {
			Log.e("Utility.setRemoteImage", e.toString());
		}
		return bmImg;
	}
	/*
	 * Create a html document with encoding
	 */
	public static String createHtmlDocWithEncoding(String body, String encoding){
		 return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + encoding + "\"></head><body>" + body + "</body></html>";
		

	}
	
	/**
     * Calculates the MD5 hashcode 
     * @param text A String containing MD5 text to return a md5 hash code
     * @return A String containing the hex value of the md5 description
     */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                String hexString = Integer.toHexString(0xff & b);
                while (hexString.length() < 2)
                    hexString = "0" + hexString;
                sb.append(hexString);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
    
    //***********************************  DATA GETTERS IN OBJ ********************************************

    /**
	 * Gets a String from a JSONObject. 
	 * Used to shorten code and add error handling.
	 * @param obj A JSONObject containing the value to get.
	 * @param key The key that corresponds to the value to get.
	 * @return The string if found, an empty string if not found.
	 */
	public static String getStringFromJSON(JSONObject obj, String key) {
		String output = "";
		try {
			output = obj.getString(key);
		} catch (Exception ex) {
			Log.e("CxClient", "An error ocurred getting a string from JSONObject: "+Log.getStackTraceString(ex));
		} 
		return output;
	}
	
	public static JSONObject getObjectFromJSON(JSONObject obj, String key) {
		JSONObject obj2 = null;
		try {
			obj2 = obj.getJSONObject(key);
		} catch (Exception ex) {
			Log.e("CxClient", "An error ocurred getting a object from JSONObject: "+Log.getStackTraceString(ex));
		}
		return obj2;
	}
	
	/**
	 * Gets an int from a JSONObject. 
	 * Used to shorten code and add error handling.
	 * @param obj A JSONObject containing the value to get.
	 * @param key The key that corresponds to the value to get.
	 * @return The int if it was found, -1 if it wasn't found.
	 */
	public static int getIntFromJSON(JSONObject obj, String key) {
		int output = -1;
		try {
			output = obj.getInt(key);
		} catch (Exception ex) {
			Log.e("CxClient", "An error ocurred getting an int from JSONObject: "+Log.getStackTraceString(ex));
		} 
		return output;
	}
	
	
	
	/**
	 * Gets a long from a JSONObject. 
	 * Used to shorten code and add error handling.
	 * @param obj A JSONObject containing the value to get.
	 * @param key The key that corresponds to the value to get.
	 * @return The long if it was found, -1 if it wasn't found.
	 */
	public static long getLongFromJSON(JSONObject obj, String key) {
		long output = -1;
		try {
			output = obj.getLong(key);
		} catch (Exception ex) {
			Log.e("CxClient", "An error ocurred getting a long from JSONObject: "+Log.getStackTraceString(ex));
		}
		return output;
	}
	
	/**
	 * Gets a double from a JSONObject. 
	 * Used to shorten code and add error handling.
	 * @param obj A JSONObject containing the value to get.
	 * @param key The key that corresponds to the value to get.
	 * @return The double if it was found, -1 if it wasn't found.
	 */
	public static double getDoubleFromJSON(JSONObject obj, String key) {
		double output = -1;
		try {
			output = obj.getDouble(key);
		} catch (Exception ex) {
			Log.e("CxClient", "An error ocurred getting a long from JSONObject: "+Log.getStackTraceString(ex));
		}
		return output;
	}
	
	public static boolean getBooleanFromJSON(JSONObject obj, String key) {
		boolean option = false;
		try {
			option = obj.getBoolean(key);
			
		} catch(Exception ex) {
			Log.e("CxClient","An error ocurred getting a long from JSONObject: "+Log.getStackTraceString(ex));
		}
		return option;
	}
	
	public static ArrayList<String> getStringArrayFromJSON(JSONObject obj, String key) {
		ArrayList<String> array = new ArrayList<String>();
		try {
			JSONArray jsArray = obj.getJSONArray(key);
			for(int i=0; i<jsArray.length(); i++) {
				array.add(jsArray.getString(i));
			}
		} catch (JSONException ex) {
			Log.e("CxClient", "An error ocurred getting a string array from JSONObject: "+Log.getStackTraceString(ex));
			ex.printStackTrace();
		}
		return array;
	}
	
	private static final String EMAIL_REGEXP = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"; 
	
	//return true if the email is correct or false if not
	public static boolean isValidEmailAddress(String email) {
		if (email!=null)
			return email.matches(EMAIL_REGEXP);
		else
			return false;
	}
	
	public static String getSafeFileString(String aTarget){
	    aTarget = aTarget.trim();
	    aTarget = aTarget.replace("/", "_");
	    aTarget = aTarget.replace(".", "_");
	    aTarget = aTarget.replace("@", "_");
	    aTarget = aTarget.replace(":", "_");
	    aTarget = aTarget.replace("%20", "_");
	    aTarget = aTarget.replace(" ", "_");
	    
	    return aTarget.trim();
	    
	}
	
	
}
