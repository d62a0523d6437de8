/*
 * Bridges native game code and the GalaxyOnline2 activity held in the static instance field:
 * native code calls the static Request/Show/Post methods, which forward to that activity, and
 * results travel back through the native invoke* callbacks. Image and file downloads run on new
 * threads, save through Caches or straight to a path, and report their outcome through those
 * callbacks from the worker thread. On a native crash, nativeCrashed dumps recent logcat output
 * into a fixed error-log file.
 */
package com.syvitia.galaxy2;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import stubs.Facebook;

public class InvokeHelper
{
	/**
	 * Must be set before any forwarding method is called; while it is null, those methods do
	 * nothing and the request is lost.
	 */
	public static GalaxyOnline2 instance;
	private static File fileErrorLog;
	/**
	 * With '/' as separator this is /data/data/com.syvitia.galaxyonline2s_tw/files/error.log,
	 * inside that package's private data directory.
	 */
	final public static String PATH_ERROR_LOG = File.separator+"data"+File.separator+"data"+File.separator+"com.syvitia.galaxyonline2s_tw" + File.separator+"files" +File.separator+"error.log";

    
    public static native void initJVM();
	/**
	 * Implemented in a loaded native library; calling one before that library is loaded throws
	 * UnsatisfiedLinkError. The download helpers below call these from their own threads, not the
	 * caller's.
	 */
	public static native void invokeGuestLoginSuccess(String token,String eid);
	public static native void invokeGuestLoginFailed();
	public static native void invokeInitLoginServer(String Address, int port);
	public static native void invokeGoogleLoginSuccess(String id,String email,String picUrl);
	public static native void invokeGoogleLoginFailed(int code);
	public static native void invokeFacebookLoginSuccess(String id,String username,String picUrl);
	public static native void invokeFacebookLoginFailed(int error_code);
	public static native void invokeBindFacebookSuccess();
	public static native void invokeBindFacebookError(int error_code);
	public static native void invokeBindGoogleAccountSuccess();
	public static native void invokeBindGoogleAccountError(int error_code);
	public static native void invokeAddFriendsEnd();
	public static native void invokeAddFriend(String id,String username,String picUrl);
	public static native void invokeDownLoadFileing(int total,int loaded);
	public static native void invokeDownLoadFileOver(int code);
	public static native void invokeFinishRequest(long id);
	public static native void invokeFinishRequestEnd();
	public static native void invokeLeaderImgLoadOver(String url,String path,long iggid);
	public static native void invokePromotionImgOver(Boolean b,String path);
	public static native void invokeUsername(String username);
	public static native void invokeImageLoadOver(String url,String path);

	
	
	
	/**
	 * Like every forwarding method here, it checks instance first, so the log line prints only
	 * when the request was actually handed on.
	 */
	public static void RequestGuestLogin()
    {
    	if (instance != null) 
    	{
    		instance.requestGuestLogin();
    		System.out.println("haha request guest login");
    	}
    }
    
    public static void RequestGoogleLogin()
    {
    	if (instance != null)
    	{
    		instance.requestGoogleAccountLogin();
    		System.out.println("ha ha request google login");
    	}
    }
    
    public static void RequestFacebookLogin()
    {
    	if (instance != null)
    	{
    		instance.requestFacebookAccountLogin();
    		System.out.println("request facebook login");
    	}
    }
    
    public static void RequestBindGoogleAccount(String id, String token)
    {
    	Log.d("hh", "id="+id);
    	if (instance != null)
    	{
    		instance.requestBindGoogleAccount(id, token);
    		System.out.println("RequestBindGoogleAccount() finished");
    	}
    }
    
    public static void RequestBindFacebookAccount(String id, String token)
    {
    	Log.d("hh", "id="+id);
    	if (instance != null)
    	{
    		instance.requestBindFacebookAccount(id, token);
    		System.out.println("requestBindFacebookAccount() finished");
    	}
    }
    
    public static void RequestFacebookFriends()
    {
    	if (instance != null)
    	{
    		instance.requestFriends();
    		System.out.println("haha request facebook friends");
    	}    	
    }
    
    public static void SendRequest(long fid, String text)
    {
    	if (instance != null)
    	{
    		instance.sendRequest(fid, text);    		
    	}
    }
    
    public static void StartSendRequestFilter(long excludeId)
    {
    	if (instance != null)
    	{
    		instance.startSendRequestFilter(excludeId);    		
    	}    	
    }
    
    public static void EndSendRequestFilter(String text)
    {
    	if (instance != null)
    	{
    		instance.endSendRequestFilter(text);    		
    	}    	
    }
    
    /**
     * Runs on a new thread so the caller is not blocked by the network; on IOException only the
     * stack trace is printed, so no invokeImageLoadOver call is made.
     */
    public static void DownloadFacebookImage(final long id)
    {
    	new Thread(new Runnable() {
    		public void run()
    		{
    			String url = Facebook.pictureUrl(id);
    			try
    			{
    				invokeImageLoadOver(url, saveToCaches(url));
    			} catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }
    
    public static void GetLoginServer()
    {
    	if(instance != null){
    		
    		instance.getLoginServer();
    	}
    }
    
    public static void PostOnWall(String text,String utr1,String utr2,String pictureUrl)
    {
    	if(instance != null)
    	{
    		instance.postWall(text,utr1,utr2,pictureUrl);
    	}
    }
    
    public static void ClearFacebookToken()
    {
    	if(instance != null)
    	{
    		instance.clearFacebookToken();
    	}
    }
    public static void BuyProduct(String productId, long iggId)
    {
    	if (instance != null)
    	{
    		
    		instance.buyItem(productId, iggId);
    	}
    }
    
    public static void LoadURL(int type, String url)
    {
    	if(instance != null)
    	{
    		// Type 0 goes to openUrl; any other value, including negatives, is passed along with
    		// the url to showURL.
    		if (type == 0) {
    			instance.openUrl(url);
    		} else {
    			instance.showURL(type, url);
    		}
    	}
    	// Prints even when instance is null and nothing was opened.
    	System.out.println(url);
    }
    
    public static void showOffers()
    {
    	if(instance != null)
    	{
    		instance.showOffers();
    	}
    }
    
    public static void showMetapsOffers(String iggId)
    {
    	if(instance != null)
    	{
    		instance.showMetapsOffers(iggId);
    	}
    }
    
    public static void sendEmail(String recpt)
    {
    	if(instance != null)
    	{
    		instance.sendEmail(recpt);
    	}
    }
    
    /**
     * The free space of external storage, in megabytes.
     */
    public static int GetRemainSpace()
    {
    	// Integer division drops the remainder, e.g. 1,572,864 bytes gives 1, and anything under
    	// 1,048,576 bytes gives 0.
    	return (int) (Environment.getExternalStorageDirectory().getUsableSpace() / (1024 * 1024));
    }
    
    public static void PostAdxInfo(boolean first, int day)
    {
    	if(instance != null)
    	{
    		instance.postAdxInfo(first,day);
    	}    	
    }
    
    public static String getExternalWritePath()
    {
    	return "sdcard/data/";
    }
    
    public static String getAppVersion(){
    	
    	// Falls back to "1.0" when no activity is attached yet.
    	if(instance != null)
    	return instance.getAppVersion();
    	else
    		return "1.0";
    	
    }
    public static void nativeCrashed() throws IOException{
    	Log.e("zq", "onNativeCrashed");
    	// -d dumps the buffer and exits instead of following it, -t 100 limits it to the latest
    	// 100 lines, and -v threadtime adds time and thread ids to each line.
    	Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d",  
                "-t", "100", "-v", "threadtime", "tag:I" });
        String logs;
        try
        {
        	logs = readFromLogcat(process.getInputStream());
        } finally
        {
        	// Destroyed only after readFromLogcat has drained the output, and even if that read
        	// throws.
        	process.destroy();
        }
        
        Log.e("zq", logs);
        
        fileErrorLog = new File(PATH_ERROR_LOG);
        // Each crash replaces the previous log rather than appending to it.
        write2ErrorLog(fileErrorLog,logs);
        
        
        
    }
    
    
    public static String readFromLogcat(InputStream in) throws IOException {  
        BufferedReader reader = new BufferedReader(new InputStreamReader(in),  
                8096);  
        StringBuilder sb = new StringBuilder();  
        // Reads until end of stream; every line, the last included, gets a trailing '\n', and an
        // empty stream yields "".
        while (true) {  
            String line = reader.readLine();  
            if (line == null) {  
                break;  
            }  
            sb.append(line);  
            sb.append('\n');  
        }  
        return sb.toString();  
    }  
    
    
    
    
    
    
    private static void write2ErrorLog(File f, String message) {  
        FileOutputStream fos = null;  
        try {  
            // Recreating the file instead of truncating it leaves only the newest message; when it
            // is absent, parent directories are made first.
            if (f.exists()) {  
                // 存在 则删除  
                f.delete();  
            } else {  
                f.getParentFile().mkdirs();  
            }  
            f.createNewFile();  
            fos = new FileOutputStream(f);  
            // getBytes() encodes with the platform default charset; any exception here is printed
            // and swallowed, so callers never learn the write failed.
            fos.write(message.getBytes());  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (fos != null) {  
                try {  
                    fos.close();  
                } catch (Exception e) {  
                    e.printStackTrace();  
                }  
            }  
        }  
    }  
    
    public static void downLoadLeaderImg(final String url, final long iggId)
    {
    	Log.e("zq", "leader down start");
    	new Thread(new Runnable() {
    		public void run()
    		{
    			try
    			{
    				// As with the friend image, a failure only prints the trace and iggId is not
    				// reported back.
    				invokeLeaderImgLoadOver(url, saveToCaches(url), iggId);
    			} catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    	}).start();
    }

    public static void downLoadPromotionImg(final String url)
    {
    	 Log.i("zq","request down load promotionImg");
    	 new Thread(new Runnable() {
    		 public void run()
    		 {
    			 try
    			 {
    				 // Unlike the other image loaders, failure is also reported, as false with a
    				 // null path, so the native side always gets one callback.
    				 invokePromotionImgOver(true, saveToCaches(url));
    			 } catch (IOException e)
    			 {
    				 e.printStackTrace();
    				 invokePromotionImgOver(false, null);
    			 }
    		 }
    	 }).start();
    }
    
    /**
     * Fetches url into Caches, named after the url, and gives the file's path.
     */
    private static String saveToCaches(String url) throws IOException
    {
    	// The name is the hex of String.hashCode(), so the same url always maps to the same name,
    	// and a negative hash such as -1 becomes "ffffffff"; different urls with equal hashes
    	// share a name.
    	return Caches.getInstance().saveToFile(new URL(url).openStream(), Integer.toHexString(url.hashCode()));
    }
    
    /**
     * Streams url to filepath, reporting the bytes loaded so far; the end reports 0, a failure -1.
     */
    public static void  downLoadFile(final String url, final String filepath)
    {
    	new Thread(new Runnable() {
    		public void run()
    		{
    			try
    			{
    				URLConnection con = new URL(url).openConnection();
    				try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(filepath))
    				{
    					// getContentLength() is -1 when the server sends no length, and that value
    					// is passed to the progress callback unchanged.
    					int total = con.getContentLength();
    					byte[] buffer = new byte[8192];
    					int loaded = 0, n;
    					while ((n = in.read(buffer)) != -1)
    					{
    						out.write(buffer, 0, n);
    						loaded += n;
    						// Called once per read; for a 20,000-byte file where each read fills
    						// the buffer, this reports 8192, 16384, then 20000.
    						invokeDownLoadFileing(total, loaded);
    					}
    				}
    				// Reached only after the try-with-resources block has closed both streams, so
    				// the file is complete when 0 is reported.
    				invokeDownLoadFileOver(0);
    			} catch (IOException e)
    			{
    				e.printStackTrace();
    				invokeDownLoadFileOver(-1);
    			}
    		}
    	}).start();
    }
    
    public static String getDeviceId()
    {
    	// Unlike the other methods, this does not check instance for null.
    	return InvokeHelper.instance.getAuid();
    }
}
