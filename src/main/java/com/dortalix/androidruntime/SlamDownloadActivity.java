/*
 * Decides at startup whether extra asset files must be fetched from a server before SlamActivity
 * is launched, and fetches them. onCreate reads a bundled config XML for an active RemoteData
 * server; without one it launches SlamActivity at once, otherwise it shows a GLSurfaceView
 * rendered by GLGetSupportedTextures until CheckForRemoteData is called. That call moves to the
 * main thread, and run then, on a worker thread, parses the stored local file list and the
 * server's list, compares them into per-file flags and counters held in fields, and picks a dialog
 * or an automatic download. Dialog clicks go through onClick, keyed by dialogAlertMode. The
 * downloadGameData thread reports progress, completion and failure to the UI handler through
 * message codes.
 */
package com.dortalix.androidruntime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

//*****************************************************************
//
// "SlamDownloadActivity"
//
// This activity will start the downloading of required assets
// and start the SLAM native activity.
//
//*****************************************************************
public class SlamDownloadActivity extends Activity implements DialogInterface.OnClickListener, Runnable
{
	/**
	 * Static reference to the live instance, set in onCreate; the handlers and dialog builders
	 * reach the activity through it.
	 */
	static SlamDownloadActivity myActivity = null;
	/**
	 * Entries for the chosen platform from the stored list. run fills this list and the remote
	 * one, compareFileListsAndComputeDownloads flags the remote entries, and the download thread
	 * walks the remote list.
	 */
	private ArrayList<ARDFileInfo> localFilesPlatformSpecific	= new ArrayList<ARDFileInfo>();
	private ArrayList<ARDFileInfo> remoteFilesPlatformSpecific	= new ArrayList<ARDFileInfo>();	
	/**
	 * Connection used to fetch the server's file list; cleanupRemoteXML disconnects it.
	 * downloadFile opens its own local connection instead.
	 */
	private HttpURLConnection urlConnection						= null;
	/**
	 * DOM of the stored file list. In silent mode 1, updateLocalFileVersion edits it and it is
	 * then written back to RDXMLNAME.
	 */
	private Document localXMLdoc								= null;
	private Document remoteXMLdoc								= null;
	/**
	 * Base server address taken from config; file names are appended with no separator, so the
	 * address needs its own trailing slash.
	 */
	private String downloadAddress								= null;
	/**
	 * Name of the file list both on the server and in the app's private storage.
	 */
	private final String RDXMLNAME								= "Android_RemoteData.xml";
	/**
	 * Which dialog is open: -1 fatal error then exit, 1 required first download, 2 optional
	 * update, 3 retry after a failed download. onClick branches on it.
	 */
	private int dialogAlertMode									= 0;
	private ProgressDialog progressDialog						= null;
	private Thread downloading									= null;
	private String platformNameToDownload						= null;
	/**
	 * Counts and byte total of remote files flagged for download;
	 * compareFileListsAndComputeDownloads resets and rebuilds all three.
	 */
	private int remoteCriticalFilesToDownload					= 0;
	private int remoteNormalFilesToDownload						= 0;	
	private long remoteDownloadSize								= 0;
	/**
	 * 0 is an interactive download of every flagged file, 1 fetches only critical files after an
	 * update was declined, and 2 is an automatic critical-only update. It chooses which files are
	 * fetched, which list is saved and how the handler reacts to failure.
	 */
	private int downloadingCriticalFilesSilently				= 0;
	/**
	 * -1 until the handler receives its first positive message, which sets the total for the
	 * progress bar.
	 */
	private int numberOfFilesToDownload							= -1;
	/**
	 * Non-null only while the texture-test view is shown, so onResume and onPause forward to it
	 * only then.
	 */
	private GLSurfaceView mGLSurfaceView						= null;

	public String getPlatformNameToDownload() {
		return platformNameToDownload;
	}


	public void setPlatformNameToDownload(String platformNameToDownload) {
		this.platformNameToDownload = platformNameToDownload;
	}


	/**
	 * One file entry from a list. hash is the filename's hashCode and is the only key findARD
	 * compares. xmlElement is kept only for local entries, so updateLocalFileVersion can edit the
	 * DOM. needsDownloading and localLink are set on remote entries by
	 * compareFileListsAndComputeDownloads.
	 */
	private class ARDFileInfo   //Asset Remote Data
	{
		String		filename;
		int			hash;
		int			size;
		int			version;
		Element		xmlElement;
		boolean		critical;
		boolean		needsDownloading;
		ARDFileInfo	localLink;

		public ARDFileInfo(String filename, int size, int version, Element xmlElement)
		{
			this.filename = filename;
			this.hash = filename.hashCode();
			this.size = size;
			this.version = version;
			this.xmlElement = xmlElement;
			this.critical = false;
			this.needsDownloading = false;
			this.localLink = null;
		}		
	}


	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SlamDownloadActivity.myActivity = this;

		boolean bRemoteServerData = false;
		AssetManager appAssetManager = getAssets();
		InputStream fis = null;
		try {
			// Tries the asset "config.xml.png" first and then "config.xml"; if neither opens, fis
			// stays null and SlamActivity starts directly.
			fis = appAssetManager.open("config.xml.png");
		} catch (IOException noPNGconfig) {
			try {
				fis = appAssetManager.open("config.xml");
			} catch (IOException noXMLconfig) {
				// If we can't find the file, just start the SLAM activity
				fis = null;
			}			
		}
		if (fis == null) {
			startSlamActivity();
		}
		else {
			try {
				DocumentBuilderFactory dbFactory =DocumentBuilderFactory.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				localXMLdoc = dBuilder.parse(fis);

				localXMLdoc.getDocumentElement().normalize();

				// Only a document with exactly one config element is searched. The first
				// RemoteData under an ANDROID platform (case-insensitive) with active="yes" and a
				// server attribute longer than 4 characters wins. The break ends the inner loop,
				// and bRemoteServerData ends the outer one.
				NodeList rootNodes = localXMLdoc.getElementsByTagName("config");
				if (rootNodes.getLength() == 1) {
					Node rootNode = rootNodes.item(0);

					if (rootNode.getNodeType() == Node.ELEMENT_NODE)
					{
						Element rootElement = (Element) rootNode;

						NodeList platformNodes = rootElement.getElementsByTagName("platform");
						for (int platform = 0; (platform < platformNodes.getLength()) && !bRemoteServerData; platform++) {
							Node platformNode = platformNodes.item(platform);

							if (platformNode.getNodeType() == Node.ELEMENT_NODE) {
								Element platformElement = (Element) platformNode;
								String nameAttr = platformElement.getAttribute("name");
								if ((nameAttr == null) || nameAttr.equalsIgnoreCase("ANDROID")) {
									NodeList remoteNodes = platformElement.getElementsByTagName("RemoteData");
									for (int remote = 0; remote < remoteNodes.getLength(); remote++) {
										Node remoteNode = remoteNodes.item(remote);
										if (remoteNode.getNodeType() == Node.ELEMENT_NODE) {
											Element remoteElement = (Element) remoteNode;
											String activeAttr = remoteElement.getAttribute("active");
											String serverAttr = remoteElement.getAttribute("server");
											// A missing attribute comes back from the DOM as an
											// empty string, so a missing server fails the length
											// test and a missing active fails the "yes" test.
											if (activeAttr != null && activeAttr.equalsIgnoreCase("yes") && serverAttr != null && serverAttr.length() > 4) {
												downloadAddress = serverAttr;
												bRemoteServerData = true;
												break;
											}
										}
									}
								}
							}
						}
					}
				}

				fis.close();
			}
			catch (org.xml.sax.SAXException e) {
				fis = null;
			}
			catch (IOException e) {
				fis = null;
			}
			catch(ParserConfigurationException e) {
				fis = null;
			}
			// The config document is only needed here; clearing it leaves the field for run to
			// fill with the stored file list.
			localXMLdoc = null;

			// A parse or read error leaves bRemoteServerData false, so bad config behaves like no
			// config.
			if (!bRemoteServerData) {
				startSlamActivity();				
			}
			else {
				// Make a GLSurface View for testing supported textures.
				mGLSurfaceView = new GLSurfaceView(this);
				mGLSurfaceView.setRenderer(new GLGetSupportedTextures(this));
				setContentView(mGLSurfaceView);
			}
		}
	}


	//*****************************************************************
	//
	// "startSlamActivity"
	//
	// Start the default SLAM activity...
	//
	//*****************************************************************
	private void startSlamActivity()
	{
		// Passes platformNameToDownload as an extra; it is null unless the setter was called.
		// finish removes this activity so Back does not return to it.
		Intent slamIntent = new Intent(this, SlamActivity.class); 
		slamIntent.putExtra("platform_downloaded", platformNameToDownload);
		startActivity(slamIntent);
		finish();
	}

	//*****************************************************************
	//
	// "SlamDownloadActivity"
	//
	// CheckForRemoteData for any newer versions of assets and prompt
	// user 
	//
	//*****************************************************************
	private Handler startCheckHandler	= new Handler() {
		// The handler was built with the no-argument constructor while the activity was
		// constructed, so it is bound to the main thread's Looper, and the check always starts
		// there.
		@Override
		public void handleMessage(Message msg) {
			SlamDownloadActivity.myActivity.PerformCheckForRemoteData();			
		}
	};


	/**
	 * Can be called from any thread; it only posts a message, and PerformCheckForRemoteData runs
	 * later on the handler's thread.
	 */
	public void CheckForRemoteData()
	{
		startCheckHandler.sendEmptyMessage(0);			
	}


	/**
	 * Replaces the GL view with the main layout and clears mGLSurfaceView so the lifecycle methods
	 * stop forwarding to it. It then shows a spinner that run dismisses and starts run on a new
	 * thread.
	 */
	private void PerformCheckForRemoteData()
	{
		// Remove GLSurfaceView and show the main layout
		setContentView(R.layout.main);
		mGLSurfaceView = null;

		progressDialog = ProgressDialog.show(this, "Checking for updates", "Please Wait....");
		downloading = new Thread(this);
		downloading.start();
	}


	protected void onResume()
	{
		super.onResume();

		if (mGLSurfaceView != null)
			mGLSurfaceView.onResume();
	}


	protected void onPause()
	{
		super.onPause();

		if (mGLSurfaceView != null)
			mGLSurfaceView.onPause();
	}


	/**
	 * Clears the array and reads file entries from the first platform element whose name matches;
	 * the break ignores later matching platforms. A null platform name matches nothing and leaves
	 * the array empty. Non-numeric size or ver attributes throw NumberFormatException to the
	 * caller. An entry is critical only if its attribute equals "yes", ignoring case.
	 */
	private void populateARDArray(ArrayList<ARDFileInfo> array, String platformNameToSearch, Element rootElementToSearch, boolean linkToXMLdoc)
	{
		array.clear();
		NodeList platformNodes = rootElementToSearch.getElementsByTagName("platform");
		for (int platform = 0; platform < platformNodes.getLength(); platform++) {
			Node platformNode = platformNodes.item(platform);

			if (platformNode.getNodeType() == Node.ELEMENT_NODE) {
				Element platformElement = (Element) platformNode;
				String nameAttr = platformElement.getAttribute("name");
				if (nameAttr.equalsIgnoreCase(platformNameToSearch)) {
					NodeList fileNodes = platformElement.getElementsByTagName("file");
					for (int file = 0; file < fileNodes.getLength(); file++) {
						Node fileNode = fileNodes.item(file);
						if (fileNode.getNodeType() == Node.ELEMENT_NODE)
						{
							Element fileElement = (Element) fileNode;
							String filenameToSearch = fileElement.getAttribute("name");
							Integer sizeToSearch = Integer.valueOf(fileElement.getAttribute("size"));
							Integer versionToSearch = Integer.valueOf(fileElement.getAttribute("ver"));
							String criticalToSearch = fileElement.getAttribute("critical");							
							ARDFileInfo fi = new ARDFileInfo(filenameToSearch, sizeToSearch, versionToSearch, linkToXMLdoc ? fileElement : null);
							if (criticalToSearch != null && criticalToSearch.length() > 0) {
								if (criticalToSearch.compareToIgnoreCase("yes") == 0)
									fi.critical = true;
							}
							array.add(fi);
						}
					}
					break;
				}
			}
		}                
	}


	/**
	 * Scans from the end, so when two entries share a hash the later one is returned. Matching
	 * uses the name's hashCode only, not the name itself. Returns null when nothing matches.
	 */
	private ARDFileInfo findARD(ArrayList<ARDFileInfo> array, int hash_toFind) {
		ARDFileInfo returnFI = null;

		for (int f = array.size() - 1; f >= 0; f--)
			if (array.get(f).hash == hash_toFind) {
				returnFI = array.get(f);
				break;
			}

		return returnFI;
	}


	/**
	 * Runs on a worker thread. Looper.prepare gives this thread a message queue so the dialogs
	 * built below can be created and shown here, and each Looper.loop keeps the thread serving
	 * that dialog.
	 */
	public void run()
	{
		// Prepare Message Loop in this thread
		Looper.prepare();   


		// 0 means no usable version: the stored list is missing, unparsable, or names a file that
		// fails validation.
		Float localVersion = 0.0f;
		Float remoteVersion = 0.0f;
		remoteCriticalFilesToDownload = 0;
		remoteNormalFilesToDownload = 0;		
		remoteDownloadSize = 0;

		// Build the list of files we have on the device for the specify platform
		try (FileInputStream fis = this.openFileInput(RDXMLNAME)) {
			DocumentBuilderFactory dbFactory =DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			localXMLdoc = dBuilder.parse(fis);

			localXMLdoc.getDocumentElement().normalize();

			NodeList rootNodes = localXMLdoc.getElementsByTagName("gamedata");
			if (rootNodes.getLength() == 1) {

				Node rootNode = rootNodes.item(0);

				if (rootNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element rootElement = (Element) rootNode;

					//Version
					localVersion = Float.valueOf(rootElement.getAttribute("version"));

					populateARDArray(localFilesPlatformSpecific, getPlatformNameToDownload(), rootElement, true);
					// Any listed file that is missing or has the wrong length forces localVersion
					// to 0, which later counts as a first-time download.
					if (!validateAllLocalGameData(localFilesPlatformSpecific))
						localVersion = 0.0f;
				}
			}
		}
		catch (org.xml.sax.SAXException e) {
			//Do nothing, no local XML file
		}
		catch (IOException e) {
			//Do nothing, no local XML file
		}
		catch(ParserConfigurationException e) {
			//Do nothing, no local XML file
		}
		catch (NumberFormatException e) {
			//A version, or a file size or version, that is not a number: no valid local XML file
			localVersion = 0.0f;
		}

		// Get the download list from the cloud
		remoteCriticalFilesToDownload = 0;
		remoteNormalFilesToDownload = 0;
		remoteDownloadSize = 0;		
		try {
			// Fetches the server's list from the configured base address plus the list's file
			// name.
			URL url = new URL(downloadAddress + RDXMLNAME);			
			urlConnection = (HttpURLConnection) url.openConnection();

			InputStream remotein = new BufferedInputStream(urlConnection.getInputStream());

			DocumentBuilderFactory dbFactory =DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			remoteXMLdoc = dBuilder.parse(remotein);

			remoteXMLdoc.getDocumentElement().normalize();

			NodeList rootNodes = remoteXMLdoc.getElementsByTagName("gamedata");
			if (rootNodes.getLength() == 1) {

				Node rootNode = rootNodes.item(0);

				if (rootNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element rootElement = (Element) rootNode;

					//Version
					remoteVersion = Float.valueOf(rootElement.getAttribute("version"));

					populateARDArray(remoteFilesPlatformSpecific, getPlatformNameToDownload(), rootElement, false);

					// Files are compared only when the local data is unusable or the versions
					// differ; otherwise the counters stay at 0.
					if ( (localVersion.floatValue() == 0.0f) || (remoteVersion.floatValue() != localVersion.floatValue()) ) {
						compareFileListsAndComputeDownloads(localFilesPlatformSpecific, remoteFilesPlatformSpecific);
					}
				}
			}
			remotein.close();                  
		}
		catch(ParserConfigurationException e) {
			//No Network, can't check updates...
		}
		catch (org.xml.sax.SAXException e) {
			//No Network, can't check updates...
		}
		catch (IOException e) {
			//No Network, can't check updates...
		}
		catch (NumberFormatException e) {
			//A version, or a file size or version, that is not a number: no valid list, can't check updates...
			remoteVersion = 0.0f;
		}

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Decision table, in order: local 0 and remote 0 (offline, no data) shows an exit dialog;
		// equal versions start SLAM; local above 0 with remote 0 (offline) starts SLAM; local 0
		// with a server list requires a download; differing versions with only critical files
		// flagged update silently in mode 2; anything else offers an optional update.
		if ((localVersion == 0.0f) && (remoteVersion == 0.0f)) {
			cleanupRemoteXML();

			//No Network but no Local XML file, can't proceed...				
			dialogAlertMode = -1;
			AlertDialog alertDialog = new AlertDialog.Builder(SlamDownloadActivity.myActivity).create();
			alertDialog.setTitle("Download Error!");			
			alertDialog.setMessage("Unabled to connect to the remote server to download the required game data.\nUnable to continue at this time; check your internet connection and try again!");			
			alertDialog.setButton("Exit", this); 
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setCancelable(false);
			alertDialog.show();
			Looper.loop(); //Block further processing until user clicks response to alert
		}
		else if (localVersion.floatValue() == remoteVersion.floatValue())
		{
			//No updates, start Slam
			cleanupRemoteXML();
			startSlamActivity();
		}
		else if ((localVersion > 0) && (remoteVersion == 0.0))
		{
			//No Network Connection, proceed...
			cleanupRemoteXML();
			startSlamActivity();
		}
		else if (localVersion == 0.0f)
		{
			dialogAlertMode = 1;

			// Bytes to MB with whole-KB truncation: 5,500,000 / 1024 = 5371 in long division, then
			// 5371 / 1024.0 ≈ 5.2451.
			float SizeInMB = (float) ((int)(remoteDownloadSize / 1024)/1024.0);
			// The pattern keeps 2 to 4 significant digits, so 5.2451 shows as "5.245" and 0.5 as
			// "0.50".
			DecimalFormat dec = new DecimalFormat("@@##");

			// If local version is 0.0 then download missing data
			AlertDialog alertDialog = new AlertDialog.Builder(SlamDownloadActivity.myActivity).create();
			alertDialog.setTitle("Download Game Data!");			
			alertDialog.setMessage("To run this game, additional asset data of " + dec.format(SizeInMB) + "MB MUST be downloaded.\nWould you like to download this data now?");			
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", this); 
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", this);
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setCancelable(false);
			alertDialog.show();
			Looper.loop(); //Block further processing until user clicks response to alert
		}
		else if ( (remoteCriticalFilesToDownload != 0) && (remoteNormalFilesToDownload == 0) && (remoteDownloadSize > 0) )
		{
			//Remote has ONLY Critical elements to download, do a silent AUTO-UPDATE		
			downloadGameData(getPlatformNameToDownload(), 2);
		}
		else
		{
			dialogAlertMode = 2;
			AlertDialog alertDialog = new AlertDialog.Builder(SlamDownloadActivity.myActivity).create();
			alertDialog.setTitle("Game Update Available!");			
			alertDialog.setMessage("A newer version of this game is available, would you like to update now?");
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", this); 
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", this);
			alertDialog.setIcon(R.drawable.icon);
			alertDialog.setCancelable(false);
			alertDialog.show();
			Looper.loop(); //Block further processing until user clicks response to alert
		}
	}   


	/**
	 * Runs on the thread that showed the dialog. For modes 1 and 3, YES starts an interactive
	 * download and NO exits. For mode 2, YES downloads everything, and NO still fetches critical
	 * files when there are any.
	 */
	public void onClick(DialogInterface dialog, int whichButton) {
		if (dialogAlertMode == -1) {
			dialog.dismiss();
			SlamDownloadActivity.this.finish();	// Finish SDL Download Activity
		}
		else if ( (dialogAlertMode ==1) || (dialogAlertMode == 3) ) {
			if (whichButton == AlertDialog.BUTTON_POSITIVE) {
				// A retry recomputes flags and counters against the current files on disk before
				// downloading again.
				if (dialogAlertMode == 3) // User wants to try to redownload missing files again so rebuild our file lists first
					compareFileListsAndComputeDownloads(localFilesPlatformSpecific, remoteFilesPlatformSpecific);
				downloadGameData(getPlatformNameToDownload(), 0);
			}
			else
			{
				cleanupRemoteXML();
				dialog.dismiss();
				SlamDownloadActivity.this.finish();	// Finish SDL Download Activity
			}
		}
		else if (dialogAlertMode == 2) {
			if (whichButton == AlertDialog.BUTTON_POSITIVE) {
				// User wishes to download update, start download in fully interactive mode
				downloadGameData(getPlatformNameToDownload(), 0);
			}
			else
			{
				// Declining the update still fetches critical files, in mode 1, which edits local
				// entries instead of adopting the server list.
				if (remoteCriticalFilesToDownload > 0) {
					// If the platform has critical updates, download those...
					downloadGameData(getPlatformNameToDownload(), 1);
				}
				else {
					//No Download, Start Slam...
					startSlamActivity();
				}
			}
		}
	}


	/**
	 * External storage is checked first; if the file exists there, its length alone decides and
	 * internal storage is not consulted. Otherwise the private internal file must exist with the
	 * listed length. For example, a listed size of 1000 against a 998-byte file gives false. Any
	 * exception, including a failed canonical-path lookup, also gives false.
	 */
	private boolean validateLocalFile(String filename, Integer fileSize, boolean bExternalStorageAvailable) 
	{
		boolean bFileValid = true;

		try {
			if (bExternalStorageAvailable) {
				File baseDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/files");
				File file = new File(baseDir, filename);
				// A name that resolves outside the app's external files folder is rejected before
				// it is touched.
				if (!isInsideDirectory(baseDir, file)) {
					Log.i("Download: Local(Ext) file outside of data folder", filename);
					return false;
				}
				if (file.exists()) {
					if (file.length() != fileSize)
					{
						bFileValid = false;
						Log.i("Download: Local(Ext) file not the same length", filename + " Len=" + String.valueOf(file.length()) + " Expected:" + String.valueOf(fileSize));
					}
					return bFileValid;
				}
			}

			// Not found on external storage, check internal storage
			File file = this.getFileStreamPath(filename);
			if (!file.exists())
			{
				bFileValid = false;
				Log.i("Download: Local file does not exist", filename);
			}
			else if (file.length() != fileSize)
			{
				bFileValid = false;
				Log.i("Download: Local file not the same length", filename + " Len=" + String.valueOf(file.length()) + " Expected:" + String.valueOf(fileSize));
			}
		} catch (Exception E) {
			bFileValid = false;
		}

		return bFileValid;
	}


	/**
	 * Returns null on success, otherwise a message string; callers treat any non-null result as
	 * failure. The file goes to internal private storage unless external storage is writable. A
	 * size mismatch still leaves the written file in place.
	 */
	private String downloadFile(String filename, Integer fileSize, boolean bExternalStorageAvailable)
	{
		String result = null;
		int total = 0;
		// 0x20000 is 131072 bytes, used both for the input stream's buffer and for each read.
		final int bufferSize = 0x20000;

		HttpURLConnection urlConnection = null;
		BufferedInputStream in = null;
		BufferedOutputStream local = null;

		try {
			URL url = new URL(downloadAddress + filename);
			urlConnection = (HttpURLConnection) url.openConnection();

			in = new BufferedInputStream(urlConnection.getInputStream(), bufferSize);

			byte[] buffer = new byte[bufferSize];
			int length;

			if (!bExternalStorageAvailable)
				local = new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE));
			else {
				File baseDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/files");
				// Creates the folder chain first, so the FileOutputStream below can open a file in
				// it.
				baseDir.mkdirs();
				File file = new File(baseDir, filename);
				if (!isInsideDirectory(baseDir, file))
					throw new IOException("Invalid file name: " + filename);
				local = new BufferedOutputStream(new FileOutputStream(file));
			}

			// read returns -1 at end of stream. total counts every byte, so a listed 1000 bytes
			// against 998 received reports a size mismatch.
			while ((length = in.read(buffer)) > -1) {
				local.write(buffer, 0, length);
				total += length;
			}

			if (fileSize != total)
			{
				result = "DOWNLOADED FILE SIZE DIFFERS FROM THE LIST";
			}
		} 
		catch (IOException e) {
			Log.i("Download File Error", " ");
			result = "ERROR DOWNLOADING OR WRITING FILE";
		}
		finally
		{
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (local != null) {
				try {
					local.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}


	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first. The added separator stops
	 * a sibling folder sharing the prefix from passing: with base ".../files", a file in
	 * ".../files2/x" gives false. Throws IOException if a path cannot be resolved.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}


	/**
	 * Returns false when the local DOM is gone, as it is after cleanupRemoteXML. A linked entry
	 * has its fields and XML attributes updated; otherwise a new file element is appended under
	 * the matching platform of the single gamedata root. New elements carry no critical attribute.
	 * The return value tells whether the DOM changed.
	 */
	private boolean updateLocalFileVersion(ARDFileInfo localFile, String filename, Integer newVersion, Integer newSize) 
	{
		boolean bRet = false;

		if (localXMLdoc == null)
			return bRet;

		if ((localFile != null) && (localFile.xmlElement != null)) {
			// UPDATE: Update the DOM XML object with the new file version stats
			localFile.size = newSize;
			localFile.version = newVersion;                    
			localFile.xmlElement.setAttribute("ver", String.valueOf(newVersion));
			localFile.xmlElement.setAttribute("size", String.valueOf(newSize));
			bRet = true;
		}
		else {
			// NEW FILE: Add new file version to XML DOM
			NodeList rootNodes = localXMLdoc.getElementsByTagName("gamedata");
			if (rootNodes.getLength() == 1) {
				Node rootNode = rootNodes.item(0);

				if (rootNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element rootElement = (Element) rootNode;
					NodeList platformNodes = rootElement.getElementsByTagName("platform");
					for (int platform = 0; platform < platformNodes.getLength(); platform++) {
						Node platformNode = platformNodes.item(platform);

						if (platformNode.getNodeType() == Node.ELEMENT_NODE) {
							Element platformElement = (Element) platformNode;
							String nameAttr = platformElement.getAttribute("name");
							if (nameAttr.equalsIgnoreCase(getPlatformNameToDownload())) {
								// Add new file
								Element fNewFile = localXMLdoc.createElement("file");
								if (fNewFile != null) {
									fNewFile.setAttribute("name", filename);
									fNewFile.setAttribute("ver", String.valueOf(newVersion));
									fNewFile.setAttribute("size", String.valueOf(newSize));
									platformElement.appendChild(fNewFile);
									bRet = true;
								}
								break;
							}
						} 
					}
				}
			}                    
		}

		return bRet;
	}


	/**
	 * External storage counts as readable when mounted either read-write or read-only. The three
	 * counters are reset here, so a recomputation does not add to earlier totals.
	 */
	private void compareFileListsAndComputeDownloads(ArrayList<ARDFileInfo> localList, ArrayList<ARDFileInfo> remoteList) 
	{
		//Check whether external storage can be read
		String state = Environment.getExternalStorageState();
		boolean bExternalStorageAvailable;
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

		remoteDownloadSize = 0;
		remoteNormalFilesToDownload = 0;
		remoteCriticalFilesToDownload = 0;
		
		for (int f= 0; f<remoteList.size(); f++) {
			ARDFileInfo remote = remoteList.get(f);
			ARDFileInfo local = findARD(localList, remote.hash);

			// A file absent from the local list but already on disk with the listed size is not
			// downloaded.
			if (local == null) {
				//Local file does not exist, check if its on the device before adding it the d/l list...
				if (validateLocalFile(remote.filename, remote.size, bExternalStorageAvailable)) {
					remote.needsDownloading = false;
				}
				else
				{
					remote.needsDownloading = true;
					if (remote.critical)
						remoteCriticalFilesToDownload++;
					else
						remoteNormalFilesToDownload++;
					remoteDownloadSize += remote.size;
				}
			}
			else
			{
				//Local file exists, compare version/size...
				if ((local.version == remote.version) && (local.size == remote.size))
					remote.needsDownloading = false;
				else if ((local.version != remote.version) || !validateLocalFile(remote.filename, remote.size, bExternalStorageAvailable))
				{
					//Version differs or the file on disk is not valid, download it
					remote.needsDownloading = true;
					if (remote.critical)
						remoteCriticalFilesToDownload++;
					else
						remoteNormalFilesToDownload++;					
					remoteDownloadSize += remote.size;
					// Lets mode 1 update the existing local DOM element for this file instead of
					// appending a new one.
					remote.localLink = local;
				}
			}
		}
	}


	/**
	 * Stops at the first invalid file and returns false; an empty list returns true.
	 */
	private boolean validateAllLocalGameData(ArrayList<ARDFileInfo> localFilesPlatformSpecificValidateTest) {
		boolean bLocalDataIsValid = true;

		//Check whether external storage can be read
		String state = Environment.getExternalStorageState();
		boolean bExternalStorageAvailable;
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

		for (int f= localFilesPlatformSpecificValidateTest.size() - 1; f>=0; f--) {
			ARDFileInfo local = localFilesPlatformSpecificValidateTest.get(f);

			if (!validateLocalFile(local.filename, local.size, bExternalStorageAvailable))
			{
				bLocalDataIsValid = false;
				break;
			}
		}

		return bLocalDataIsValid;
	}


	/**
	 * Resets numberOfFilesToDownload so the handler's first positive message builds the progress
	 * bar. The spinner is shown on the calling thread, and the work runs on a new thread.
	 */
	private void downloadGameData(String platformNameToDownload, int downloadCriticalFilesSilently)
	{
		numberOfFilesToDownload = -1;
		downloadingCriticalFilesSilently = downloadCriticalFilesSilently;

		if (downloadingCriticalFilesSilently == 0)
			progressDialog = ProgressDialog.show(this, "Download Game Data", "Starting Download, please Wait....");
		else
			progressDialog = ProgressDialog.show(this, "Starting Game", "Please Wait....");


		new Thread(new Runnable() {
			public void run() {
				//Check whether external storage can be written
				String state = Environment.getExternalStorageState();
				boolean bExternalStorageWriteable;
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					bExternalStorageWriteable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					bExternalStorageWriteable = false;
				} else {
					// Something else is wrong. It may be one of many other states, but all we need
					//  to know is we can neither read nor write
					bExternalStorageWriteable = false;
				}

				// Download Platform Assets from network
				if (remoteFilesPlatformSpecific.size() != 0) {
					boolean bError = false;
					int numFilesDownloaded = 0;

					// Only interactive mode sends the total, which is the first positive message;
					// silent modes send no progress, so the spinner stays up.
					if (downloadingCriticalFilesSilently == 0)
						SlamDownloadActivity.this.handler.sendEmptyMessage(remoteNormalFilesToDownload + remoteCriticalFilesToDownload);

					// Download files individually
					for (int f= remoteFilesPlatformSpecific.size() - 1; f>=0; f--) {
						ARDFileInfo remote = remoteFilesPlatformSpecific.get(f);

						// Download those files that are marked as needsDownloading...
						if (remote.needsDownloading) {
							if ((downloadingCriticalFilesSilently <= 0) || (remote.critical)) {

								// Download/repair file
								Log.i("REMOTE DATA FILE", "    Downloading file..." + remote.filename);
								String download_results = downloadFile(remote.filename, remote.size, bExternalStorageWriteable);
								if (download_results != null) {
									Log.i("REMOTE DATA FILE", "    Download error");
									bError = true;
									// The first failed file stops the loop and sends -1; files
									// already written stay on disk.
									SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
									break;
								}

								numFilesDownloaded++;
								if (downloadingCriticalFilesSilently == 0)
									SlamDownloadActivity.this.handler.sendEmptyMessage(numFilesDownloaded);
								else {
									// Only mode 1 edits the local DOM per file. Mode 2 instead
									// saves the whole server list below.
									if (downloadingCriticalFilesSilently == 1)
										updateLocalFileVersion(remote.localLink, remote.filename, remote.version, remote.size);
								}
							}
						}
					}                    

					if (!bError) {
						try {
							// Modes 0 and 2 save the server list as the new local list, so its
							// version matches on the next run. Mode 1 saves the edited local DOM,
							// which keeps the old version number, so the update is still offered
							// next time.
							if ( (downloadingCriticalFilesSilently == 0) || (downloadingCriticalFilesSilently == 2) )
							{
								//Persist the remote XML as our local file list
								TransformerFactory transformerFactory = TransformerFactory.newInstance();
								Transformer transformer = transformerFactory.newTransformer();								
								Properties outFormat = new Properties();
								outFormat.setProperty( OutputKeys.INDENT, "yes" );
								outFormat.setProperty( OutputKeys.METHOD, "xml" );								
								outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
								outFormat.setProperty( OutputKeys.VERSION, "1.0" );
								outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
								transformer.setOutputProperties( outFormat );

								DOMSource domSource = new DOMSource(remoteXMLdoc.getDocumentElement());
								StringWriter sw = new StringWriter();
								StreamResult sr = new StreamResult(sw);
								transformer.transform(domSource, sr);
								FileOutputStream localXMLFile = openFileOutput(RDXMLNAME, MODE_PRIVATE);
								localXMLFile.write(sr.getWriter().toString().getBytes());
								localXMLFile.close();                                
							}
							else
							{
								//Only critical files were downloaded, persist our merged local XML
								TransformerFactory transformerFactory = TransformerFactory.newInstance();
								Transformer transformer = transformerFactory.newTransformer();								
								Properties outFormat = new Properties();
								outFormat.setProperty( OutputKeys.INDENT, "yes" );
								outFormat.setProperty( OutputKeys.METHOD, "xml" );								
								outFormat.setProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
								outFormat.setProperty( OutputKeys.VERSION, "1.0" );
								outFormat.setProperty( OutputKeys.ENCODING, "UTF-8" );
								transformer.setOutputProperties( outFormat );

								DOMSource domSource = new DOMSource(localXMLdoc.getDocumentElement());
								StringWriter sw = new StringWriter();
								StreamResult sr = new StreamResult(sw);
								transformer.transform(domSource, sr);
								FileOutputStream localXMLFile = openFileOutput(RDXMLNAME, MODE_PRIVATE);
								localXMLFile.write(sr.getWriter().toString().getBytes());
								localXMLFile.close();
							}

							// Code 0 tells the handler to dismiss the dialog and launch
							// SlamActivity.
							SlamDownloadActivity.this.handler.sendEmptyMessage(0); //Download finished, start the Slam activity
						}
						catch (TransformerConfigurationException tce) {
							Log.d("XMLHELPER", "Exception: " + tce);
							tce.printStackTrace();
							SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
						} 
						catch (TransformerException te) {
							Log.d("XMLHELPER", "Exception: " + te);
							te.printStackTrace();
							SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
							SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
						}
						catch (IOException e) {
							e.printStackTrace();
							SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
						}
					}
				}
				else
					SlamDownloadActivity.this.handler.sendEmptyMessage(-1); //Start alert dialog telling user we failed
			}
		}).start();        
	}                


	//Interact with UI thread
	private Handler handler = new Handler() {
		// Message codes: a positive value is a file count or progress, 0 means finished and -1
		// means failed. Messages are ignored when no progress dialog exists.
		@Override
		public void handleMessage(Message msg) {
			if ( (progressDialog != null) && (msg != null) ) {
				// The first positive value is the total and replaces the spinner with a horizontal
				// bar. Later values are progress: with a total of 5, the message 3 shows
				// "Installed file 3 of 5" and fills the bar to 3/5.
				if (msg.what > 0) {
					if (numberOfFilesToDownload == -1)
					{
						progressDialog.dismiss();
						numberOfFilesToDownload = msg.what;
						progressDialog = new ProgressDialog(SlamDownloadActivity.myActivity);
						progressDialog.setTitle("Downloading Game Data...");
						progressDialog.setMessage("Downloading file 1 of " + String.valueOf(numberOfFilesToDownload));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMax(numberOfFilesToDownload);
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
					else
					{
						progressDialog.setMessage("Installed file " + String.valueOf(msg.what) + " of " + String.valueOf(numberOfFilesToDownload));
						progressDialog.setProgress(msg.what);
					}
				}
				else if (msg.what == 0) {
					progressDialog.dismiss();
					progressDialog = null;

					startSlamActivity();
				}
				else if (msg.what == -1) {
					progressDialog.dismiss();
					progressDialog = null;
					// After an interactive download fails, the user gets a retry dialog in mode 3.
					// After a silent download fails, SlamActivity starts anyway.
					if (downloadingCriticalFilesSilently == 0) {
						// Error occured doing a manual download, alert user to report download failed
						dialogAlertMode = 3;
						AlertDialog alertDialog = new AlertDialog.Builder(SlamDownloadActivity.myActivity).create();
						alertDialog.setTitle("Download Failed!");
						alertDialog.setMessage("The Download filed, either the server connection was lost or you have insufficient free space to store this data.\nWould you like to try downloading again?");
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", SlamDownloadActivity.this);
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", SlamDownloadActivity.this);
						alertDialog.setIcon(R.drawable.icon);
						alertDialog.setCancelable(false);
						alertDialog.show();
					}
					else // Error occured doing a silent background download of critical files, just start the default Slam Activity at this point...
						startSlamActivity();
				}
			}
		}
	};   


	/**
	 * Drops both DOM documents and disconnects the list connection; each step has its own try.
	 * Afterwards updateLocalFileVersion returns false until run parses the local list again.
	 */
	private void cleanupRemoteXML()
	{
		try {
			if (remoteXMLdoc != null) {
				remoteXMLdoc = null;
			}
		}
		catch(Exception e) {}

		try {
			if (localXMLdoc != null) {
				localXMLdoc = null;
			}
		}
		catch(Exception e) {}

		try {
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}
		catch(Exception e) {}
	}
}
