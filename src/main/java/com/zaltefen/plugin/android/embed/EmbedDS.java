/*
 * Reads a whole file into a byte array through a FileChannel. It returns null when the path does
 * not exist or the read throws. __AppHttpWrapperEngine loads its scripts this way before decoding
 * them.
 */
package com.zaltefen.plugin.android.embed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class EmbedDS {
	
	public static byte[] __AppEmbedResource(String _resourceLocation) {
		byte[] embedResourceByte = null;
		File file = new File(_resourceLocation);
		if (file.exists()) {
			// 获取嵌入资源(转为Byte)
			FileInputStream fis = null;
			FileChannel fc = null;
			try {
				fis = new FileInputStream(file);
				fc = fis.getChannel();
				ByteBuffer bb = ByteBuffer.allocate((int) fc.size());
				// read may fill only part of the buffer, so it repeats until the buffer, sized to
				// the file length, is full (read returns 0) or the stream ends (-1).
				while ((fc.read(bb)) > 0) {
				}
				embedResourceByte = bb.array();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fc.close();
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return embedResourceByte;
	}
	
}
