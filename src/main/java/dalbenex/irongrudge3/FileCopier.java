/*
 * Copies one file to another path with a single channel transfer, and reports success only when
 * every byte of the source was written. Streams and channels are closed in finally, and an
 * IOException from opening or transferring reaches the caller instead of a result.
 */
package dalbenex.irongrudge3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileCopier {
	public static boolean copyFile(File sourceFile, File destFile) throws IOException {
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		FileChannel inChannel = null, outChannel = null;
		boolean result = false;
		
		try {
			fileInputStream = new FileInputStream(sourceFile);
			fileOutputStream = new FileOutputStream(destFile);
			inChannel = fileInputStream.getChannel();
			outChannel = fileOutputStream.getChannel();
			// transferFrom may copy fewer bytes than requested; a short transfer makes the result
			// false, with no retry.
			long bytesTransferred = outChannel.transferFrom(inChannel, 0, inChannel.size());
			result = (bytesTransferred == inChannel.size());
		} finally {
			if (fileInputStream != null)
				fileInputStream.close();
			if (fileOutputStream != null)
				fileOutputStream.close();
			
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
		
		return result;
	}
}
