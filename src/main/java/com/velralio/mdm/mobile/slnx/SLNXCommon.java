/*
 * Deletes file trees and unpacks a zip archive from basePath into basePath/SLNXZip, then returns
 * that folder's top-level entries. unpackZip calls deleteRecursive first to clear out any earlier
 * extraction.
 */
package com.velralio.mdm.mobile.slnx;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SLNXCommon
{
	/**
	 * Deletes children before the directory itself, because File.delete fails on a non-empty
	 * directory; failed deletes are ignored.
	 */
	static public void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
		    for (File child : fileOrDirectory.listFiles())
		    {
		        deleteRecursive(child);
		    }
		}

		fileOrDirectory.delete();
	}
	
	static public File[] unpackZip(String basePath, String filename)
    {							
		try
		{
			// Removes the previous extraction so stale files do not mix with the new ones.
			deleteRecursive(new File(basePath+"/SLNXZip"));
			
			FileInputStream fis = new FileInputStream(basePath+"/"+filename);
			
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			try
			{
			
			// The trailing separator stops a sibling such as basePath/SLNXZipX from passing the
			// prefix check below.
			String targetDirPath = new File(basePath+"/SLNXZip").getCanonicalPath() + File.separator;
			
			ZipEntry ze = null;
			
			while((ze = zis.getNextEntry()) != null)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				
				String filenameFromZip = ze.getName();
				
				File unzipFile = 
		                new File(basePath+"/SLNXZip/"+filenameFromZip);
				
				// Skip entries whose path would leave the extraction directory
				if (!unzipFile.getCanonicalPath().startsWith(targetDirPath))
				{
					zis.closeEntry();
					continue;
				}
				
				if(ze.isDirectory())
				{
					unzipFile.mkdirs();
				}
				else
				{
					// Creates parent folders for files whose directories have no entry of their
					// own in the archive.
					unzipFile.getParentFile().mkdirs();
					
					FileOutputStream fout = new FileOutputStream(basePath+"/SLNXZip/"+filenameFromZip);
					try
					{
					while((count = zis.read(buffer)) != -1)
					{
						baos.write(buffer, 0, count);
						byte[] bytes = baos.toByteArray();
						fout.write(bytes);
						baos.reset();
					}
					
					}
					finally
					{
						fout.close();
					}
					zis.closeEntry();
				}
			}
			
			}
			finally
			{
				zis.close();
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			// Any I/O error returns null and may leave a partial extraction behind.
			return null;
		}
		
		File directory = new File(basePath+"/SLNXZip");
		// Lists only the top level; subfolders are not expanded.
		return directory.listFiles();
    }
}
