/*
 * Robolectric tests for the Store behind a started SlamActivity, run against a local HTTP fixture
 * server that serves a product list and DLC zips. Each test starts a fresh activity and points the
 * store at the server's getXML, sendReceipt and sendFree URLs with the "com.game." prefix. It then
 * calls InitProducts before anything that needs the product list. Downloads finish off the calling
 * thread, so finalState polls GetDownloadState until the state passes DownloadInstalling. A second
 * read that returns NoDownloads shows that reading a finished state clears it.
 */
package com.dortalix.androidruntime;

import static com.dortalix.androidruntime.Fixtures.waitFor;
import static org.junit.Assert.*;


import com.dortalix.androidruntime.ProductDownload.DOWNLOAD_STATE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Shared by every test: started once in startServer and closed in stopServer, while tests may
	 * replace what it serves through put.
	 */
	private static Fixtures.Server server;
	private SlamActivity activity;
	private Store store;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = new Fixtures.Server();
		// Three products, of which lvl2 is the only one neither free nor live; the tests use it
		// for the missing price and the false m_Live flag.
		server.put("dlc/getXML", ("<products>"
				+ "<product><uid>lvl1</uid><title>Level 1</title><description>First</description><free>true</free><live>true</live></product>"
				+ "<product><uid>lvl2</uid><title>Level 2</title><description>Second</description><free>false</free><live>false</live></product>"
				+ "<product><uid>lvl3</uid><title>Level 3</title><description>Third</description><free>true</free><live>true</live></product>"
				+ "</products>").getBytes());
		// A single product with an empty title and no description element, used to show those
		// details read back as null and to shrink the list to lvl1 alone.
		server.put("dlc/sparse", "<products><product><uid>lvl1</uid><title></title><free>true</free><live>true</live></product></products>".getBytes());
	}

	@AfterClass
	public static void stopServer()
	{
		server.close();
	}

	@Before
	public void setUp()
	{
		activity = Fixtures.startSlam(SlamActivity.class, null).get();
		store = activity.mStore;
		// The last argument is the app-ID prefix: app IDs in these tests read as prefix, game
		// name, a dot and the UID, e.g. "com.game.mygame.lvl2".
		store.SetURLS(server.url + "dlc/getXML", server.url + "dlc/sendReceipt", server.url + "dlc/sendFree", "com.game.");
	}

	/**
	 * Builds an in-memory zip with one entry of the given name and text, so a test can serve it as
	 * a free download; closing the stream in try-with-resources finishes the zip before its bytes
	 * are taken.
	 */
	private static byte[] zip(String name, String content) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes());
		}
		return bytes.toByteArray();
	}

	private int finalState(String uid) throws Exception
	{
		// A one-element array so the lambda can record the last state it read, which a local int
		// could not take.
		int[] state = new int[1];
		// The states ordered after DownloadInstalling (finished, failed, install failed) count as
		// final here, so polling stops at the first one read.
		waitFor(() -> (state[0] = store.GetDownloadState(uid)) > DOWNLOAD_STATE.DownloadInstalling.ordinal());
		// Reading the final state once leaves the uid with no download, so this second read must
		// give NoDownloads.
		assertEquals(DOWNLOAD_STATE.NoDownloads.ordinal(), store.GetDownloadState(uid));
		return state[0];
	}

	@Test
	public void productListComesFromTheServer()
	{
		// The return value is the number of products parsed from the served XML.
		assertEquals(3, store.InitProducts("mygame", true));
		assertEquals("lvl1", store.GetProductDetailUID(0));
		assertEquals("Level 2", store.GetProductDetailTitle(1));
		assertEquals("Third", store.GetProductDetailDescription(2));
		assertEquals("Free", store.GetProductDetailPrice(0));
		// Only free products get a price here, and lvl2 is not free.
		assertNull(store.GetProductDetailPrice(1));
		// The thumbnail name is "dlc-thumbnail-" followed by the UID.
		assertEquals("dlc-thumbnail-lvl2", store.GetProductDetailThumbnail(1));
		assertEquals("lvl2", store.GetProductFromAppID("com.game.mygame.lvl2").m_UID);
		assertFalse(store.GetProductFromAppID("com.game.mygame.lvl2").m_Live);
		assertEquals("com.game.mygame.lvl1", store.GetAppIDFromUID("com.game.mygame.lvl1"));

		// An empty title and a missing description leave those details unset
		store.SetURLS(server.url + "dlc/sparse", "", "", "com.game.");
		assertEquals(1, store.InitProducts("mygame", false));
		assertNull(store.GetProductDetailTitle(0));
		assertNull(store.GetProductDetailDescription(0));

		// Nothing is expected to listen on port 1 of loopback, so the fetch fails and InitProducts
		// reports -1.
		store.SetURLS("http://127.0.0.1:1/getXML", "", "", "");
		assertEquals(-1, store.InitProducts("mygame", false));
	}

	@Test
	public void productDetailsOutOfRangeAnswerNothing()
	{
		store.InitProducts("mygame", false);
		// Valid indices run from 0 to count-1, so both 3 and -1 fall outside a three-product list.
		assertTrue(store.ProductIsValid(2));
		assertFalse(store.ProductIsValid(3));
		assertFalse(store.ProductIsValid(-1));
		assertNull(store.GetProductDetailUID(3));
		assertNull(store.GetProductDetailTitle(-1));
		assertNull(store.GetProductFromAppID("com.game.mygame.none"));
	}

	@Test
	public void freeProductIsDownloadedUnzippedAndListed() throws Exception
	{
		server.put("dlc/sendFree", zip("dlc-content-lvl1.xml", "<dlc><uid>lvl1</uid><name>Castle</name><count>7</count><scale>1.5</scale></dlc>"));
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		// A content file for a UID that is not in the product list; it is already on disk, yet it
		// is not counted later.
		Files.write(new File(files, "dlc-content-lvl9.xml").toPath(), "<dlc><uid>lvl9</uid><name>Other</name></dlc>".getBytes());
		store.InitProducts("mygame", false);
		// Nothing from the list is installed yet, so no DLC list can be built.
		assertFalse(store.InitDLCList());

		// 1 marks a product found in the list, which is queued as a download rather than sent to
		// billing.
		assertEquals(1, store.InitiatePurchase("lvl1", false));
		assertEquals(1, store.GetNumDownloads());
		assertEquals(DOWNLOAD_STATE.DownloadFinished.ordinal(), finalState("lvl1"));
		assertTrue(new File(files, "dlc-content-lvl1.xml").exists());
		assertFalse(new String(Files.readAllBytes(new File(files, "list").toPath())).contains("lvl1"));

		assertTrue(store.InitDLCList());
		assertEquals(1, store.GetDLCCount());
		String[] name = new String[1];
		int[] count = new int[1];
		float[] scale = new float[1];
		// The getters write into the one-element array and return 1 for a found key, -1 for a key
		// missing from a valid DLC, and 0 for an index past the DLC count.
		assertEquals(1, store.GetDLCValueString(0, "name", name));
		assertEquals("Castle", name[0]);
		assertEquals(1, store.GetDLCValueInt(0, "count", count));
		assertEquals(7, count[0]);
		assertEquals(1, store.GetDLCValueReal(0, "scale", scale));
		// A zero delta works because 1.5 is exact in binary floating point.
		assertEquals(1.5f, scale[0], 0.0f);
		assertEquals(-1, store.GetDLCValueString(0, "missing", name));
		assertEquals(0, store.GetDLCValueString(1, "name", name));
	}

	@Test
	public void badZipOrServerDownFailTheDownload() throws Exception
	{
		store.InitProducts("mygame", false);
		// An entry named with ../ would land outside the files directory; the install fails and no
		// file appears in the parent directory.
		server.put("dlc/sendFree", zip("../escaped.xml", "<dlc/>"));
		store.InitiatePurchase("lvl3", false);
		assertEquals(DOWNLOAD_STATE.DownloadInstallFailed.ordinal(), finalState("lvl3"));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "escaped.xml").exists());

		// sendFree now points at a refused port, so the fetch itself fails: DownloadFailed rather
		// than DownloadInstallFailed.
		store.SetURLS(server.url + "dlc/getXML", "", "http://127.0.0.1:1/sendFree", "com.game.");
		store.InitiatePurchase("lvl1", false);
		assertEquals(DOWNLOAD_STATE.DownloadFailed.ordinal(), finalState("lvl1"));

		// A queued product gone from the list fails alone, not the download behind it
		store.InitiatePurchase("lvl1", false);
		waitFor(() -> store.GetDownloadDetails(0, null) == DOWNLOAD_STATE.DownloadFailed.ordinal());
		store.InitiatePurchase("lvl3", false);
		store.InitiatePurchase("lvl1", false);
		store.SetURLS(server.url + "dlc/sparse", "", "http://127.0.0.1:1/sendFree", "com.game.");
		store.InitProducts("mygame", false);
		// The failed state of the first lvl1 attempt is read first, which clears it.
		assertEquals(DOWNLOAD_STATE.DownloadFailed.ordinal(), store.GetDownloadState("lvl1"));
		// lvl3 is no longer listed after the re-init; its state is read but not checked.
		store.GetDownloadState("lvl3");
		// The lvl1 download queued behind lvl3 is still waiting, not failed along with it.
		assertEquals(DOWNLOAD_STATE.DownloadWaiting.ordinal(), store.GetDownloadState("lvl1"));
	}

	@Test
	public void productsOutsideTheListGoToBillingWhichIsMissingHere()
	{
		assertFalse(store.CanMakePayments());
		// An ID outside the list returns 0 and creates neither a transaction nor a download.
		assertEquals(0, store.InitiatePurchase("com.game.coins", true));
		assertEquals(Store.PURCHASE_NOT_SUPPORTED, store.MakeLocalPurchase("com.game.coins"));
		assertEquals(ProductTransaction.TRANSACTION_STATE.NoTransactions.ordinal(), store.GetPurchaseState("com.game.coins"));
		assertEquals(0, store.GetNumTransactions());
		assertEquals(0, store.GetNumDownloads());
		assertEquals(-1, store.GetTransactionDetails(0, null));
		assertEquals(DOWNLOAD_STATE.NoDownloads.ordinal(), store.GetDownloadDetails(0, null));
		assertTrue(store.ConnectionAvailable());
		// InitLocalProduct returns the new product count, 1 after coins and 2 after gems, and each
		// app ID is built as prefix, game and UID.
		assertEquals(1, store.InitLocalProduct("mygame", "coins"));
		assertEquals("com.game.mygame.coins", store.GetProductFromAppID("com.game.mygame.coins").m_AppID);
		assertEquals("coins", store.GetProductDetailUID(0));
		assertEquals(2, store.InitLocalProduct("mygame", "gems"));
	}

	@Test
	public void beforeLinkingEveryCallAnswersNotInitialised()
	{
		// A Store built directly rather than the activity's; each call checked here answers -1,
		// false, null or 0.
		Store unlinked = new Store(activity);
		assertEquals(-1, unlinked.InitProducts("mygame", false));
		assertFalse(unlinked.ProductIsValid(0));
		assertNull(unlinked.GetProductDetailUID(0));
		assertEquals(-1, unlinked.InitiatePurchase("lvl1", false));
		assertEquals(-1, unlinked.GetDownloadState("lvl1"));
		assertEquals(-1, unlinked.GetPurchaseState("lvl1"));
		assertFalse(unlinked.InitDLCList());
		assertFalse(unlinked.CanMakePayments());
		assertFalse(unlinked.ConnectionAvailable());
		assertEquals(0, unlinked.GetNumDownloads());
		assertEquals(-1, unlinked.InitLocalProduct("mygame", "coins"));
	}
}
