/*
 * Wraps the parent's byte format with CryptoUtils: serialize transforms the plain bytes the parent
 * produces, and deserialize reverses that before the parent parses them. Failures are logged and
 * become null.
 */
package t3.utils.state;

import java.nio.file.Path;
import java.security.GeneralSecurityException;

import org.pmw.tinylog.Logger;

import t3.common.lic2.CryptoUtils;

class EncryptedStateStore extends DirectoryStateStore {

	public EncryptedStateStore(Path stateDir, StateManager stateSource) {
		super(stateDir, stateSource);
	}

	@Override
	protected byte[] serialize(State state) {
		byte[] encoded = super.serialize(state);
		try {
			return CryptoUtils.obfuscate(encoded);
		} catch (GeneralSecurityException e) {
			Logger.error(e);
			// A null result makes saveState skip writing the file, so the previous file contents
			// stay on disk.
			return null;
		}
	}

	@Override
	protected State deserialize(byte[] encrypted) {
		State state = null;
		try {
			// A null from decrypt, or any parse failure, is logged and yields null, so loadState
			// skips that file.
			state = super.deserialize(decrypt(encrypted));
		} catch (Exception e) {
			Logger.error(e);
		}
		return state;
	}

	private static byte[] decrypt(byte[] encrypted) {
		if (encrypted == null) {
			return null;
		}
		try {
			return CryptoUtils.deobfuscate(encrypted);
		} catch (GeneralSecurityException e) {
			Logger.error(e);
			return null;
		}
	}


}
