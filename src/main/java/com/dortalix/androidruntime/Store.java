/*
 * Keeps a product catalogue fetched as XML from a server, a queue of downloadable content (DLC)
 * items, and an encrypted record of which content has been installed, on behalf of native code
 * that calls in once LinkWithNDK has run. InitProducts fills the catalogue, and InitiatePurchase
 * either queues a free product or hands other IDs to mSlamAndroid.mGoogleInApp.
 * DownloadFirstItemInQueue posts to a verify URL on a worker thread and saves the reply as a zip
 * archive; ProductDownloadedSuccessfully unzips it on another thread, and ProductExtracted records
 * the UID in the encrypted list and rotates the queue. InitDLCList later matches extracted content
 * XML files against that list, and the GetDLCValue methods read fields from the matches. Callers
 * poll GetPurchaseState and GetDownloadState, which also drop finished entries and can start the
 * next download; most public methods return a failure value until mInitialized is set.
 */
package com.dortalix.androidruntime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Log;

import com.dortalix.androidruntime.ProductDownload.DOWNLOAD_STATE;
import com.dortalix.androidruntime.ProductTransaction.TRANSACTION_STATE;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.txml.XMLNode;
import org.txml.XMLParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Methods marked synchronized guard the download queue, which is changed both by the caller's
 * thread and by the network and unzip worker threads; those threads re-enter through
 * ProductDownloadedSuccessfully, ProductExtracted and ProductDownloadFailed, which take the same
 * lock.
 */
public class Store {
	
	// Purchase states
	public static final int PURCHASE_IN_PROGRESS = -1;
	/**
	 * These codes are compared with what mGoogleInApp's requestPurchase and getPurchaseState
	 * return; GetPurchaseState starts from PURCHASE_IN_PROGRESS and keeps a local purchase pending
	 * for as long as that value comes back.
	 */
	public static final int PURCHASE_NOT_SUPPORTED = -2;
	public static final int PURCHASE_NOT_IN_PROGRESS = -3;
	public static final int PURCHASE_BUSY = -4;
	public static final int PURCHASE_CANCELLED = -5;
	public static final int PURCHASE_USER_CANCELLED = -6;
	public static final int PURCHASE_ITEM_NOT_AVAILABLE = -7;
	/**
	 * GetPurchaseState returns these codes on the local billing path and TRANSACTION_STATE
	 * ordinals on every other path, through the same int, so one number can belong to either set.
	 */
	public static final int PURCHASE_FAILED = 0;
	public static final int PURCHASE_REQUESTED = 1;
	public static final int PURCHASE_COMPLETED = 2;
	public static final int PURCHASE_REFUNDED = 3;

	private static final String TAG = "BillingService";
	
	/**
	 * Static, so SetURLS changes them for every Store instance; InitProducts appends query
	 * parameters to serverURL.
	 */
	private static String serverURL = "http://dlc.example:8080/dlcserver/product/getXML";
	/**
	 * DownloadFirstItemInQueue posts to verifyFreeURL for free products and to verifyReceiptURL
	 * for all others.
	 */
	private static String verifyReceiptURL = "http://dlc.example:8080/dlcserver/verify/sendReceipt";
	private static String verifyFreeURL = "http://dlc.example:8080/dlcserver/verify/sendFree";
	
	/**
	 * JSON keys of the body posted to the verify URLs.
	 */
	private static final String receiptKey = "receipt";
	private static final String appIDKey = "appID";
	/**
	 * Each product's thumbnail name is this prefix followed by its UID.
	 */
	private static final String baseThumbnailString = "dlc-thumbnail-";
	/**
	 * GenerateSecretKey builds a DES key from the UTF-8 bytes of this string; DESKeySpec uses only
	 * the first 8 bytes and rejects fewer, in which case GenerateSecretKey returns null and the
	 * install fails.
	 */
	private static final String secretKey = "YOUR_SECRET_KEY"; // For de/encryption
	/**
	 * Name, relative to the app's files directory, of the Base64 text holding the encrypted,
	 * concatenated UIDs of installed content.
	 */
	private static final String dlcListPath = "list";
	/**
	 * Each download is saved under this one name, which fits the queue only ever fetching its head
	 * item.
	 */
	private static final String dlcPath = "dlc.zip";
	/**
	 * InitDLCList considers only files whose names contain this text.
	 */
	private static final String dlcXML = "dlc-content-";
	private static final String trueString = "true";
	private static final String sdcardPath = "/sdcard/";
	/**
	 * InitDLCList looks for this text anywhere in a file name, not only at its end.
	 */
	private static final String xmlPrefix = ".xml";
	
	/**
	 * Filled by InitProducts, which clears it first, and appended to by InitLocalProduct; lookups
	 * go through each product's m_AppID, and its index order is the one the GetProductDetail
	 * methods use.
	 */
	private ArrayList<StoreProduct> m_ProductArray = null;
	/**
	 * FIFO queue in which only index 0 is ever downloaded; ProductExtracted moves a finished head
	 * to the back, and GetDownloadState removes entries once they have passed the installing
	 * state.
	 */
	private ArrayList<ProductDownload> m_ProductDownloads = null;
	/**
	 * Read by the transaction queries, each of which treats null as having no transactions.
	 */
	private ArrayList<ProductTransaction> m_ProductTransactions = null;
	/**
	 * UIDs that ProductIsValid treats as disabled.
	 */
	private ArrayList<String> m_InvalidProductArray = null;
	/**
	 * Absolute paths of installed content XML files, rebuilt by InitDLCList; it stays null until
	 * then, and the DLC getters treat null or empty as no content.
	 */
	private ArrayList<String> m_DLCArray = null;
	
	/**
	 * Set by InitProducts and used as the middle part of every app ID.
	 */
	private String m_GameString = null;
	/**
	 * App IDs are this prefix, then the game string and a dot, then the UID; for example "pkg.",
	 * "game1" and "pack2" give "pkg.game1.pack2".
	 */
	private static String baseAppID = "";
	
	/**
	 * When true, GetProductDetailProduct and InitLocalProduct refuse to work; the code here only
	 * ever sets it to false.
	 */
	private boolean m_RequestingProducts = false;
	
	private SlamActivity mSlamAndroid = null;
	private Context m_ApplicationContext = null;
	/**
	 * Set only by LinkWithNDK; until then most entry points return their failure value at once.
	 */
	private boolean mInitialized = false;
	
	// Set while a purchase made through the in-app billing service is pending
	private boolean mbMakingLocalPurchase = false;
	/**
	 * App ID of the pending billing purchase; GetPurchaseState compares it with its argument while
	 * mbMakingLocalPurchase is true, and it is set to an empty string when billing reports no
	 * support.
	 */
	private String mMakingLocalPurchseID = null;
	
	/**
	 * Creates the product, download and disabled-UID lists; the transaction list and m_DLCArray
	 * are left null, which their readers allow for.
	 */
	public Store(SlamActivity app)
	{
		Log.i("slam.store.java","Store(Context applicationContext, Activity mainActivity)");
		mSlamAndroid = app;
		m_ApplicationContext = app.getApplicationContext();
		m_ProductArray = new ArrayList<StoreProduct>();
		m_ProductDownloads = new ArrayList<ProductDownload>();
		m_InvalidProductArray = new ArrayList<String>();
		m_RequestingProducts = false;
	}
	
	/**
	 * Registers this instance with native code and then enables the rest of the class, so it must
	 * run before any call that checks mInitialized.
	 */
	public void LinkWithNDK()
	{
		initializeNDK( this );
		mInitialized = true;
	}

	private native void initializeNDK(Store instance);
	
	/**
	 * Returns the value of the child that txml's select finds under rootNode, or null when there
	 * is none.
	 */
	public String GetXMLElementText( XMLNode rootNode, String elementName ) {
		Log.i("slam.store.java","GetXMLElementText");
		XMLNode subnode = rootNode.select(elementName);
		if ( subnode != null ) return subnode.getValue();
		return null;
	}
	
	/**
	 * Reads only the first element with this tag anywhere below node, and only that element's
	 * first child node; InitProducts normalizes the document first so that child holds the whole
	 * text.
	 */
	public String GetDOMXMLElementText( Element node, String elementName ) {
		Log.i("slam.store.java","GetDOMXMLElementText");
		
		// A missing or empty element reads as empty text
		Node element = node.getElementsByTagName(elementName).item(0);
		if ( element == null ) return "";
		NodeList nlList= element.getChildNodes();		
		Node nValue = nlList.item(0); 
		// Returning "" rather than null here lets InitProducts call length() and equals() on the
		// result without checks.
		if ( nValue == null ) return "";
		return nValue.getNodeValue();	
	}

	/**
	 * Returns false when not initialised or the index is outside m_ProductArray; otherwise the
	 * product is valid unless its m_UID equals one of the disabled UIDs.
	 */
	public boolean ProductIsValid( int argIndex ) {
		if ( mInitialized == false ) return false;
		
		Log.i("slam.store.java","ProductIsValid");
		
		if ( argIndex < 0 || argIndex >= m_ProductArray.size() ) {
			Log.i("slam.store.java","ProductIsValid out of bounds");
			return false;
		}
		if ( m_ProductArray.size() == 0 ) {
			return false;
		}
		// With no disabled UIDs every in-range product is valid; otherwise the UID is compared
		// with each entry in turn, e.g. UID "pack1" against ["pack3","pack1"] fails on the second.
		if( m_InvalidProductArray.size() > 0 ) {
			// Check to see if this product is disabled
			String productUID = m_ProductArray.get(argIndex).m_UID;
			for ( int invalidIndex = 0; invalidIndex < m_InvalidProductArray.size(); invalidIndex++ ) {
				String invalidProductUID = m_InvalidProductArray.get(invalidIndex);
				
				if ( productUID.equals( invalidProductUID ) ) {
					Log.i("slam.store.java","ProductIsValid product is invalid");
					return false;
				}
			}
		}
		else {
			Log.i("slam.store.java","ProductIsValid - No invalid products, must be valid!");
			return true;
		}
		
		Log.i("slam.store.java","ProductIsValid is valid");
		return true;
	}

	/**
	 * Linear search in list order, so with duplicate app IDs the first product wins; null entries
	 * are skipped, and argAppID must not be null because equals is called on it.
	 */
	public StoreProduct GetProductFromAppID( String argAppID ) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetProductFromAppID " + argAppID);

		int productCount = m_ProductArray.size();
		Log.i("slam.store.java","GetProductFromAppID Product count: " + productCount);
		if ( productCount != 0 ) {
			Log.i("slam.store.java","GetProductFromAppID Checking products");
			for ( int i = 0; i < productCount; i++ )
			{
				StoreProduct product = m_ProductArray.get(i);
				if ( product != null ) {
					String productID = product.m_AppID;
					Log.i("slam.store.java","GetProductFromAppID Product ID: " + productID);
					if ( argAppID.equals(productID) ) {
						Log.i("slam.store.java","GetProductFromAppID Product matches!");
						return product;
					}
				}
			}
			Log.i("slam.store.java","GetProductFromAppID Didn't find match, returning null");
			return null;
		}
		return null;
	}
	
	public boolean CanMakePayments() {
		if ( mInitialized == false ) return false;
		Log.i("slam.store.java","CanMakePayments");
		
		// Ask SlamActivity if mGoogleInApp supports billing
		if ( mSlamAndroid != null && mSlamAndroid.mGoogleInApp != null )
		{
			return mSlamAndroid.mGoogleInApp.isBillingSupported();			
		}
		return false;
	}
	
	/**
	 * Compares argUID with each product's m_AppID, not its m_UID; a match returns that m_AppID,
	 * which equals argUID, and no match returns argUID, so an initialised store always gives back
	 * argUID's value.
	 */
	public String GetAppIDFromUID( String argUID ) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetAppIDFromUID");

		int productCount = m_ProductArray.size();
		if ( productCount != 0 ) {
			for ( int i = 0; i < productCount; i++ ) {
				StoreProduct product = m_ProductArray.get(i);
				if ( product != null ) {
					if ( argUID.equals(product.m_AppID) ) {
						return product.m_AppID;
					}
				}
			}
			return argUID;
		}
		return argUID;	
	}
	
	/**
	 * Index of the first transaction whose uid equals argProductID, or -1 when not initialised,
	 * the list is null or nothing matches.
	 */
	private int GetTransactionIndexFromProductID( String argProductID ) {	
		if ( mInitialized == false ) return -1;
		if ( m_ProductTransactions == null ) return -1;
		
		Log.i("slam.store.java","GetTransactionIndexFromProductID");
		
		for ( int i = 0; i < m_ProductTransactions.size(); i++ ) {
			ProductTransaction transaction = m_ProductTransactions.get(i);
			String transactionID = transaction.uid;
			if ( argProductID.equals( transactionID ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Queue entries hold the bare UID that InitiatePurchase stored, so a full app ID only matches
	 * when it equals that UID.
	 */
	private int GetDownloadIndexFromProductID( String argProductID ) {	
		if ( mInitialized == false ) return -1;
		if ( m_ProductDownloads == null ) return -1;
		
		Log.i("slam.store.java","GetDownloadIndexFromProductID");
		
		for ( int i = 0; i < m_ProductDownloads.size(); i++ ) {
			ProductDownload download = m_ProductDownloads.get(i);
			String downloadID = download.uid;
			if ( argProductID.equals( downloadID ) ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 1 with rootNode[0] set, 0 when argDLCIndex is outside m_DLCArray, and -1 when not
	 * initialised, with no list, or when the file cannot be opened or parsed or lacks the named
	 * node; for example index 2 with two entries gives 0.
	 */
	public int GetDLCValueNode( int argDLCIndex, String argName, XMLNode[] rootNode ) {
		if ( mInitialized == false ) return -1;
		if ( m_DLCArray == null ) return -1;
		
		Log.i("slam.store.java","GetDLCValueNode");
		
		int dlcCount = m_DLCArray.size();
		
		if ( argDLCIndex < 0 || argDLCIndex >= dlcCount || dlcCount == 0 ) {
			return 0;
		}
		
		Log.i("slam.store.java","GetDLCValueNode opening XML");
		
		// Open the XML of the DLC at this index
		String xmlPath = m_DLCArray.get(argDLCIndex);
		FileInputStream xmlStream;
		
		try {
			xmlStream = new FileInputStream(xmlPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		
		Log.i("slam.store.java","GetDLCValueNode parsing XML");
		
		XMLNode doc;
		try {
			doc = XMLParser.parse(xmlStream);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		Log.i("slam.store.java","GetDLCValueNode getting root");
		
		// The first node of the parsed document is treated as the root, and argName is looked up
		// beneath it.
		XMLNode root = doc.getNode( 0 );
		if ( root == null ) return -1;
		
		rootNode[0] = root.select( argName );
		if ( rootNode[0] == null ) return -1;
		
		try {
			xmlStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * Returns null on any failure; both callers treat null as a failure to install or to list
	 * content.
	 */
	private SecretKey GenerateSecretKey( String argSecretKey ) {
		Log.i("slam.store.java","GenerateSecretKey");
		
		DESKeySpec keySpec;
		try {
			keySpec = new DESKeySpec( argSecretKey.getBytes("UTF8") );
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			Log.i("slam.store.java","GenerateSecretKey InvalidKeyException");
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("slam.store.java","GenerateSecretKey UnsupportedEncodingException");
			return null;
		}
		Log.i("slam.store.java","GenerateSecretKey Got keySpec");
		
		SecretKeyFactory keyFactory;
		try {
			keyFactory = SecretKeyFactory.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.i("slam.store.java","GenerateSecretKey NoSuchAlgorithmException");
			return null;
		}
		Log.i("slam.store.java","GenerateSecretKey Got keyFactory");
		
		SecretKey key;
		try {
			key = keyFactory.generateSecret(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			Log.i("slam.store.java","GenerateSecretKey InvalidKeySpecException");
			return null;
		}
		Log.i("slam.store.java","GenerateSecretKey Got key!");
		return key;
	}
	
	/**
	 * filePath is resolved against the app's files directory; the whole file is read,
	 * Base64-decoded and DES-decrypted with the same transformation name that ProductExtracted
	 * uses to encrypt, and any failure yields null.
	 */
	private String DecryptFileToString( String filePath, SecretKey key ) {
		Log.i("slam.store.java","DecryptFileToString Path: "+filePath);
		
		File file = new File( m_ApplicationContext.getFilesDir(), filePath );
		if ( !file.exists() ) {
			Log.i("slam.store.java","DecryptFileToString File does not exist");
			return null;
		}
		if ( key == null ) {
			Log.i("slam.store.java","DecryptFileToString Key does not exist");
			return null;			
		}
		
		// The file length sizes a single buffer, so the whole file is held in memory at once.
		int fileLen = (int) file.length();
		byte[] fileData = new byte[fileLen];
		
		FileInputStream fis;
		try {
			fis = m_ApplicationContext.openFileInput(filePath);
		} catch (FileNotFoundException e1) {
			Log.i("slam.store.java","DecryptFileToString m_ApplicationContext.openFileInput(filePath) FileNotFoundException");
			e1.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Got fileinputstream");
		
		try {
			fis.read(fileData);
			fis.close();
		} catch (IOException e) {
			Log.i("slam.store.java","DecryptFileToString fis.read(fileData) IOException");
			e.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Read in data");
		
		byte[] encryptedBytes;
		try {
			// The file holds Base64 text, as written by ProductExtracted, so it is decoded to raw
			// cipher bytes before decryption.
			encryptedBytes = Base64.decode(fileData);
		} catch (Base64DecoderException e) {
			Log.i("slam.store.java","DecryptFileToString Base64.decode(fileData) Base64DecoderException");
			e.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Decoded data");
		
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("DES");
		} catch (NoSuchAlgorithmException e) {
			Log.i("slam.store.java","DecryptFileToString Cipher.getInstance('DES') NoSuchAlgorithmException");
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			Log.i("slam.store.java","DecryptFileToString Cipher.getInstance('DES') NoSuchPaddingException");
			e.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Got cipher");
		
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
		} catch (InvalidKeyException e) {
			Log.i("slam.store.java","DecryptFileToString cipher.init InvalidKeyException");
			e.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Initialised cipher");
		
		byte[] plainTextBytes;
		try {
			plainTextBytes = cipher.doFinal(encryptedBytes);
		} catch (IllegalBlockSizeException e) {
			Log.i("slam.store.java","DecryptFileToString plainTextBytes IllegalBlockSizeException");
			e.printStackTrace();
			return null;
		} catch (BadPaddingException e) {
			Log.i("slam.store.java","DecryptFileToString plainTextBytes BadPaddingException");
			e.printStackTrace();
			return null;
		}
		
		Log.i("slam.store.java","DecryptFileToString Finished, got plain text!");
		
		// Bytes are turned into text with the platform default charset.
		String plainText = new String(plainTextBytes);
		Log.i("slam.store.java","DecryptFileToString Text: "+plainText);
		return plainText;
		
	}
	
	/**
	 * Called from the unzip thread with the outcome for the head of the download queue; on success
	 * it adds the head's UID to the encrypted list, then marks the head finished or failed, moves
	 * it to the back of the queue and tries to start the next item.
	 */
	private synchronized void ProductExtracted( boolean argSuccess )
	{
		ProductDownload download = null;
		
		if ( argSuccess )
		{
			Log.i("slam.store.java","ProductExtracted successfully!");
			
		}
		else
		{		
			Log.i("slam.store.java","ProductExtracted failed :(");
		}
		
		// With an empty queue there is no head to update, so the outcome is only logged.
		if ( m_ProductDownloads == null || m_ProductDownloads.size() <= 0 ) {
			return;
		}
		download = m_ProductDownloads.get(0);
		
		if ( argSuccess )
		{
			String filesPath = m_ApplicationContext.getFilesDir().getAbsolutePath();
			String filePath = filesPath + File.separator + this.dlcListPath;
			File file = new File( filePath );
			
			Log.i("slam.store.java","ProductExtracted File path: "+filePath);
			
			boolean failedDecrypting = false;
			boolean failedEncrypting = false;
			
			String listContents = null;
			
			// A key failure skips both reading and rewriting the list and marks the install
			// failed.
			SecretKey key = GenerateSecretKey( secretKey );
			if ( key == null ) failedDecrypting = true;
			
			if ( !failedDecrypting )
			{	
				Log.i("slam.store.java","ProductExtracted Got a secret key");
				
				boolean listInvalid = false;
				
				// A missing or unreadable list is replaced by an empty one, so the rewritten file
				// then holds only this UID.
				if ( !file.exists() )
				{
					Log.i("slam.store.java","ProductExtracted DLC list does not exist");
					
					// Doesn't exist, so set listInvalid
					listInvalid = true;
				}
				else
				{
					Log.i("slam.store.java","ProductExtracted DLC list exists");
					
					// Try to read the file
					listContents = DecryptFileToString( dlcListPath, key );
					if ( listContents == null )
					{
						listInvalid = true;
					}
				}
				
				if ( listInvalid ) {
					// Re-create listContents
					listContents = new String();
				}
			}
			
			// On this path listContents is non-null, because it was either decrypted or reset to
			// an empty string above.
			if ( !failedDecrypting )			
			{

				// UIDs are joined with no separator, e.g. "pack1" then "pack2" gives "pack1pack2";
				// because the check is a substring test, a UID already inside the text, such as
				// "ack1" in "pack1", counts as present and is not added.
				if ( !listContents.contains(download.uid) )
				{
					listContents = listContents + download.uid;
				}
				
				byte[] clearText = (byte[]) null;
				try {
					clearText = listContents.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.i("slam.store.java","ProductExtracted clearText = listContents.getBytes('UTF8') UnsupportedEncodingException");
					failedDecrypting = true;
				}
				
				if ( !failedDecrypting ) {
					
					Log.i("slam.store.java","ProductExtracted Got contents as bytes");
					
					Cipher cipher = null;
					try {
						cipher = Cipher.getInstance("DES");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						failedEncrypting = true;
						Log.i("slam.store.java","ProductExtracted cipher = Cipher.getInstance('DES') NoSuchAlgorithmException");
					} catch (NoSuchPaddingException e) {
						e.printStackTrace();
						failedEncrypting = true;
						Log.i("slam.store.java","ProductExtracted cipher = Cipher.getInstance('DES') NoSuchPaddingException");
					}
					
					Log.i("slam.store.java","ProductExtracted Got a cipher");
					
					if ( !failedEncrypting ) {
						try {
							cipher.init(Cipher.ENCRYPT_MODE, key);
						} catch (InvalidKeyException e) {
							e.printStackTrace();
							failedEncrypting = true;
						}	
					}


					String encryptedList = null;
					if ( !failedEncrypting ) {
						
						Log.i("slam.store.java","ProductExtracted Initialised cipher");
						
						try {
							encryptedList = Base64.encode(cipher.doFinal( clearText ));
						} catch (IllegalBlockSizeException e) {
							e.printStackTrace();
							failedEncrypting = true;
							Log.i("slam.store.java","ProductExtracted encryptedList = Base64.encode IllegalBlockSizeException");
						} catch (BadPaddingException e) {
							e.printStackTrace();
							failedEncrypting = true;
							Log.i("slam.store.java","ProductExtracted encryptedList = Base64.encode BadPaddingException");
						}
					}
					
					FileWriter fileWriter = null;
					if ( !failedEncrypting ) {

						Log.i("slam.store.java","ProductExtracted Encoded list");
						
						// The old list is deleted before the new writer opens; if opening fails,
						// the install is marked failed with the previous list already gone.
						file.delete();
						try {
							fileWriter = new FileWriter( file );
						} catch (IOException e) {
							e.printStackTrace();
							failedEncrypting = true;
							Log.i("slam.store.java","ProductExtracted fileWriter = new FileWriter(file) IOException");
						}
					}
					
					if ( !failedEncrypting )
					{
						Log.i("slam.store.java","ProductExtracted Got a filewriter");
						
						try {
							fileWriter.write( encryptedList );
						} catch (IOException e) {
							e.printStackTrace();
							failedEncrypting = true;
							Log.i("slam.store.java","ProductExtracted fileWriter.write(encryptedList) IOException");
						}
						
						Log.i("slam.store.java","ProductExtracted Finished writing encoded file, closing");
						
						try {
							fileWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
							failedEncrypting = true;
							Log.i("slam.store.java","ProductExtracted fileWriter.close() IOException");
						}
					}
				}
			}
			
			// Any failure in key, charset, cipher or file steps counts as a failed install even
			// though the archive was extracted.
			if ( failedDecrypting || failedEncrypting )
			{
				// Failed us
				Log.i("slam.store.java","ProductExtracted Installation failed");
				download.state = DOWNLOAD_STATE.DownloadInstallFailed;
			}
			else
			{
				Log.i("slam.store.java","ProductExtracted Installation succeeded");
				download.state = DOWNLOAD_STATE.DownloadFinished;
			}
		}
		else
		{
			// Set state to failed
			download.state = DOWNLOAD_STATE.DownloadInstallFailed;
		}
		
		Log.i("slam.store.java","ProductExtracted Putting to back of queue for removal");
		
		// Put this transaction on the back of the queue for further processing
		ProductDownload newDownload = new ProductDownload();
		// A copy of the head is appended and the original removed, so the finished item stops
		// blocking index 0; e.g. [A installing, B waiting] becomes [B waiting, A finished], and
		// the call below then starts B.
		newDownload.uid = download.uid;
		newDownload.state = download.state;
		newDownload.transaction = download.transaction;
		newDownload.isRestored = download.isRestored;
		m_ProductDownloads.add( newDownload );
		
		// Delete the current one
		m_ProductDownloads.remove( download );
		    		
		// Get download restarted
		DownloadFirstItemInQueue();
	}
	
	/**
	 * Called from the network thread after the archive is saved; it marks the head as installing
	 * so repeated polls do not restart it, then extracts on a separate thread so the network
	 * thread can return.
	 */
	private synchronized void ProductDownloadedSuccessfully()
	{
		Log.i("slam.store.java","ProductDownloadedSuccessfully");
		
		if ( m_ProductDownloads != null && m_ProductDownloads.size() > 0 ) {
			ProductDownload download = m_ProductDownloads.get(0);
			download.state = DOWNLOAD_STATE.DownloadInstalling;
			Log.i("slam.store.java","ProductDownloadedSuccessfully Setting state to installing");
		}
	
		// UNZIP
		Thread t = new Thread() {
			public void run() {
				// Entries are extracted into the app's files directory, the same place the list
				// and the content XML files are read from.
				String filesPath = m_ApplicationContext.getFilesDir().getAbsolutePath();
				
				String fileRoot = filesPath;
				String filePath = filesPath + File.separator + dlcPath;
				
				File file = new File( filePath );
				
				Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- DLC path: "+filePath);
				
				// With no archive on disk the thread returns without calling ProductExtracted,
				// leaving the head in the installing state.
				if ( !file.exists() ) {
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Doesn't exist!");
					return;
				}
				
				// Open the downloaded archive
				
				FileInputStream fileInputStream;
				try {
					fileInputStream = m_ApplicationContext.openFileInput(dlcPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- m_ApplicationContext.openFileInput(dlcPath) FileNotFoundException");
					// Every failure path below reports through ProductExtracted(false) so the head
					// is marked failed and the queue moves on.
					ProductExtracted( false );
					return;
				}
				
				Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Opened filestream");
				
				ZipInputStream inputStream = new ZipInputStream( fileInputStream );
				ZipEntry entry;
				
				Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Unzipping...");
				
				try {
					// getNextEntry returns null after the last entry, which ends the loop.
					while( (entry = inputStream.getNextEntry()) != null ) {						
						String entryName = entry.getName();
						
						String fileName = fileRoot + File.separator + entryName;
						
						File theFile = new File( fileName );
						
						// Each entry must resolve inside the files directory; a name like "../x"
						// resolves above it, fails the prefix test, and aborts the whole install.
						String rootCanonical = new File( fileRoot ).getCanonicalPath() + File.separator;
						if ( !theFile.getCanonicalPath().startsWith( rootCanonical ) ) {
							Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Entry outside files directory: "+entryName);
							inputStream.close();
							ProductExtracted( false );
							return;
						}
						
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- File: "+fileName);
												
						// An existing file with the same name is deleted before being written
						// again.
						if ( theFile.exists() ) {
							Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- File exists, deleting");
							theFile.delete();
						}
						
						// The entry name is passed to openFileOutput, which writes it as a private
						// file in the same files directory.
						FileOutputStream outputStream = m_ApplicationContext.openFileOutput(entryName, Context.MODE_PRIVATE);
						
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Got a FileOutputStream");
						
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);
						
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Got a BufferedOutputStream");
						
						int count;
						byte data[] = new byte[2048];
						
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Writing input to output...");
						
						// read returns -1 at the end of the current entry, not of the whole
						// archive, so each file gets only its own bytes, copied in 2048-byte
						// chunks.
						while ( (count = inputStream.read(data, 0, 2048)) != -1 ) {
							bufferedOutputStream.write(data, 0, count);
						}
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Finished, flushing");
						bufferedOutputStream.flush();
						Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Finished, closing");
						bufferedOutputStream.close();
					}
					
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Closing entry");
					inputStream.closeEntry();
					
				} catch (EOFException e) {
					// EOFException is a subclass of IOException, so it must be caught first or the
					// compiler rejects the later clause.
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Extracting exception, EOFException");
					e.printStackTrace();
					ProductExtracted( false );
					return;
				} catch (IOException e) {
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Extracting exception, IOException");
					e.printStackTrace();
					ProductExtracted( false );
					return;
				}
				
				Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Finished unzipping, closing stream");
				
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- inputStream.close() IOException");
					ProductExtracted( false );
					return;
				}
				Log.i("slam.store.java","ProductDownloadedSuccessfully -Thread- Finished extracting! It worked!");
				ProductExtracted( true );
			}
		};
		t.start();
		
		Log.i("slam.store.java","ProductDownloadedSuccessfully Finished! Download thread is away.");
	}
	
	/**
	 * Marks the head as failed; the follow-up call to DownloadFirstItemInQueue returns at once
	 * because the head is no longer waiting, so the failed item stays at index 0 until a caller
	 * removes it.
	 */
	private synchronized void ProductDownloadFailed()
	{
		Log.i("slam.store.java","ProductDownloadFailed");
		if ( m_ProductDownloads != null && m_ProductDownloads.size() > 0 ) {
			ProductDownload download = m_ProductDownloads.get(0);
			download.state = DOWNLOAD_STATE.DownloadFailed;
			
			// Only runs with a non-empty queue; an empty queue leaves nothing to mark.
			DownloadFirstItemInQueue();
		}
	}
	
	/**
	 * Not synchronized itself; every caller shown is a synchronized method, so the queue is read
	 * under the lock.
	 */
	private void DownloadFirstItemInQueue()
	{
		Log.i("slam.store.java","DownloadFirstItemInQueue");
		
		if ( m_ProductDownloads == null || m_ProductDownloads.size() <= 0 ) {
			Log.i("slam.store.java","DownloadFirstItemInQueue already in progress, returning...");
			return;
		}
		
		ProductDownload theDownload = m_ProductDownloads.get(0);
		// Only a waiting head starts, so an item already downloading or installing is not started
		// again by repeated polls.
		if ( theDownload.state != DOWNLOAD_STATE.DownloadWaiting )
		{
			Log.i("slam.store.java","DownloadFirstItemInQueue Download is not waiting, so don't start");
			return;
		}
		
		Log.i("slam.store.java","DownloadFirstItemInQueue Download waiting, starting...");
		// The state changes before the worker thread starts, so a poll arriving meanwhile sees it
		// as downloading.
		theDownload.state = DOWNLOAD_STATE.DownloadingProduct;
		
		// Rebuilds the app ID the same way InitProducts builds m_AppID, so the catalogue lookup
		// matches; e.g. "pkg.", "game1" and UID "pack2" give "pkg.game1.pack2".
		String checkProductID = "";
		if ( baseAppID != null ) checkProductID = checkProductID + baseAppID;
		if ( m_GameString != null ) checkProductID = checkProductID + m_GameString + ".";
		
		checkProductID += theDownload.uid;

		Log.i("slam.store.java","DownloadFirstItemInQueue " + checkProductID);
		
		StoreProduct product = GetProductFromAppID( checkProductID );
		if ( product == null ) {
			Log.i("slam.store.java","DownloadFirstItemInQueue product == null");
			// Fail this download while it heads the queue, then take it out
			ProductDownloadFailed();
			// After removal nothing restarts the queue here; the next item begins only when
			// GetDownloadState later finds it waiting at index 0 or a purchase starts one.
			m_ProductDownloads.remove(theDownload);
			return;
		}

		// If we found it, it is valid!
		final String uid = product.m_UID;
		String info = "Product is valid, UID " + uid;
		Log.i("slam.store.java","DownloadFirstItemInQueue " + info);
				
		final boolean isFree = product.m_Free;
		final String receipt = "receipt";

		Log.i("slam.store.java","DownloadFirstItemInQueue Putting ID in JSON");
		
		// The body carries the product UID under appIDKey, plus a receipt entry for products that
		// are not free.
		JSONObject json = new JSONObject(); 
		try 
		{
			json.put(appIDKey, uid);
		} catch (JSONException e1) {
			e1.printStackTrace();
			ProductDownloadFailed();
			return;
		} 
		
		Log.i("slam.store.java","DownloadFirstItemInQueue Put ID in JSON");

		if ( !isFree ) {

		    try {
				json.put(receiptKey, receipt);
			} catch (JSONException e) {
				e.printStackTrace();
				ProductDownloadFailed();
				return;
			}
		}
		// A final reference lets the anonymous thread class capture the JSON object.
		final JSONObject finalJson = json;
		// Run the network request on a background thread
		Thread t = new Thread() {
		    // Runs the whole request, save and hand-off to the unzip step off the calling thread.
		    public void run() {
		    	// Prepares a Looper for this worker thread; Looper.loop at the end is reached only
		    	// if execute returns null, since every other path returns first.
		    	Looper.prepare();
		    	
		    	// Verify purchase on our servers
		    	HttpClient client = new DefaultHttpClient();
		    	// Connection attempts give up after 10000 ms and land in the catch below, which
		    	// fails the download.
		    	HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		    	HttpResponse response;
		    	try {
		    		HttpPost post;
		    		if ( isFree ) {
		    			post = new HttpPost( verifyFreeURL );
		    		}
		    		else {
		    			post = new HttpPost( verifyReceiptURL );
		    		}
			    	// The body is the text "JSON: " followed by the object, e.g. JSON:
			    	// {"appID":"pack1"}.
			    	StringEntity se = new StringEntity( "JSON: " + finalJson.toString() );
			    	se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
			    	post.setEntity(se);
			    	Log.i("slam.store.java","DownloadFirstItemInQueue Executing post");
			    	response = client.execute(post);
			    	// Any non-null response body is saved as the archive, whatever its status
			    	// code.
			    	if ( response != null ) {
			    		
			    		Log.i("slam.store.java","DownloadFirstItemInQueue Got a response!");
			    		
						// Get the data back from the response and write to file!
						InputStream in;
						in = response.getEntity().getContent();
			    		
						// The previous archive, if any, is deleted so the new body starts from an
						// empty file.
						String filesPath = m_ApplicationContext.getFilesDir().getAbsolutePath();

						String filePath = filesPath + File.separator + dlcPath;
						Log.i("slam.store.java","DownloadFirstItemInQueue Download path: "+filePath);
						
						File file = new File(filePath);
						if ( !file.exists() )
						{
							Log.i("slam.store.java","DownloadFirstItemInQueue File doesn't exist");
						}
						else
						{
							Log.i("slam.store.java","DownloadFirstItemInQueue File exists, deleting");
							file.delete();
						}

						// MODE_PRIVATE writes the archive as a private file in the files
						// directory, where the unzip step reads it back by the same name.
						FileOutputStream fos = m_ApplicationContext.openFileOutput(dlcPath,Context.MODE_PRIVATE);
						OutputStream os = new BufferedOutputStream(fos);
						
						byte[] buffer = new byte[1024];
			    		int byteRead = 0;
			    		Log.i("slam.store.java","DownloadFirstItemInQueue Writing file to path...");
			    		while ( (byteRead = in.read(buffer)) != -1 ) {
			    			os.write( buffer, 0, byteRead );
			    		}
			    		Log.i("slam.store.java","DownloadFirstItemInQueue Finished writing, closing");
			    		os.close();

			    		// UNZIP
			    		ProductDownloadedSuccessfully();
			    		return;
			        }
		    	}
		    	catch ( Exception e )
		    	{
		    		e.printStackTrace();
		    		ProductDownloadFailed();
		    		return;
		    	}
		    	
		    	// Waits for messages posted to this thread's Looper, which only happens on the
		    	// null-response path.
		    	Looper.loop();
		    }
		};
		t.start();
	}

	/**
	 * Same result as CanMakePayments, which returns false until initialised or when no billing
	 * object is present.
	 */
	public boolean CheckCanMakePayments() {
		Log.i("slam.store.java","CheckCanMakePayments");
		return CanMakePayments();
		
	}
	
	// Add our URL outputs!
	public void SetURLS( String argServerURL, String argVerifyReceiptURL, String argVerifyFreeURL, String argBaseAppID )
	{
		// These are static fields, so the new values affect every Store; set them before
		// InitProducts and before any download starts, because both read them.
		serverURL = argServerURL;
		verifyReceiptURL = argVerifyReceiptURL;
		verifyFreeURL = argVerifyFreeURL;
		baseAppID = argBaseAppID;
	}

	/**
	 * Fetches and parses the catalogue synchronously on the calling thread and returns the number
	 * of products, or -1 on any network or parse failure; the list is cleared first, so a failure
	 * leaves it empty.
	 */
	public int InitProducts( String gameString, boolean liveAndDebug )
	{
		if ( mInitialized == false ) return -1;
		
		Log.i("slam.store.java","InitProducts");
		m_ProductArray.clear();
		
		m_GameString = gameString;
		
		// Download from the server URL
		String urlstring = serverURL;
		// For example, game "game1" with liveAndDebug true gives the server URL followed by
		// ?platform=Android&game=game1&live=any.
		urlstring += "?platform=Android&game=";
		urlstring += m_GameString;
		if ( liveAndDebug ) urlstring += "&live=any";
		
		Log.i("slam.store.java","Server URL: "+urlstring);
		
		InputStream results;
		try {
			Log.i("slam.store.java","About to get XML from server url: "+urlstring);
			results = new URL(urlstring).openStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.i("slam.store.java","results = new URL(urlstring).openStream() MalformedURLException");
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("slam.store.java","results = new URL(urlstring).openStream() IOException");
			return -1;
		}
		
		Log.i("slam.store.java","results = new URL(urlstring).openStream() success");
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Asks the parser to reject documents that contain a DOCTYPE declaration; a parser
			// without that feature throws here, and parsing then goes ahead without the
			// restriction.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser does not support this feature
		}
		DocumentBuilder dBuilder;
		try {
			Log.i("slam.store.java","Getting document builder...");
			dBuilder = dbFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.i("slam.store.java","Getting document builder ParserConfigurationException");
			return -1;
		}
		Log.i("slam.store.java","Getting document builder... Success");
		
		Document doc;
		try {
			Log.i("slam.store.java","Parsing XML...");
			doc = dBuilder.parse(results);
		} catch (SAXException e) {
			e.printStackTrace();
			Log.i("slam.store.java","Parsing XML SAXException");
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("slam.store.java","Parsing XML IOException");
			return -1;
		}
		Log.i("slam.store.java","Parsing XML... Success");
		
		// Merges adjacent text nodes so that GetDOMXMLElementText, which reads only the first
		// child node, sees each element's whole text.
		doc.getDocumentElement().normalize();
		
		// Need to get the product nodes
		
		NodeList nList = doc.getElementsByTagName("product");
		// Matches product elements at any depth, in document order, and that order becomes the
		// index order of m_ProductArray.
		int nodeCount = nList.getLength();
		
		Log.i("slam.store.java","XML node count: "+nodeCount);
		
		for ( int i = 0; i < nodeCount; i++ ) {
			
			Node productNode = nList.item(i);
			if(productNode.getNodeType() != Node.ELEMENT_NODE){
				Log.i("slam.store.java","productNode.getNodeType() != Node.ELEMENT_NODE");
			} else {
				
				Log.i("slam.store.java","productNode.getNodeType() == Node.ELEMENT_NODE");
				
				Element node = (Element) productNode ;
				
				StoreProduct newProduct = new StoreProduct();
				
				String checkData;
				checkData = GetDOMXMLElementText(node, "uid");
				newProduct.m_UID = checkData;
				Log.i("slam.store.java","New product UID: "+newProduct.m_UID);

				checkData = GetDOMXMLElementText(node, "title");
				if ( checkData.length() > 0 ) {
					newProduct.m_Title = checkData;
					Log.i("slam.store.java","New product title: "+newProduct.m_Title);
				}

				checkData = GetDOMXMLElementText(node, "description");
				if ( checkData.length() > 0 ) {
					newProduct.m_Description = checkData;
					Log.i("slam.store.java","New product description: "+newProduct.m_Description);
				}

				// A product is free only when its free text is exactly "true"; its price then
				// reads "Free", while other products keep StoreProduct's default price.
				checkData = GetDOMXMLElementText(node, "free");
				if ( checkData.equals( trueString ) ) {
					newProduct.m_Free = true;
					newProduct.m_Price = "Free";
				}

				String thumbnail = baseThumbnailString + newProduct.m_UID;
				newProduct.m_Thumbnail = thumbnail;
				
				// A null baseAppID or game string is skipped here, so the ID then starts with
				// whichever parts are present.
				String appID = "";
				if ( baseAppID != null ) appID += baseAppID;
				if ( m_GameString != null ) appID = appID + m_GameString + ".";
				newProduct.m_AppID = appID + newProduct.m_UID;
				
				boolean checkBool = false;
				// Like free, live is true only for the exact text "true"; anything else, including
				// a missing element, gives false.
				checkData = GetDOMXMLElementText(node, "live");
				if ( checkData.equals( trueString ) ) {
					checkBool = true;
				}
				newProduct.m_Live = checkBool;

				Log.i("slam.store.java","Adding new product to array...");
				
				m_ProductArray.add( newProduct );
				
				Log.i("slam.store.java","Added");
			}
		}
		
		int returnValue = m_ProductArray.size();
		Log.i("slam.store.java","Product count: "+returnValue);

		return returnValue;
	}
	
	
	/**
	 * Has no mInitialized check of its own, but ProductIsValid returns false before
	 * initialisation, so this returns null then as well.
	 */
	public StoreProduct GetProductDetailProduct(int index) {
		Log.i("slam.store.java","GetProductDetailProduct");
		
		// Checking bounds here first keeps ProductIsValid and get from ever seeing an out-of-range
		// index.
		if( index < 0 || m_ProductArray == null || index >= m_ProductArray.size() ) {
			Log.i("slam.store.java","GetProductDetailProduct out of bounds");
			return null;
		}
		else if ( !ProductIsValid(index) ) {
			Log.i("slam.store.java","GetProductDetailProduct product is invalid");
			return null;
		}
		else if ( m_RequestingProducts ) {
			Log.i("slam.store.java","GetProductDetailProduct requesting products");
			return null;
		}
		else {
			Log.i("slam.store.java","GetProductDetailProduct getting product at index " + index );
			StoreProduct product = m_ProductArray.get(index);
			if ( product == null ) {
				Log.i("slam.store.java","GetProductDetailProduct product == null");
				return null;
			}

			
			return product;
		}
	}

	/**
	 * Like the other detail getters, returns null whenever GetProductDetailProduct rejects the
	 * index.
	 */
	public String GetProductDetailUID(int index) {
		if ( mInitialized == false ) return null;

		Log.i("slam.store.java","GetProductDetailUID");
		StoreProduct product = GetProductDetailProduct( index );
		if ( product == null ){
			Log.i("slam.store.java","GetProductDetailUID product == null");
			return null;
		}
		Log.i("slam.store.java","GetProductDetailUID got product");
		return product.m_UID;
	}
	
	
	/**
	 * Title is only set from a non-empty title element, so otherwise StoreProduct's default comes
	 * back.
	 */
	public String GetProductDetailTitle(int index) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetProductDetailTitle");
		StoreProduct product = GetProductDetailProduct( index );
		if ( product == null ) {
			Log.i("slam.store.java","GetProductDetailTitle product == null");
			return null;
		}
		Log.i("slam.store.java","GetProductDetailTitle got product");
		return product.m_Title;
	}
	
	/**
	 * Description is only set from a non-empty description element, so otherwise StoreProduct's
	 * default comes back.
	 */
	public String GetProductDetailDescription(int index) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetProductDetailDescription");
		StoreProduct product = GetProductDetailProduct( index );
		if ( product == null ) {
			Log.i("slam.store.java","GetProductDetailDescription product == null");
			return null;
		}
		Log.i("slam.store.java","GetProductDetailDescription got product");
		return product.m_Description;
	}
	
	/**
	 * Free products report "Free"; for others InitProducts sets no price, so StoreProduct's
	 * default comes back.
	 */
	public String GetProductDetailPrice(int index) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetProductDetailPrice");
		StoreProduct product = GetProductDetailProduct( index );
		if ( product == null ) {
			Log.i("slam.store.java","GetProductDetailPrice product == null");
			return null;
		}
		Log.i("slam.store.java","GetProductDetailPrice got product");
		return product.m_Price;
	}
	
	/**
	 * For UID "pack1" this is "dlc-thumbnail-pack1".
	 */
	public String GetProductDetailThumbnail(int index) {
		if ( mInitialized == false ) return null;
		
		Log.i("slam.store.java","GetProductDetailThumbnail");
		StoreProduct product = GetProductDetailProduct( index );
		if ( product == null ) {
			Log.i("slam.store.java","GetProductDetailThumbnail product == null");
			return null;
		}
		Log.i("slam.store.java","GetProductDetailThumbnail got product");
		return product.m_Thumbnail;
	}
	
	/**
	 * Returns 1 when a free product is queued or a billing transaction is set up, 0 for an empty
	 * UID, a catalogue product that is not free or when billing is unsupported, -1 before
	 * initialisation, and MakeLocalPurchase's code when argTryLocalIfFail is set.
	 */
	public synchronized int InitiatePurchase( String argUID, boolean argTryLocalIfFail ) {
		if ( mInitialized == false ) return -1;
		
		Log.i("slam.store.java","InitiatePurchase");
		int returnValue = 0;
		// An empty UID returns 0 before any lookup.
		if ( argUID.length() <= 0 ) return returnValue;

		
		// Get the appID from what was passed in
		String appID = "";
		if ( baseAppID != null ) appID += baseAppID;
		if ( m_GameString != null ) appID += (m_GameString + ".");
		appID += argUID;
		
		// Try to get the product from this appID
		StoreProduct product = GetProductFromAppID( appID );
		// A catalogue product that is not free only clears the local-purchase flag and leaves the
		// result at 0.
		if ( product != null ) {
					
			mbMakingLocalPurchase = false;
			
			boolean free = product.m_Free;
			if ( free == true ) {
								
				returnValue = 1;

				ProductDownload newDownload = new ProductDownload();
				newDownload.uid = argUID;
				newDownload.transaction = null;
				newDownload.isRestored = false;
				newDownload.state = DOWNLOAD_STATE.DownloadWaiting;
				m_ProductDownloads.add( newDownload );
				// Starts the queue only when this is its sole entry; otherwise the item waits
				// until ProductExtracted or GetDownloadState brings it to the front.
				if ( m_ProductDownloads.size() == 1 ) {
					DownloadFirstItemInQueue();
				}
			}
		}
		else
		{
			// Not in our product list, so try a purchase through the billing service
			if ( CanMakePayments() == true )
			{
				// GetAppIDFromUID hands back argUID's value, so the billing request uses the bare
				// UID rather than a prefixed app ID.
				appID = GetAppIDFromUID( argUID );
					
				ProductTransaction newTransaction = new ProductTransaction();
				newTransaction.uid = appID;
					
				if ( argTryLocalIfFail == true )
				{
					newTransaction.isLocal = true;
						
					if ( appID != null )
					{
						// Returns the billing code directly, e.g. PURCHASE_REQUESTED (1) when the
						// request was accepted.
						return MakeLocalPurchase( appID );
					}
				}
				else
				{
					newTransaction.isLocal = false;
					mbMakingLocalPurchase = false;
				}
					
				if ( appID != null )
				{
					returnValue = 1;
					newTransaction.payment = null;
					newTransaction.state = TRANSACTION_STATE.TransactionInProgress;
				}
				else
				{
					newTransaction.state = TRANSACTION_STATE.TransactionFailure;
				}
			}
		}
		
		return returnValue;
	}
	
	public synchronized int GetPurchaseState( String argUID ) {
		if ( mInitialized == false ) return -1;
		
		int retValue = PURCHASE_IN_PROGRESS;
		
		// Check to see if we're waiting for local purchases
		if ( mbMakingLocalPurchase && mMakingLocalPurchseID.compareTo( argUID ) == 0 )
		{
			// Call SlamActivity for this (mGoogleInApp)
			if ( mSlamAndroid != null && mSlamAndroid.mGoogleInApp != null )
			{
				// The billing object's answer is passed through; once it stops being
				// PURCHASE_IN_PROGRESS the pending flag is cleared, so a final code such as
				// PURCHASE_COMPLETED is reported once and later calls fall through to the queue
				// checks.
				retValue = mSlamAndroid.mGoogleInApp.getPurchaseState( argUID );
			}
			else
			{
				return PURCHASE_NOT_SUPPORTED;
			}
			
			if( retValue != PURCHASE_IN_PROGRESS )
			{
				mbMakingLocalPurchase = false;
				mMakingLocalPurchseID = null;
			}

			return retValue;
		}
		
		String appID = GetAppIDFromUID( argUID );
		if ( appID == null || appID.length() == 0 ){
			return PURCHASE_NOT_IN_PROGRESS;
		}
		
		// Transactions are matched by the ID from GetAppIDFromUID, which equals argUID.
		int index = GetTransactionIndexFromProductID( appID );
		if ( index >= 0 && index < m_ProductTransactions.size() )
		{
			ProductTransaction transaction = m_ProductTransactions.get(index);
			int foundTransactionState = transaction.state.ordinal();

			retValue = foundTransactionState;
			
			// States after TransactionInProgress in declaration order are removed once reported,
			// so each final state is returned a single time; this depends on the enum's ordering.
			if ( foundTransactionState > TRANSACTION_STATE.TransactionInProgress.ordinal() ) {
				m_ProductTransactions.remove(transaction);
			}
		}
		else {	
			// Any queued download with this UID reports TransactionNowDownloading, whatever its
			// own download state.
			index = GetDownloadIndexFromProductID(argUID);
			if ( index >= 0 && index < m_ProductDownloads.size() ) {
				retValue = TRANSACTION_STATE.TransactionNowDownloading.ordinal();
			}
			else retValue = TRANSACTION_STATE.NoTransactions.ordinal();
		}

		return retValue;
	}
	
	/**
	 * Returns GetDLCValueNode's code and fills returnedString[0] only when that code is 1.
	 */
	public int GetDLCValueString( int argDLCIndex, String argName, String[] returnedString ) {
		Log.i("slam.store.java","GetDLCValueString");
		if ( dlcIsValid() == false )
		{
			return -1;
		}
		
		XMLNode[] node = new XMLNode[1];
		int valueNodeResult = GetDLCValueNode( argDLCIndex, argName, node );
		if ( valueNodeResult == 1 ) returnedString[0] = node[0].getValue();
		return valueNodeResult;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text, and it is not caught
	 * here.
	 */
	public int GetDLCValueInt( int argDLCIndex, String argName, int[] returnedInt ) {
		Log.i("slam.store.java","GetDLCValueInt");
		if ( dlcIsValid() == false )
		{
			return -1;
		}
		
		XMLNode[] node = new XMLNode[1];
		int valueNodeResult = GetDLCValueNode( argDLCIndex, argName, node );
		if ( valueNodeResult == 1 ) returnedInt[0] = Integer.parseInt( node[0].getValue() );
		return valueNodeResult;
	}
	
	/**
	 * Float.parseFloat throws NumberFormatException for text that is not a number, and it is not
	 * caught here.
	 */
	public int GetDLCValueReal( int argDLCIndex, String argName, float[] returnedReal ) {	
		Log.i("slam.store.java","GetDLCValueReal");
		if ( dlcIsValid() == false )
		{
			return -1;
		}
		
		XMLNode[] node = new XMLNode[1];
		int valueNodeResult = GetDLCValueNode( argDLCIndex, argName, node );
		if ( valueNodeResult == 1 ) returnedReal[0] = Float.parseFloat( node[0].getValue() );
		return valueNodeResult;
	}
	
	/**
	 * Returns 0 before InitDLCList has run or when it found nothing; there is no mInitialized
	 * check.
	 */
	public int GetDLCCount() {
		int returnValue = 0;
    	if ( m_DLCArray != null && !m_DLCArray.isEmpty() ) returnValue = m_DLCArray.size();
    	
    	String logMessage = "DLC count: "+returnValue;
    	Log.i("slam.store.java",logMessage);
    	
    	return returnValue;
	}
	
	/**
	 * Guards the DLC getters, so a null or empty list returns -1 before any file access.
	 */
	private boolean dlcIsValid() {
    	if ( m_DLCArray == null || m_DLCArray.isEmpty() ) return false;
    	return true;
	}

	/**
	 * Rebuilds m_DLCArray from scratch and returns false when not initialised, when the list file
	 * is missing, or when the key or decryption fails; in each of those later cases m_DLCArray is
	 * left empty, not null.
	 */
	public boolean InitDLCList() {
		if ( mInitialized == false ) return false;
		
		Log.i("slam.store.java","InitDLCList");
		
		if ( m_DLCArray != null )
		{
			m_DLCArray.clear();
			m_DLCArray = null;
		}
		m_DLCArray = new ArrayList<String>();
		
		String filesPath = m_ApplicationContext.getFilesDir().getAbsolutePath();
		String filePath = filesPath + File.separator + this.dlcListPath;
		File file = new File( filePath );
		
		if ( !file.exists() ) {
			return false;
		}
		
		SecretKey key = GenerateSecretKey( secretKey );
		if ( key == null ) return false;
		
		String listContents = DecryptFileToString( dlcListPath, key );
		
		if ( listContents != null )
		{
			// Every file in the files directory is scanned, so extracted content is found wherever
			// its name qualifies.
			String documentsPath = filesPath + File.separator;
			File documentFiles = new File(documentsPath);
			File[] files = documentFiles.listFiles();
			
			// Enum each file
			for ( int i = 0; i < files.length; i++ ) {
				String currentFile = files[i].getName();
				
				if ( currentFile == null ) continue;
				
				// A candidate name must contain both the content prefix and ".xml", in any
				// position.
				int index = currentFile.indexOf(this.dlcXML);
				if ( index == -1 ) continue;
				
				index = currentFile.indexOf( this.xmlPrefix );
				if ( index == -1 ) continue;
				
				// Get XML UID
				FileInputStream xmlStream;
				try {
					xmlStream = new FileInputStream(files[i]);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				
				XMLNode doc;
				try {
					doc = XMLParser.parse(xmlStream);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}
				// The uid is read from beneath the first node of the parsed document; files
				// without one are skipped.
				XMLNode root = doc.getNode( 0 );
				if ( root == null ) continue;
				
				XMLNode uidNode = root.select( "uid" );
				if ( uidNode == null ) continue;
				
				String dlcUID = uidNode.getValue();
				
				// Matching is a substring test on the concatenated UID list, so a UID contained
				// inside a longer installed UID also counts as installed.
				if ( listContents.contains(dlcUID) )
				{
					// Valid DLC
					m_DLCArray.add( files[i].getAbsolutePath() );
				}
				
				try {
					xmlStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		else return false;
	}
	
	public boolean DeleteDLC( ) {
		Log.i("slam.store.java","DeleteDLC");
		return false;
	}
	
	/**
	 * Appends one product with the SKU as UID and baseAppID + title + "." + SKU as app ID, and
	 * returns the new catalogue size; InitProducts clears the list, so products added before it
	 * are lost.
	 */
	public int InitLocalProduct( String argGameTitle, String argSKU) {
		if ( mInitialized == false ) return -1;
		
		Log.i("slam.store.java","InitLocalProduct");
		
		if ( m_RequestingProducts ) return -1;
		
		String newAppID = baseAppID + argGameTitle + "." + argSKU;
		
		StoreProduct newProduct = new StoreProduct();
		newProduct.m_UID = argSKU;
		newProduct.m_AppID = newAppID;
		newProduct.m_Live = true;
		// No duplicate check is made; adding the same SKU twice stores two entries, and
		// GetProductFromAppID returns the first.
		m_ProductArray.add( newProduct );
		
		int productsLeftToInit = m_ProductArray.size();
		
		if( productsLeftToInit > 0 )
		{
			Set<String> productsSet = new HashSet<String>();
			for ( int i = 0; i < productsLeftToInit; i++ )
			{
				StoreProduct product = m_ProductArray.get(i);
				
				productsSet.add( product.m_AppID );
			}
			// No store request is sent for the set, so none is left pending
			m_RequestingProducts = false;
			return productsLeftToInit;
		}
		else
		{
			return productsLeftToInit;
		}
	}
	
	/**
	 * True whenever the system reports an active network; that network's connected state is not
	 * consulted.
	 */
	public boolean ConnectionAvailable(){
		if ( mInitialized == false ) return false;
		
		boolean connectionAvailable = false;
		ConnectivityManager cm = (ConnectivityManager) m_ApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available activeNetwork will be null
        if (activeNetwork != null) {
            connectionAvailable = true;
        } 

		return connectionAvailable;
	}
	
	public synchronized int GetDownloadState( String argUID ) {
		if ( mInitialized == false ) return -1;
		
		Log.i("slam.store.java","GetDownloadState");
		
		// Tries the ID from GetAppIDFromUID and then argUID itself, since queue entries store the
		// bare UID.
		String appID = GetAppIDFromUID( argUID );
		int index = GetDownloadIndexFromProductID( appID );
		if ( index < 0 || index >= m_ProductDownloads.size() ) {
			
			// Couldn't find it via appID, so try the UID
			index = GetDownloadIndexFromProductID( argUID );
			if ( index < 0 || index >= m_ProductDownloads.size() ) return DOWNLOAD_STATE.NoDownloads.ordinal();
		} 
		
		// The state is read before any change, so the value returned is the one in place when the
		// poll started.
		ProductDownload download = m_ProductDownloads.get(index);		
		DOWNLOAD_STATE foundDownloadState = download.state;
		
		// Start the download if it's waiting at the front of the queue
		if ( foundDownloadState == DOWNLOAD_STATE.DownloadWaiting && index == 0 ) {
			DownloadFirstItemInQueue();
		}
				
		// States after DownloadInstalling in declaration order, such as finished or failed, are
		// removed once reported, so a final state is returned a single time.
		if ( foundDownloadState.ordinal() > DOWNLOAD_STATE.DownloadInstalling.ordinal() ) {
			m_ProductDownloads.remove( download );
		}
		
		return foundDownloadState.ordinal();
	}
	
	//Get the number of purchases that are waiting to complete
	public int	GetNumTransactions( ) {
		// A pending billing purchase counts as exactly one and takes the place of the transaction
		// list's size.
		if ( mInitialized == false ) return 0;
		
		int num = 0;
		
		if ( mbMakingLocalPurchase )
		{
			num++;
		}
		else if ( m_ProductTransactions != null ) num += m_ProductTransactions.size();
		
		return num;
	}
	// Get the total number of products that are being downloaded
	public synchronized int	GetNumDownloads() {
		// Counts every queue entry, including finished or failed ones not yet removed by
		// GetDownloadState.
		if ( mInitialized == false ) return 0;
		if ( m_ProductDownloads == null ) return 0;
		
		Log.i("slam.store.java","GetNumDownloads");
		
		return m_ProductDownloads.size();
	}
	
	// Get the state of the transaction at this index
	public int GetTransactionDetails( int argIndex, String argProductUID ) {
		// Returns the state ordinal at argIndex, or NoTransactions when the index is out of range.
		if ( mInitialized == false ) return -1;
		if ( m_ProductTransactions == null ) return -1;
		
		Log.i("slam.store.java","GetTransactionDetails");

		TRANSACTION_STATE transactionState = TRANSACTION_STATE.NoTransactions;
		if ( argIndex >= 0 && argIndex < m_ProductTransactions.size() ) {
			ProductTransaction transaction = m_ProductTransactions.get(argIndex);
			argProductUID = transaction.uid;
			transactionState = transaction.state;
		}
		return transactionState.ordinal();
	}
	
	// Get the state of the download at this index
	public synchronized int GetDownloadDetails( int argIndex, String argProductUID ) {
		// Indexes follow current queue order, which changes as ProductExtracted moves finished
		// items to the back.
		if ( mInitialized == false ) return -1;
		
		Log.i("slam.store.java","GetDownloadDetails");

		DOWNLOAD_STATE downloadState = DOWNLOAD_STATE.NoDownloads;
		// An out-of-range index reports NoDownloads.
		if ( argIndex >= 0 && argIndex < m_ProductDownloads.size() ) {
			ProductDownload download = m_ProductDownloads.get(argIndex);
			argProductUID = download.uid;
			downloadState = download.state;
		}
		return downloadState.ordinal();
	}
	
	public int MakeLocalPurchase( String uID )
	{
		// Not synchronized itself; InitiatePurchase calls it under the lock, but it is also
		// public.
		if ( mSlamAndroid != null && mSlamAndroid.mGoogleInApp != null )
		{
			int purchaseResponse = mSlamAndroid.mGoogleInApp.requestPurchase( uID );
			// PURCHASE_REQUESTED marks the purchase pending so GetPurchaseState asks the billing
			// object about it; PURCHASE_NOT_SUPPORTED clears the pending state, and any other code
			// leaves the earlier state as it was.
			if ( purchaseResponse == PURCHASE_REQUESTED )
			{
				mbMakingLocalPurchase = true;
				mMakingLocalPurchseID = uID;
			}
			else if ( purchaseResponse == PURCHASE_NOT_SUPPORTED ) {
				mbMakingLocalPurchase = false;
				mMakingLocalPurchseID = "";
			}
			// The billing code is returned unchanged to the caller.
			return purchaseResponse;
		}
		else
		{
			return PURCHASE_NOT_SUPPORTED;
		}
	}
	
}
