/*
 * A plain mutable holder that pairs a transaction object and uid with a download state. It starts
 * at NoDownloads with isRestored false, and callers set its public fields.
 */
package com.dortalix.androidruntime;

public class ProductDownload 
{
	public enum DOWNLOAD_STATE
	{
		NoDownloads,
		DownloadWaiting,
		DownloadingProduct,
		DownloadInstalling,
		DownloadFinished,
		DownloadFailed,
		DownloadInstallFailed
	}
	
	public Object 			transaction;
	public String			uid;
	public DOWNLOAD_STATE	state;
	public boolean			isRestored;
	
	public ProductDownload()
	{
		transaction = null;
		uid = null;
		state = DOWNLOAD_STATE.NoDownloads;
		isRestored = false;
	}
}
