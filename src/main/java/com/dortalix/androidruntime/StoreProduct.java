package com.dortalix.androidruntime;

/**
 * One product of the DLC server's list, or a local product.
 */
public class StoreProduct
{
	public String	m_UID = null;
	public String	m_AppID = null;
	public String	m_Title = null;
	public String	m_Description = null;
	public String	m_Price = null;
	public String	m_Thumbnail = null;
	public boolean	m_Free = false;
	public boolean	m_Live = false;
}
