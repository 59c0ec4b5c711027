/*
 * Connects this app to a separate MessageCenter service package and registers the app with it for
 * push delivery. checkMessageCenterInstalled offers an install when that package is missing or
 * older than version code 8, using a bundled APK asset or the Play Store. bindMessageCenterService
 * binds to the service, and the ServiceConnection fills mMessageCenterMessenger once it attaches.
 * registerAppToMessageCenter then sends MSG_REGISTER_PUSH_SERVER from a background task, rebinding
 * and waiting while no messenger exists, and replies arrive on MessageCenterIncomingHandler.
 * unbindMessageCenterService releases the binding.
 */
package tw.com.ralvavel.its.android.eventlite;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageCenterManager {

	/**
	 * Message code shared by the outgoing register request and the handler that reads the
	 * service's reply.
	 */
	static final int MSG_REGISTER_PUSH_SERVER = 1;
	
	private Context context;
	
	/**
	 * Set once bindService has been called; unbindMessageCenterService acts only while it is true.
	 */
	boolean mIsMessageCenterBound;
	/**
	 * Lowest version code that isPackageInstalled accepts; any older version counts as not
	 * installed.
	 */
	final int MESSAGE_CENTER_VER_CODE = 8;
	Messenger mMessageCenterMessenger = null; // Messenger for communicating with MessageCenter service.
	private ServiceConnection mMessageCenterConnection;
	private final String MESSAGE_CENTER_ACTION = "kpmgtw.com.messagecenter.MessageCenterService";
	private final String MESSAGE_CENTER_PACKAGE = "kpmgtw.com.messagecenter";
	

	/**
	 * Sent as replyTo so the service's answers reach MessageCenterIncomingHandler. Its Handler
	 * takes the Looper of the thread that builds the manager, so construction needs a thread with
	 * a Looper.
	 */
	final Messenger mMessageCenterReplyToMessenger = new Messenger(new MessageCenterIncomingHandler());
    
    public MessageCenterManager(Context context) {
		this.context = context;
	}
    
    /**
     * Created lazily and then reused, so unbindService receives the same object that bindService
     * was given.
     */
    private ServiceConnection getMessageCenterConnection() {
        if (mMessageCenterConnection == null)
        {
            mMessageCenterConnection = new ServiceConnection() {
                // A connection with the service has been established, represented by a Messenger.

                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Binding is asynchronous, so the messenger is non-null only after this
                    // callback; that is why the register task polls for it.
                    mMessageCenterMessenger = new Messenger(service);
                    Log.d("MessageCenter", "MessageCenter service attached.");
                }

                public void onServiceDisconnected(ComponentName className) {
                    // This is called when the connection with the service has been unexpectedly disconnected.
                    // The binding stays, so the connection is kept for unbindMessageCenterService.
                    mMessageCenterMessenger = null;
                    Log.e("MessageCenter", "MessageCenter service disconnected.");
                }
            };
        }
        return mMessageCenterConnection;
    }

    public void bindMessageCenterService() {
    	
    	// Returns without binding when the package is missing or too old, which leaves
    	// mIsMessageCenterBound false.
    	if (isPackageInstalled() == false) return;
    	//wait for installation
    	while (isPackageInstalled() == false) {
    		Log.e("MessageCenter", "wait for installation of MessageCenter");
    		try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
			}
    	}
    	
        Intent i = new Intent(MESSAGE_CENTER_ACTION);
        i.setPackage(MESSAGE_CENTER_PACKAGE);
        // Lets the intent match the service even when its package is in the stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // BIND_AUTO_CREATE starts the service if it is not running; the messenger arrives later
        // through onServiceConnected.
        context.bindService(i, getMessageCenterConnection(), Context.BIND_AUTO_CREATE);
        mIsMessageCenterBound = true;
        Log.e("MessageCenter", "binding MessageCenter.");
    }
    
    private class RegisterAppAsynctask extends AsyncTask<Void, Void, String> {
    	
    	String appId;
    	String server;
    	int port;
    	
    	public RegisterAppAsynctask(String appId, String server, int port) {
			this.appId = appId;
			this.server = server;
			this.port = port;
		}
    	
    	@Override
    	protected void onPreExecute() {
    		
    	}

    	@Override
    	protected String doInBackground(Void... params) {
	        Log.e("MessageCenter", "registerAppToMessageCenter(\"" + appId + "\", \"" + server + "\", " + port);
	        // Allows at most three waits of 10 seconds. Each pass rebinds and, if the messenger is
	        // still null, sleeps and decrements the count. If the service never attaches, the loop
	        // ends after about 30 seconds and the task returns the failure string.
	        int retry = 3;
	        while (mMessageCenterMessenger == null && retry > 0) {
	            // if service is not bound, bind it.
		        Log.e("MessageCenter", "mMessageCenterMessenger is null. Rebinding.");
	            bindMessageCenterService();
	            if (mMessageCenterMessenger == null) {
	            	try {
						Thread.sleep(10000);
		            	retry--;
					} catch (InterruptedException e) {
					}
	            }
	            else
	            	break;
	        }

	        if (mMessageCenterMessenger == null) {
		        Log.e("MessageCenter", "rebinding failed. registerAppToMessageCenter failed.");
		        return "registerApp failed";
	        }

	        // The request carries the app id under the key "package", together with server and
	        // port.
	        Bundle b = new Bundle();
	        b.putString("package", appId);
	        b.putString("server", server);
	        b.putInt("port", port);
	        android.os.Message msg = android.os.Message.obtain(null, MSG_REGISTER_PUSH_SERVER);
	        msg.setData(b);
	        // Lets the service answer through mMessageCenterReplyToMessenger.
	        msg.replyTo = mMessageCenterReplyToMessenger;
	        try {
	            mMessageCenterMessenger.send(msg);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	            return "registerApp failed";
	        }
    		return "registerApp OK";
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// The outcome string is only logged and is not reported to any caller.
    		Log.e("result", "" + result);
    	}
    	
    }
    
    public void unbindMessageCenterService() {
    	// Does nothing while the package is missing or too old, whatever the bound flag says.
    	if (isPackageInstalled() == false) return;
        if (mIsMessageCenterBound) {
            // Detach our existing connection.
        	context.unbindService(mMessageCenterConnection);
            mIsMessageCenterBound = false;
	        Log.e("MessageCenter", "unbinding MessageCenter service.");
        }
    }
    public void registerAppToMessageCenter(String appId, String server, int port) {
    	// Runs on an AsyncTask so the sleeps in doInBackground stay off the calling thread.
    	new RegisterAppAsynctask(appId, server, port).execute();
    }

    public boolean isPackageInstalled()
    {
        // verCode stays 0 when the lookup throws, so a missing package also fails the version
        // check below.
        int verCode = 0;
        PackageManager pkgmgr = context.getPackageManager();
        boolean packageExist = true;
        
        try {
            PackageInfo info = pkgmgr.getPackageInfo(MESSAGE_CENTER_PACKAGE, 0);
            verCode = info.versionCode;
            info = pkgmgr.getPackageInfo(MESSAGE_CENTER_PACKAGE, PackageManager.GET_SERVICES);       // code 4
        } catch (PackageManager.NameNotFoundException e) {
        	packageExist = false;
        }

        // For example, an installed version code of 7 is below 8, so this returns false and
        // callers treat the package as absent.
        if (verCode < MESSAGE_CENTER_VER_CODE) {
	        Log.e("APP", "installed " + verCode + " /new " + MESSAGE_CENTER_VER_CODE);
        	packageExist = false;
        }
        
        return packageExist;
    }
    public boolean isApkDebugable() {
        try
        {
            PackageInfo pinfo        = context.getPackageManager().getPackageInfo(MESSAGE_CENTER_PACKAGE,0);
            
            if(pinfo != null)
            {
            	// True only when the MessageCenter package is built debuggable; any lookup failure
            	// leads to false.
            	return((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
        }
        catch(Exception e)
        {
        }

        return false;
    }

    class MessageCenterIncomingHandler extends Handler {
        public MessageCenterIncomingHandler() {
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_PUSH_SERVER:
                // The reply's arg1 is only logged; other message codes go to the default Handler
                // behaviour.
                Log.d("SmartSync", "Received from MessageCenter: " + msg.arg1);
            	break;
        	default:
        		super.handleMessage(msg);
            }
        }
    }
    
    /**
     * With external storage mounted, the bundled APK is used. Otherwise the Play Store app is
     * opened, falling back to the store web page when no activity handles the market link.
     */
    public void checkMessageCenterInstalled() {
    	if (isPackageInstalled() == false) {
    		if (Environment.getExternalStorageState().equals(
    				Environment.MEDIA_MOUNTED))
    		{
    			installMessageCenterFromAssets();
    		}
    		else
    		{
                try
				{
				    Intent i = new Intent("android.intent.action.VIEW",
				    		Uri.parse("market://details?id=" + MESSAGE_CENTER_PACKAGE));
				    context.startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					
				    Intent i = new Intent("android.intent.action.VIEW",
				    		Uri.parse("http://play.google.com/store/apps/details?id=" + MESSAGE_CENTER_PACKAGE));
				    context.startActivity(i);
				}
    		}
    	}
    }
    
    private void installMessageCenterFromAssets() {
    	
		AssetManager assetManager = context.getAssets(); 
		
    	try {
			// Copies the asset into the app's files directory in 1024-byte chunks, then opens the
			// package installer on that file. Any failure, including a missing asset, is only
			// logged.
			InputStream in = assetManager.open("messagecenter.apk");
			String fileName = "messagecenter.apk";
			OutputStream out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			byte[] buffer = new byte[1024];
			int len;
			while((len = in.read(buffer))!=-1){
				out.write(buffer, 0, len);
			}
			in.close();
			out.flush();
			out.close();
		
		    Intent intent = new Intent(Intent.ACTION_VIEW);
			File file = context.getFileStreamPath(fileName);
			Uri uri = Uri.fromFile(file);
			intent.setDataAndType(uri, "application/vnd.android.package-archive" );
			// NEW_TASK is required because the stored context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			
    	} catch (Exception e) {
    		Log.e("APP", "" + e.toString());
    	}
    	
    }
}
