/*
 * Picks which texture format set to download by reading the GL extension string once the GL
 * surface exists, then hands control to the download activity. The renderer draws nothing; all of
 * its work is in onSurfaceCreated, which sets the platform name on every branch before calling
 * CheckForRemoteData.
 */
package com.dortalix.androidruntime;

import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLGetSupportedTextures implements GLSurfaceView.Renderer
{
	private SlamDownloadActivity downloadActivity = null;
	
	public GLGetSupportedTextures(SlamDownloadActivity aDownloadActivity)
	{
		super();
		downloadActivity = aDownloadActivity;
	}
	
	@Override
	public void onDrawFrame(GL10 gl)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Log.i("OPENGL EXTENSIONS", "Resolution: = "+ String.valueOf(width) + " x " + String.valueOf(height));
	}	

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Get GL extensions
		String platformExtensions = GLES11.glGetString(GLES11.GL_EXTENSIONS);
		Log.i("OPENGL EXTENSIONS", platformExtensions);
		// Lower-cased so the substring tests match whatever case the driver reports. The branches
		// are tested in order, so a device listing both PVRTC and S3TC extensions gets "pvr", and
		// a device matching none of them falls back to "uni".
		platformExtensions = platformExtensions.toLowerCase();
		
		if (platformExtensions.indexOf("gl_img_texture_compression_pvrtc") != -1)
		{
			Log.i("OPENGL EXTENSIONS", "SUPPORTED PVT TEXTURES");
			downloadActivity.setPlatformNameToDownload("pvr");
		}
		else if( platformExtensions.indexOf("gl_ati_texture_compression_atitc") != -1 || platformExtensions.indexOf("gl_amd_compressed_atc_texture") != -1)
		{
			Log.i("OPENGL EXTENSIONS", "SUPPORTED ATC TEXTURES");
			downloadActivity.setPlatformNameToDownload("atc");
		}
		else if( platformExtensions.indexOf("gl_ext_texture_compression_s3tc") != -1 || platformExtensions.indexOf("gl_oes_texture_compression_s3tc") != -1 ||
				 platformExtensions.indexOf("gl_ext_texture_compression_dxt1") != -1 || platformExtensions.indexOf("gl_ext_texture_compression_dxt3") != -1 ||
				 platformExtensions.indexOf("gl_ext_texture_compression_dxt5") != -1)
		{
			Log.i("OPENGL EXTENSIONS", "SUPPORTED TEGRA TEXTURES");
			downloadActivity.setPlatformNameToDownload("t2");
		}
		else
		{
			Log.i("OPENGL EXTENSIONS", "SWITCHING TO UNIVERSAL TEXTURES");
			downloadActivity.setPlatformNameToDownload("uni");
		}
		
		// Now that we know the platform name, continue through to the download code
		downloadActivity.CheckForRemoteData();
	}
}
