/*
 * The main activity that hosts the native library. Its onCreate sets up Tapjoy from string
 * resources, passes directory paths to native code and registers each top-level asset by its
 * offset and length in the APK. When the launch intent names platform_downloaded, it also
 * registers the downloaded files listed in Android_RemoteData.xml. It then builds each service
 * wrapper and links it to native code, and calls super.onCreate last. The SendCommandMessage
 * overloads pack a command and up to four strings into a Bundle posted to mMessageHandler, and the
 * Tapjoy wrapper reports its results through them. Lifecycle events are passed on to the billing
 * and Scoreloop wrappers.
 */
package com.dortalix.androidruntime;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.nvidia.devtech.NvEventQueueActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SlamActivity extends NvEventQueueActivity
{
	static 
	{
        // Runs when the class loads, so the native methods declared below can resolve before any
        // instance exists.
        System.loadLibrary("SlamAndroidLibrary");
    }
	
	protected static final int SUB_ACTIVITY_REQUEST = 100;

	private String mPackageDirectory = null;
	private String mFilesDirectory = null;
	private String mStorageDirectory = null;
	private String mExternalDirectory = null;

	public SlamActivityMessageHandler	mMessageHandler = null;
	public AutoSave						mAutoSave = null;
	public Audio						mAudio = null;
	public MyBusyIndicator				mBusyIndicator = null;
	public Store						mStore = null;
	public GoogleInAppBilling			mGoogleInApp = null;
	public MyScoreloop					mScoreloop = null;
	public MyPapayaSocial				mPapaya = null;
	public MyFlurry						mFlurry = null;
    public MyOpenFeint					mOpenFeint = null;
    public MyTapjoy                     mTapjoy = null;
	private Keyboard mKeyboard;
	
	/**
	 * Read from the app's private files through openFileInput, not from assets.
	 */
	private final String RDXMLNAME = "Android_RemoteData.xml";

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Null until onCreate reaches the billing setup near its end.
		if(mGoogleInApp != null)
			mGoogleInApp.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		if(mGoogleInApp != null)
			mGoogleInApp.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		if(mScoreloop != null)
		{
			mScoreloop.Destroy();
			// Set to null after Destroy so nothing later in the lifecycle uses the released
			// wrapper.
			mScoreloop = null;
		}
		
		if(mGoogleInApp != null)
		{
			mGoogleInApp.onDestroy();
		}
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Everything in this method runs before super.onCreate, which is called at the very end.
		setContentView(R.layout.main);
		
		mMessageHandler = new SlamActivityMessageHandler(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		//Setup interface
		wantsMultitouch = true;
		// Base-class flags, set before super.onCreate.
		supportPauseResume = true;
		
        mTapjoy = new MyTapjoy(this);
        
        String appId = null;
        String secretKey = null;

        Resources resources = this.getResources();
        // getIdentifier returns 0 when no string resource has that name, so a missing key leaves
        // appId or secretKey null.
        int resourceId = resources.getIdentifier("tapjoy_id", "string", this.getPackageName());
        if (resourceId != 0)
        {
            appId = resources.getString(resourceId);
        }
        resourceId = resources.getIdentifier("tapjoy_key", "string", this.getPackageName());
        if (resourceId != 0)
        {
            secretKey = resources.getString(resourceId);
        }

        // Tapjoy connects only when both values are present and longer than two characters.
        // Otherwise every MyTapjoy request does nothing, although LinkWithNDK still runs later.
        if (appId != null && appId.length() > 2 && secretKey != null && secretKey.length() > 2)
        {
            mTapjoy.initialize(appId, secretKey);
        }
		
		PackageManager packMgmr = this.getPackageManager();
		try 
		{
			// If the lookup fails, the APK path stays null and null is passed to AppInitialize.
			mPackageDirectory = packMgmr.getApplicationInfo(this.getPackageName(), 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A trailing separator is added here, while the path from getFileStreamPath("") below has
		// none.
		mFilesDirectory = this.getApplicationContext().getFilesDir().getAbsolutePath()+File.separator;
		
		Log.i("slam.runtime.java", "Initialising the file system");
		Log.i("slam.runtime.java", "Package name is " + mPackageDirectory);
		File fileStorage = this.getFileStreamPath("");
		if(fileStorage != null)
		{
			mStorageDirectory = fileStorage.getPath();
		}
		// The external path is built by hand under the storage root and is passed whether or not
		// the media is mounted.
		File file = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + "/files");
		Log.i("slam.runtime.java", "Storage Directory is " + mStorageDirectory);
		Log.i("slam.runtime.java", "External Directory is " + file.getPath());
		
		// Called before any file is registered through AppAddDataFile or AppLocalDataFile.
		AppInitialize(mPackageDirectory,mFilesDirectory,mStorageDirectory,file.getPath());
		
		AssetFileDescriptor AFD;
		AssetManager assetManager = getAssets();
		String [] list = null;
        // list("") returns only the names of top-level asset entries.
        try {   list = assetManager.list("");       }
        catch (IOException e) {Log.i("slam.runtime.java", "ERROR! Failed to list assetManager"); }
        for (int i = 0; i<list.length; i++){

            // Any name that contains ".png" loses its last four characters before it is
            // registered, so "title.png" is registered as "title".
            if (list[i].lastIndexOf(".png") != -1){
                int filenameLength = list[i].length();
                // Guards the substring call, so a name that is exactly ".png" is skipped.
                if (filenameLength > 4)
                {
                    try {
                        // openFd works only for assets stored uncompressed. Compressed entries
                        // throw an IOException, which is caught below, and are skipped.
                        AFD = assetManager.openFd(list[i]);
                        if(AFD != null) {
                            long startOffset = AFD.getStartOffset();
                            long fileSize    = AFD.getLength();
                            // The offset and length locate the asset's bytes inside the APK file.
                            AppAddDataFile(list[i].substring(0,filenameLength - 4),startOffset,fileSize);
                            AFD.close();
                        }
                    }
                    catch (IOException e) {}
                }
            }
            else {
                try {	
                    AFD = assetManager.openFd(list[i]);
                    if(AFD != null) {
    					long startOffset = AFD.getStartOffset();
    					long fileSize    = AFD.getLength();
    					AppAddDataFile(list[i],startOffset,fileSize);
    					AFD.close();
                    }
                }
                catch (IOException e) {}
            }
        }
		
		Bundle keyValuePairs = getIntent().getExtras();
		// Downloaded files are registered only when the launching intent names a platform.
		String platformDownloaded = keyValuePairs.getString("platform_downloaded");
		if (platformDownloaded != null && platformDownloaded.length() > 0) {
			// State of the external storage (read-only or read/write)
			String state = Environment.getExternalStorageState();
	
			boolean bExternalStorageAvailable = false;
	
			// Read-only media counts as available because the files are only checked for
			// existence.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				bExternalStorageAvailable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				bExternalStorageAvailable = true;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need
				//  to know is we can neither read nor write
				bExternalStorageAvailable = false;
			}
	
			// >>> we read the file RDXMLNAME to get the pack lists
			try (FileInputStream fis = openFileInput(RDXMLNAME)) {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Refuse DTDs and entity expansion where the parser supports it
				try {
					// A parser that doesn't know this feature throws here. The error is ignored,
					// and entity expansion is still turned off below.
					dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e2) {
				}
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fis);
				
				doc.getDocumentElement().normalize();
				NodeList nList = doc.getElementsByTagName("gamedata");
				// Requires exactly one gamedata element, so zero or several skip registration
				// altogether.
				if (nList.getLength() == 1) {
					Node nNode = nList.item(0);
		 
					if (nNode.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) nNode;
						NodeList packList = eElement.getElementsByTagName("platform");
						for (int pli = 0; pli < packList.getLength(); pli++) {
							Node pNode = packList.item(pli);
							if (pNode.getNodeType() == Node.ELEMENT_NODE) {
								Element pElement = (Element) pNode;
								String platformName = pElement.getAttribute("name");
								// Platform names match without regard to case, and every matching
								// platform element is processed.
								if (platformName.equalsIgnoreCase(platformDownloaded)) {	
									NodeList filesList = pElement.getElementsByTagName("file");
									for (int fli = 0; fli < filesList.getLength(); fli++) {
										Node fNode = filesList.item(fli);
										if (fNode.getNodeType() == Node.ELEMENT_NODE) {											
											Element fElement = (Element) fNode;
											String fileName = fElement.getAttribute("name");
											// An empty or non-numeric size makes Long.valueOf
											// throw NumberFormatException, which ends the whole
											// loop.
											String fileSize = fElement.getAttribute("size");
											// >>> check if the file exists at the app or external storage
											int res = getLocalFileLocation(fileName, bExternalStorageAvailable);
											// An external copy wins when both copies exist,
											// because external storage is checked first. A result
											// of -1 registers nothing, and the boolean passed is
											// true only for app storage.
											if (res == 1) {
												// file found at external storage
												AppLocalDataFile(fileName, Long.valueOf(fileSize), false);
											} else if (res == 0) {
												// file found at app storage
												AppLocalDataFile(fileName, Long.valueOf(fileSize), true);
											}
										}
									}
								}
							}
						}
					}
				}
				// Parse and read failures, and a size that is not a number, are swallowed. Files
				// registered before a failure stay registered.
			} catch (SAXException e1) {
			} catch (IOException e1) {
			} catch (ParserConfigurationException e1) {
			} catch (NumberFormatException e1) {
			}
		}		

        //Start up the Tapjoy
        mTapjoy.LinkWithNDK();
        
		//Start up the keyboard
		mKeyboard = new Keyboard(this);
		// Each wrapper is built and linked in turn. Google billing is built but has no LinkWithNDK
		// call.
		mKeyboard.LinkWithNDK();
		
		//Start up the autosave
		mAutoSave = new AutoSave(this);
		mAutoSave.LinkWithNDK();
		
		//Start up the audio stuff
		mAudio = new Audio(this);
		mAudio.LinkWithNDK();
		
		//Busy indicator for potentially long chunks of logic
		mBusyIndicator = new MyBusyIndicator(this);
		mBusyIndicator.LinkWithNDK();
		
		//Google in-app billing system
		mGoogleInApp = new GoogleInAppBilling(this);
		
		//Initialise the store
		mStore = new Store(this);
		mStore.LinkWithNDK();
		
		//Initialise flurry
		mFlurry = new MyFlurry(this);
		mFlurry.LinkWithNDK();
		
		//Initialise Scoreloop
		mScoreloop = new MyScoreloop(this);
		mScoreloop.LinkWithNDK();
		
		//Initialise Papaya Wireless
		mPapaya = new MyPapayaSocial(this);
		mPapaya.LinkWithNDK();
				
	    //Initialise OpenFeint
        mOpenFeint = new MyOpenFeint(this);
        mOpenFeint.LinkWithNDK();
				
		// Runs only after every wrapper has been created and linked.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns 1 for the external files directory and 0 for the app's private files. It returns -1
	 * when the file is in neither place or when any check throws, and external storage is checked
	 * only when extAvailable is true.
	 */
	private int getLocalFileLocation(String filename, boolean extAvailable)
	{
		try
		{	
			if (extAvailable) {
				File dir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + this.getPackageName() + "/files");
				File file = new File(dir, filename);
				if(file.exists())
				{
					return 1;
				}								
			}
																			
			if(this.getFileStreamPath(filename).exists())
			{
				return 0;
			}		
			
			return -1;
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	private static native void AppInitialize(String apk, String files, String data, String external);
	private static native void AppAddDataFile(String filename, long offset, long length);
	private static native void AppLocalDataFile(String filename, long size, boolean internal);
	
	public boolean SendCommandMessage(String command)
	{
		// Each overload returns false without sending while the handler hasn't been created.
		if(mMessageHandler == null)
			return false;
		
		// The arguments go in order under the keys data, moredata, moredata2 and moredata3. The
		// handler's receiver reads them by those names.
		Message msg = mMessageHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", command);
        msg.setData(b);
		mMessageHandler.sendMessage(msg);
		
		return true;		
	}
	
	public boolean SendCommandMessage(String command, String extra)
	{
		if(mMessageHandler == null)
			return false;
		
		Message msg = mMessageHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", command);
        b.putString("data", extra);
        msg.setData(b);
		mMessageHandler.sendMessage(msg);
		
		return true;
	}
	
	public boolean SendCommandMessage(String command, String extra1, String extra2)
	{
		if(mMessageHandler == null)
			return false;
		
		Message msg = mMessageHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", command);
        b.putString("data", extra1);
        b.putString("moredata", extra2);
        msg.setData(b);
		mMessageHandler.sendMessage(msg);
		
		return true;
	}
	
	public boolean SendCommandMessage(String command, String extra1, String extra2, String extra3)
	{
		if(mMessageHandler == null)
			return false;
		
		Message msg = mMessageHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", command);
        b.putString("data", extra1);
        b.putString("moredata", extra2);
        b.putString("moredata2", extra3);
        msg.setData(b);
		mMessageHandler.sendMessage(msg);
		
		return true;
	}
	
	public boolean SendCommandMessage(String command, String extra1, String extra2, String extra3, String extra4)
	{
		if(mMessageHandler == null)
			return false;
		
		Message msg = mMessageHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("command", command);
        b.putString("data", extra1);
        b.putString("moredata", extra2);
        b.putString("moredata2", extra3);
        b.putString("moredata3", extra4);
        msg.setData(b);
		mMessageHandler.sendMessage(msg);
		
		return true;
	}
	
	public void trapSystemBackButton(boolean bTrapIt)
	{
		// trapBackButton is a base-class flag.
		trapBackButton = bTrapIt;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Get payment data from payment activity
		if(requestCode == MyPapayaSocial.PAYMENT_REQUEST)
		{
			// Only the Papaya payment request code is handled here. Other codes get only the
			// base-class handling.
			mPapaya.papaya_paymentComplete(resultCode);
		}
	}
}
