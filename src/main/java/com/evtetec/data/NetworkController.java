/*
 * Runs HTTP requests on background threads and hands each result to a NetResultHandler as a
 * NetworkResponse. The public request methods store the verify key in a static field, then start a
 * NetworkThread in a shared ThreadGroup. The thread's run() builds a client, replays cookies from
 * the static appCookies list, sends a GET or POST variant, saves the returned cookies and reads
 * the body into one string. For the two IAP commands it compares an md5 of body plus key with the
 * "sp" header before passing the parsed JSON to JSONResponseParser. Errors reach the handler as
 * status codes.
 */
package com.evtetec.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkController {

	private static final String TAG = "WMW-Data";
	/**
	 * run() branches on HTTP_POST_FILE, HTTP_POST_JSON and HTTP_POST; any other value, including
	 * HTTP_GET and HTTP_PUT, takes the GET branch.
	 */
	public static final int HTTP_POST = 0;
	public static final int HTTP_GET = 1;
	public static final int HTTP_PUT = 2;
	public static final int HTTP_POST_FILE = 3;
	public static final int HTTP_POST_BINARY = 4;
	public static final int HTTP_POST_JSON = 5;
	/**
	 * Both command values turn on the "sp" header check in run() and are passed to
	 * JSONResponseParser to pick how the JSON is read.
	 */
	public static final int CMD_IAP_AD_INFO = 0;
	public static final int CMD_IAP_PROMO = 1;
	
	/**
	 * run() sets NET_CONN_FAILURE for connect timeouts, unknown hosts and socket errors, and
	 * NET_RES_FAILURE for an sp mismatch, bad JSON and any other exception.
	 */
	public static final int NET_CONN_FAILURE = 2;
	public static final int NET_RES_SUCCESS = 1;
	public static final int NET_RES_FAILURE = 0;
	public static final int NET_TIME_OUT = 3;
	public static final int NET_ERROR_NULL = 4;
	public static final int NET_ERROR_INCORRECT_FORMAT = 5;
	private static final String NET_THREAD_NAME = "wmw.netthread";
	private static final String NET_THREAD_GROUP_NAME = "wmw.netgroup";
	/* maximum time to wait for a connection to be established */
	public static final int TIMEOUT_CONNECTION = 30000;
	/* how long we wait for data on the connection */
	public static final int TIMEOUT_SOCKET = 40000;
	
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	
	/**
	 * Shared by every thread: copied into each client's cookie store before sending, and replaced
	 * by that store's contents after a response whenever the store is non-empty.
	 */
	static public ArrayList<Cookie> appCookies = new ArrayList<Cookie>(); 
	
	/**
	 * Every NetworkThread joins this group when constructed; closeNetwork() interrupts and nulls
	 * it, and getInstance() creates it again.
	 */
	private static ThreadGroup networkThreads;
	public static final int ONLINE_WIFI = 0;
	public static final int ONLINE_CARRIER = 1;
	public static final int OFFLINE = 2;
	
	private static NetworkController networkController = null;
	/**
	 * Static, so it is read when a thread's response arrives and holds whatever key the latest
	 * request call stored.
	 */
	public static String mIapAdServerVerifyKey = "";
	
	/**
	 * Lazy singleton; the group check also restores the thread group after closeNetwork() has
	 * dropped it.
	 */
	public static NetworkController getInstance() {
		if (networkController == null) {
			networkController = new NetworkController();
		}

		if (networkThreads == null) {
			networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
		}

		return networkController;
	}
	/******	singleton ******/
	private NetworkController() {
		networkThreads = new ThreadGroup(NET_THREAD_GROUP_NAME);
	}
	
	/**
	 * Interrupts every live thread in the group, not only the caller, then drops the group; if the
	 * group is already null, the resulting exception is caught and printed.
	 */
	public void closeNetwork() {
		try{
			networkThreads.interrupt();
			networkThreads = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * The key is stored before the thread starts because run() reads it during the sp check; the
	 * handler is called on the network thread, not the caller's.
	 */
	public void requestIapAdInfoGetTransaction(String urlStr, String verifyKey, NetResultHandler resultHandler) {
		Log.i(TAG, "###requestIapAdInfoGetTransaction: "+urlStr);
		NetworkController.mIapAdServerVerifyKey = verifyKey;
		new NetworkThread(urlStr, CMD_IAP_AD_INFO, HTTP_GET, resultHandler).start();
	}
	/**
	 * Same flow as the ad info request but with CMD_IAP_PROMO, which gets the same sp check.
	 */
	public void requestIapPromoGetTransaction(String urlStr, String verifyKey, NetResultHandler resultHandler) {
		Log.i(TAG, "###requestIapPromoGetTransaction: "+urlStr);
		NetworkController.mIapAdServerVerifyKey = verifyKey;
		new NetworkThread(urlStr, CMD_IAP_PROMO, HTTP_GET, resultHandler).start();
	}		
	
	/*************************************** Network Thread *******************************************/
	private class NetworkThread extends Thread {

		int httpMethod;
		/**
		 * Holds the 30 s connect and 40 s read timeouts that run() installs on the client.
		 */
		HttpParams httpParameters = new BasicHttpParams();
		DefaultHttpClient  httpclient = new DefaultHttpClient();
		/**
		 * Used only by the HTTP_POST branch, where each entry becomes both a form field and a
		 * header.
		 */
		HashMap<String, String> parameters;
		HttpResponse response;
		JSONObject json;
		long timeSpan = 0;
		public Context context;
		NetResultHandler handler = null;
		/**
		 * GET requests use reqUrlOrXml as the URL; the POST branches use reqPostUrl, and
		 * HTTP_POST_FILE sends xml as its body.
		 */
		String reqUrlOrXml;
		String reqPostUrl;
		String xml;
		int reqCmd;
		/**
		 * @param httpMethod :	network operation type:
		 					HTTP_POST =   0;
							HTTP_GET  =   1;
							HTTP_PUT  =   2;
							HTTP_POST_FILE =   3;
							HTTP_POST_BINARY = 4;
							HTTP_POST_JSON =   5;	 
		 */
		public NetworkThread(String reqUrlOrXml, int reqCmd, int httpMethod, long timeSpan, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqUrlOrXml = reqUrlOrXml;
			this.reqCmd = reqCmd;
			this.handler = handler;
			this.httpMethod = httpMethod;
			this.timeSpan = timeSpan;
		}
		/**
		 * Both public request methods use this constructor, so timeSpan stays 0.
		 */
		public NetworkThread(String reqUrlOrXml, int reqCmd, int httpMethod, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqUrlOrXml = reqUrlOrXml;
			this.reqCmd = reqCmd;
			this.handler = handler;
			this.httpMethod = httpMethod;
		}		
		public NetworkThread(String reqPostUrl, String xml, int reqCmd, int httpMethod, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqPostUrl = reqPostUrl;
			this.xml = xml;
			this.reqCmd = reqCmd;
			this.handler = handler;
			this.httpMethod = httpMethod;
		}
		
		public NetworkThread(String reqPostUrl, HashMap<String, String> parameters, int reqCmd, int httpMethod, NetResultHandler handler) {
			super(networkThreads, NET_THREAD_NAME);
			this.reqPostUrl = reqPostUrl;
			this.parameters = parameters;
			this.reqCmd = reqCmd;
			this.handler = handler;
			this.httpMethod = httpMethod;
		}
		
		public void run() {
			try {   
				// Create a new HttpClient and Post Header
					SchemeRegistry schemeRegistry = new SchemeRegistry();
					schemeRegistry.register(
							new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					HttpParams params = new BasicHttpParams();
					params.setParameter("http.conn-manager.max-total", 30);
					params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(30));
					params.setParameter("http.protocol.expect-continue", false);
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);    
					SingleClientConnManager mgr =
						new SingleClientConnManager(params, schemeRegistry);
					httpclient = new DefaultHttpClient(mgr, params);

					// A connect timeout ends in the ConnectTimeoutException catch
					// (NET_CONN_FAILURE); a read timeout raises SocketTimeoutException, which is
					// not a SocketException, so it reaches the generic catch (NET_RES_FAILURE).
					HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
					HttpConnectionParams.setSoTimeout(httpParameters,TIMEOUT_SOCKET);		
					
					httpclient.setParams(httpParameters);
		
					// Set after setParams so the policy lands on the parameter object the client
					// now uses.
					httpclient.getParams().setParameter("http.protocol.cookie-policy",
					"best-match" );
					if( !appCookies.isEmpty() )
					{
					for( int i = 0; i < appCookies.size(); i++ ) {
					httpclient.getCookieStore().addCookie( appCookies.get(i) );}
					}
					
				HttpPost httppost = null;	
					
					// Exceptions from execute in this and the JSON branch are only printed, so
					// response stays null and the later getEntity call fails into the generic
					// catch as NET_RES_FAILURE.
					if(httpMethod==HTTP_POST_FILE) {

						Log.i( "", "REQUEST: "+reqPostUrl);
						 httppost = new HttpPost(reqPostUrl);
						 httppost.setHeader("Accept", "application/json");
						httppost.setHeader("Content-Type", "application/xml");
						Log.i( "", "XML: "+xml);
												 
						 try {
							 httppost.setEntity(new ByteArrayEntity(xml.getBytes()));
							 response = httpclient.execute(httppost);
						 } catch (ClientProtocolException e) {
							 e.printStackTrace();
							} catch (IOException e) {
							 e.printStackTrace();
							}
						
					} else if (httpMethod==HTTP_POST_JSON){
						Log.i( "", "REQUEST: "+reqPostUrl);
						 httppost = new HttpPost(reqPostUrl);
						 httppost.setHeader("Accept", "application/json");
						 httppost.setHeader("Content-Type", "application/json");

						Log.e("", "JSON: "+json);
						 
						 try {
							 httppost.setEntity(new StringEntity(json.toString()));
							 response = httpclient.execute(httppost);
						 } catch (ClientProtocolException e) {
							 e.printStackTrace();
							} catch (IOException e) {
							 e.printStackTrace();
							}
					}
					else if(httpMethod==HTTP_POST) {
						 // Each map entry is sent twice, e.g. {"a":"1"} gives form body a=1 and a
						 // header "a: 1".
						 httppost = new HttpPost(reqPostUrl);
						 List<NameValuePair> values = new ArrayList<NameValuePair>();

						 try {
						  final Set<Map.Entry<String, String>> entrySet = parameters.entrySet();
						  for(Map.Entry<String, String> entry : entrySet)
						    values.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
						 } catch (Exception e) {
						  e.printStackTrace();
						 }

						
		                    final Set<Map.Entry<String, String>> entrySet = parameters.entrySet();
		                    for(Map.Entry<String, String> entry : entrySet)
		                          httppost.addHeader(entry.getKey(), entry.getValue());
		 

						 try {
						  httppost.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
						 } catch (UnsupportedEncodingException e) {
						  e.printStackTrace();
						 }
					 
						 // Unlike the other POST branches, failures here propagate to the outer
						 // catches and map to status codes.
						 response = httpclient.execute(httppost);
					} else { 
						Log.i( "", "REQUEST: "+reqUrlOrXml);
						HttpGet httpget = new HttpGet(reqUrlOrXml);
						httpget.setHeader("Accept", "application/json");
						response = httpclient.execute(httpget);
					}  
					
					HttpEntity resEntity = response.getEntity();

					// The store holds the replayed cookies plus any the server set; an empty store
					// leaves appCookies unchanged.
					List<Cookie> cookies = httpclient.getCookieStore().getCookies();
					if( !cookies.isEmpty() )
					{
					appCookies.clear();
					for(int i = 0; i< cookies.size(); i++ ) {
					Log.d ("httpPost", "- " + cookies.get(i).toString());
					appCookies.add(cookies.get(i));
					}
					}
					
					// readLine drops line terminators, so the body is joined without newlines, and
					// the md5 below is computed over that joined text.
					InputStream is = resEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder builder = new StringBuilder();
					String line = "";

					while ((line = reader.readLine()) != null) {
					builder.append(line);
					
					}
				    if (resEntity != null)  {
				        Log.d("","recv length: " + builder.length());
				        Log.d("","response: "+builder.toString());
				        try{
				        	// The sp check applies only to the two IAP commands; other commands go
				        	// straight to parsing.
				        	if((reqCmd==CMD_IAP_AD_INFO) || (reqCmd==CMD_IAP_PROMO)) {
				        		// the "sp" header must carry the md5 of the body followed by the verify key
				        		Header httpHeaders[] = response.getHeaders("sp");
			        			// If several "sp" headers arrive the last one wins; with none,
			        			// spHeader stays empty and the comparison fails.
			        			String spHeader = "";
								for(Header header : httpHeaders) {
								Log.i("", "HTTP HEADER SP: "+header.getValue()+"!!!!!");
								spHeader = header.getValue();
				        		}
				        		
								// Body and key are joined with no separator: body {"a":1} with key
								// k hashes the text {"a":1}k, compared below ignoring case.
								String expectedSp = ParseUtil.md5(builder.toString()+mIapAdServerVerifyKey);
								Log.i("WMW", "md5 encoded hexcode: "+expectedSp+"  !!!");
								
								if(!spHeader.equalsIgnoreCase(expectedSp)) {
									NetworkResponse networkResponse = new NetworkResponse(null, false);
									networkResponse.responseStatus = NET_RES_FAILURE;
									Log.e("WMW","Error! SP doens't match");
									if(handler != null)
										handler.netResultReceived(networkResponse);
									
									// Returning here still runs the finally block, so the
									// connection manager is shut down.
									return;
								}
													           
				        	}

						response = null;

						String responseStr = builder.toString();
						JSONObject json = null;
						// An empty body skips parsing, and the parser receives a null json.
						if(!responseStr.equals("")){
							// Invalid JSON reports NET_RES_FAILURE to the handler and returns
							// before the parser runs.
							try {
				    		       json = new JSONObject(new JSONTokener(responseStr));
				    		} catch (JSONException ex) {
				    			json = new JSONObject(); 
				    			NetworkResponse networkResponse = new NetworkResponse(null, false);
								networkResponse.responseStatus = NET_RES_FAILURE;
								if(handler != null)
									handler.netResultReceived(networkResponse);
				    			Log.e("CxClient", "The .json file might be incorrect: "+Log.getStackTraceString(ex));
				    			return;
				    		} 
						}
						
						// The parser builds the NetworkResponse according to reqCmd; the handler
						// gets whatever getResponse() returns.
						JSONResponseParser jsonParser = new JSONResponseParser(reqCmd);
						jsonParser.parse(json);
						NetworkResponse networkResponse = jsonParser.getResponse();
						if(handler != null)
							handler.netResultReceived(networkResponse);
				        } catch (Exception ex) {
				        	ex.printStackTrace();
				        	// Any failure while checking or parsing sends a response built with no
				        	// status set here.
				        	NetworkResponse networkResponse = new NetworkResponse(null, false);
							if(handler != null)
								handler.netResultReceived(networkResponse);
				        }
				        is.close();
				   } 
				    
			} catch (ConnectTimeoutException ex) {
				// Timeout
					ex.printStackTrace();
					// The handler gets the command, NET_CONN_FAILURE and the exception message;
					// closeNetwork() then interrupts every other request thread too.
					if (handler != null) {
							NetworkResponse networkResponse = new NetworkResponse();
							networkResponse.cmd = reqCmd;
							networkResponse.responseStatus = NET_CONN_FAILURE;
							networkResponse.response1 = ex.getMessage();
							handler.netResultReceived(networkResponse);
					}
					closeNetwork();
				    
		     } catch (UnknownHostException ex) {
		    	 ex.printStackTrace();
			     if (handler != null) {
					    NetworkResponse networkResponse = new NetworkResponse();
						networkResponse.cmd = reqCmd;
						networkResponse.responseStatus = NET_CONN_FAILURE;
						networkResponse.response1 = ex.getMessage();
						handler.netResultReceived(networkResponse);
				}
				
				closeNetwork();
				    
		     } catch (SocketException ex) {
		    	 ex.printStackTrace();
			     if (handler != null) {
					    NetworkResponse networkResponse = new NetworkResponse();
						networkResponse.cmd = reqCmd;
						networkResponse.responseStatus = NET_CONN_FAILURE;
						networkResponse.response1 = ex.getMessage();
						handler.netResultReceived(networkResponse);
				}
			     
			     closeNetwork();
				    
		     } catch (Exception e) {
		    	    // These specific IOException subclasses must be caught before Exception, or
		    	    // their catches would be unreachable and fail to compile.
		    	    e.printStackTrace();
		    	    
				   if (handler != null) {
						    NetworkResponse networkResponse = new NetworkResponse();
							networkResponse.cmd = reqCmd;
							networkResponse.responseStatus = NET_RES_FAILURE;
							networkResponse.response1 = e.getMessage();
							handler.netResultReceived(networkResponse);
					}
				   closeNetwork();
		    	
		    	
		     }   catch (OutOfMemoryError e) {
		    	    // OutOfMemoryError is not an Exception, so it needs its own catch; a garbage
		    	    // collection is requested after reporting.
		    	    e.printStackTrace();
		    	    if (handler != null) {
					    NetworkResponse networkResponse = new NetworkResponse();
						networkResponse.cmd = reqCmd;
						networkResponse.responseStatus = NET_RES_FAILURE;
						networkResponse.response1 = e.getMessage();
						handler.netResultReceived(networkResponse);
					}
		    	    closeNetwork();
		    	    Runtime.getRuntime().gc();
		    	
		    	
		     } finally {
		    	 // Runs on every path, including the early returns, releasing the client's single
		    	 // connection.
		    	 httpclient.getConnectionManager().shutdown();
		     }
			
		}
	}
	
	
}
