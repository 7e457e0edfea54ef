/*
 * Collects the advertising id and limit-ad-tracking state on a background thread and serves them,
 * together with a root check, through a lazily created singleton. The constructor stores the
 * context, fetches the shared map from SwrveUtilsInfo and starts gidaThread. That thread reads
 * AdvertisingIdClient through reflection, so the library is needed only at run time, and posts the
 * result to a Handler on its own Looper, which writes it into SwrveUtilsInfo and then quits the
 * loop. Since utilsInfo is the very map SwrveUtilsInfo holds, gida() and isLat() see those writes.
 * setContext must run before instance() so the constructor and the thread have a context.
 */
package com.evtetec.dcpi.swrveutils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SwrveUtilsPlugin {

	private static final String TAG = "SwrveUtils";
	/**
	 * Static, so every instance and gidaThread share it; the constructor and both setContext
	 * overloads overwrite it.
	 */
	static Context _context;

	static SwrveUtilsPlugin instance;
    /**
     * Holds the same map object that SwrveUtilsInfo.getUtilsInfo returns, so writes from
     * SwrveUtilsInfo.setGida and setIsLat show up through it.
     */
    private static Map<String, Object> utilsInfo;
	private boolean debugLogging;

    /**
     * Created with each instance but started only by the constructor after _context is set,
     * because getAdInfo reads _context.
     */
    Thread gidaThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Looper.prepare must come before the no-argument Handler is built, since that Handler
            // binds to the current thread's Looper and its constructor throws without one.
            Looper.prepare();
            Handler handler = new Handler() {
                public void handleMessage(final Message msg) {
                    Bundle bundle = msg.getData();
                    String gida = bundle.getString(SwrveUtilsInfo.GIDA);
                    int isLat = bundle.getInt(SwrveUtilsInfo.ISLAT);
                    // When the lookup failed no id is written, leaving any earlier GIDA in place;
                    // isLat is stored in both cases.
                    if(isLat != SwrveUtilsInfo.isLatException) {
                        SwrveUtilsInfo.setGida(SwrveUtilsPlugin._context, gida);
                    } else {
                        Log.d(TAG, "isLat Exception, no GIDA available");
                    }

                    SwrveUtilsInfo.setIsLat(SwrveUtilsPlugin._context, isLat);
                    // Quitting after this single message ends Looper.loop below and lets the
                    // thread finish.
                    Looper.myLooper().quit();
                }
            };
            // Read here, off the main thread, as the advertising id client requires.
            HashMap<String, Object> adInfo = getAdInfo();
            Bundle bundle = new Bundle();
            // On failure paths adInfo has no GIDA entry, so a null string goes into the bundle;
            // ISLAT is put on every path, so the Integer cast and unboxing on the next line always
            // get a value.
            bundle.putString(SwrveUtilsInfo.GIDA, (String) adInfo.get(SwrveUtilsInfo.GIDA));
            bundle.putInt(SwrveUtilsInfo.ISLAT, (Integer) adInfo.get(SwrveUtilsInfo.ISLAT));
            Message message = handler.obtainMessage();
            message.setData(bundle);
            // The message is queued before loop starts and is then handled by that loop on this
            // same thread.
            handler.sendMessage(message);
            Looper.loop();
        }
    });

    public SwrveUtilsPlugin(Context context){
        _context = context;
        utilsInfo = getUtilsInfo();
        gidaThread.start();
    }

    /**
     * Each class and method is found by name and called reflectively; any failure, including a
     * missing class or an exception thrown inside the call, is logged and yields ISLAT =
     * isLatException with no GIDA. For example, when isLimitAdTrackingEnabled returns true the map
     * holds the id and ISLAT = 1.
     */
    public HashMap<String, Object> getAdInfo() {
        HashMap<String, Object> adInfo = new HashMap<String, Object>();
        try {
            Class<?> adVClassObject = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdInfo = adVClassObject.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
            // Invoked with a null receiver because getAdvertisingIdInfo is a static method.
            Object advertisingInfo = getAdInfo.invoke(null, _context);
            Class<?> adVInfoClassObject = advertisingInfo.getClass();
            Method getId = adVInfoClassObject.getDeclaredMethod("getId");
            String adInfoId = (String) getId.invoke(advertisingInfo);
            Method getEnabled = adVInfoClassObject.getDeclaredMethod("isLimitAdTrackingEnabled");
            boolean isLatEnabled = (boolean) getEnabled.invoke(advertisingInfo);

            Log.d(TAG, "[GIDA] adInfoId -> " + adInfoId);
            adInfo.put(SwrveUtilsInfo.GIDA, adInfoId);

            if (isLatEnabled) {
                adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatEnabled);
            } else {
                adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatDisabled);
            }

        } catch (ClassNotFoundException cnfEx) {
            Log.e(TAG, "[GIDA] ClassNotFoundException. AdvertisingIdClient not available: " + cnfEx.getMessage() + String.valueOf(cnfEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (SecurityException sEx) {
            Log.e(TAG, "[GIDA] SecurityException. AdvertisingIdClient not available: " + sEx.getMessage() + String.valueOf(sEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (NoSuchMethodException nsEx) {
            Log.e(TAG, "[GIDA] NoSuchMethodException. AdvertisingIdClient not available: " + nsEx.getMessage() + String.valueOf(nsEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (IllegalArgumentException iaEx) {
            Log.e(TAG, "[GIDA] IllegalArgumentException. AdvertisingIdClient not available: " + iaEx.getMessage() + String.valueOf(iaEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (IllegalAccessException iaEx) {
            Log.e(TAG, "[GIDA] IllegalAccessException. AdvertisingIdClient not available: " + iaEx.getMessage() + String.valueOf(iaEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (InvocationTargetException itEx) {
            Log.e(TAG, "[GIDA] InvocationTargetException. AdvertisingIdClient not available: " + itEx.getMessage() + String.valueOf(itEx.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);

        } catch (Exception ex) {
            Log.e(TAG, "[GIDA] AdvertisingIdClient not available: " + ex.getMessage() + String.valueOf(ex.getCause()));
            adInfo.put(SwrveUtilsInfo.ISLAT, SwrveUtilsInfo.isLatException);
        }
        return adInfo;
    }

    /**
     * Sets the application context for us to use.
     * @param activity the containing activity
     */
    public static void setContext(Activity activity) {
        // Keeps the application context instead of the activity, so the static field does not hold
        // the activity alive.
        _context = activity.getApplicationContext();
	}

    public static void setContext(Context serviceContext) {
        _context = serviceContext;
    }

   	/**
	 * Returns an instance of the plugin
	 * */
	public static SwrveUtilsPlugin instance() {
		// The first call fixes which _context the singleton and its collection thread use.
		if (instance == null){
			instance = new SwrveUtilsPlugin(_context);
		}
		return instance;
	}

	/**
	 * Returns whether debug logging is enabled.
	 */
	public boolean get(){
		return debugLogging;
	};
	
	/**
	 * Show more detailed logs in the Android console for Swrve log tag<br/>
	 * <strong>Only use for debugging purposes</strong>
	 */
	public void setDebugLogging(boolean enableDebugLogging){
		this.debugLogging = enableDebugLogging;
	}
	
	
	public static Map<String, Object> getUtilsInfo() {
        if (utilsInfo == null){
            // Cached after the first call, and this also runs SwrveUtilsInfo.init if nothing else
            // has.
            utilsInfo = SwrveUtilsInfo.getUtilsInfo(_context);
        }
        return utilsInfo;
	}
	
	
    /**
     * Logs to the console if the debug logging flag is enabled 
     */
    private void logToConsole(String logOut) {
    	// Writes only after setDebugLogging(true) was called on this instance.
    	if(debugLogging){
            Log.d(TAG, "SwrveUtils:\n" + logOut);
        } 
    }
    
    
    private String encrypt(String stringToEncrypt) {
    	String result = "";
    	try {
    		// The key is the 16-byte MD5 digest of generateSalt's bytes, which is the length
    		// AES-128 takes; mode and padding are whatever the provider maps plain "AES" to.
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.reset();
			md.update(generateSalt());
			byte[] digest = md.digest();
			
	        SecretKeySpec skeySpec = new SecretKeySpec(digest, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        byte[] encrypted = cipher.doFinal(stringToEncrypt.getBytes("UTF-8"));
	        StringBuilder hashString = new StringBuilder();
	        // %02x turns each signed byte into two lowercase hex digits by adding 256 to
	        // negatives, so -1 becomes "ff" and the string is twice the ciphertext length.
	        for (byte byteChar : encrypted) {
	            hashString.append(String.format("%02x", byteChar));
	        }
	        
	        result = hashString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, e.getMessage());
		} catch (NoSuchPaddingException e) {
			Log.e(TAG, e.getMessage());
		} catch (InvalidKeyException e) {
			Log.e(TAG, e.getMessage());
		} catch (UnsupportedEncodingException e) {
	        Log.e(TAG, e.getMessage());
	    } catch (IllegalBlockSizeException e) {
	    	Log.e(TAG, e.getMessage());
		} catch (BadPaddingException e) {
			Log.e(TAG, e.getMessage());
		}
		return result;
    }
    
    
    private byte[] generateSalt() {
    	byte[] sbox = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    	byte[] digest = new byte[16];
    	int count = 0;
    	// Skipping indices 1, 4, 11 and 19 leaves 16 of the 20 entries, which fill digest exactly,
    	// in order.
    	for (int i = 0; i < 20; i++) {
    		if (i==1||i==4||i==11||i==19) continue;
    		digest[count++] = sbox[i];
    	}
    	return digest;
    }
    

    public String gida() {
    	String retValue = SwrveUtilsInfo.defaultGida;
		// Until the thread stores an id, and with none cached, this returns the sentinel
		// defaultGida.
		if (utilsInfo != null && utilsInfo.get(SwrveUtilsInfo.GIDA) != null) {
            retValue = (String) utilsInfo.get(SwrveUtilsInfo.GIDA);
        }
        Log.d(TAG, "[GIDA] retValue from gida(): " + retValue);
        return retValue;
    }

    public int isLat() {
    	int retValue = SwrveUtilsInfo.isLatException;
		if (utilsInfo != null) {
            // SwrveUtilsInfo.init always seeds ISLAT, so the unboxing finds a value;
            // isLatException is returned only when utilsInfo was never fetched.
            retValue = (int) utilsInfo.get(SwrveUtilsInfo.ISLAT);
        }
        return retValue;
    }

    public int isJailBroken() {
        int retValue = 0;
        // Turns the root check's boolean into 1 or 0 for callers that expect an int.
        if (RootCheckUtil.isDeviceRooted()){
            retValue = 1;
        }
        Log.d(TAG, "[isJailBroken] retValue is: " + retValue);
        return retValue;
    }
   
	                               
}
