// Stand-in for the media server host: reads no key file and encrypts nothing.
package com.lanteza.wms.drm.playready;

import java.io.File;

public class PlayReadyUtils
{
	public static PlayReadyKeyInfo parseKeyFile(File file, String name)
	{
		return null;
	}

	public static String algorithmIdToString(int algorithmId)
	{
		return String.valueOf(algorithmId);
	}

	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		return null;
	}

	public static PlayReadyEncryptionResult encryptAudioInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		return null;
	}

	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return null;
	}

	public static PlayReadyEncryptionResult encryptVideoInPlace(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		return null;
	}
}
