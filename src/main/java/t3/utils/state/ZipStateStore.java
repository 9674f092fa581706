/*
 * Stores all states as entries of one zip file. The zip is opened through the JDK zip file system,
 * via a "jar:" URI, for each operation and closed afterwards. Exclusive access comes from a
 * FileLocker on a sibling file named after the state file plus ".lock". getStates reads valid-id
 * entries at the zip's root, persist writes one entry per state id, remove deletes one entry, and
 * clearStorage deletes the whole zip. Each of these returns early when storage is disabled.
 */
package t3.utils.state;

import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import t3.utils.FileLocker;
import t3.utils.IdValidator;

class ZipStateStore extends FileStateStore {
	private FileLocker lock = null;

	public ZipStateStore(Path stateFile, StateManager sm) {
		super(stateFile, sm);
	}

	@Override
	protected boolean tryLock() {
		try {
			// CREATE makes the lock file when it does not exist yet. Any failure, or a null lock,
			// reports that the lock was not taken.
			this.lock = FileLocker.lock(new File(getStateFile().toAbsolutePath() + ".lock"), 0L, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
		return this.lock != null;
	}

	@Override
	public Map getStates() {
		// The flag is set again when an entry fails to load. Unlike the directory store, that
		// entry stays in the zip.
		setModified(false);
		Map states = new HashMap();
		FileSystem fs = openFileSystem();
		if (fs == null) {
			return states;
		}
		try {
			for (Path root : fs.getRootDirectories()) {
				Files.list(root).forEach(fp -> {
					String id = fp.getFileName().toString();

					if (!IdValidator.isValidId(id)) {
						Logger.error("invalid file name, file {} skipped", id);
						// This return skips only the current entry; the listing continues.
						return;
					}

					State s = loadState(fp);
					if (s != null) {
						states.put(s.getId(), s);
						Logger.debug("loaded state {0} from disk", s);
					} else {
						setModified(true);
					}
				});
			}
		} catch (IOException e) {
			Logger.error(e, "unable to traverse application state file");
			// States read before the failure are still returned, and the zip is closed by the
			// finally block.
			return states;
		} finally {
			closeFileSystem(fs);
		}
		return states;
	}

	@Override
	public void persist(State state) {
		FileSystem fs = openFileSystem();
		if (fs == null) {
			return;
		}
		// The entry name is the state id. Changes reach the zip file when the file system is
		// closed in the finally block.
		Path fp = fs.getPath(state.getId());
		try {
			saveState(fp, state);
		} finally {
			closeFileSystem(fs);
		}
	}

	@Override
	public void remove(String id) {
		FileSystem fs = openFileSystem();
		if (fs == null) {
			return;
		}
		Logger.debug("removing state {0} from disk", id);
		try
		{
			Path fp = fs.getPath(id);
			if (Files.exists(fp))
			{
				Files.delete(fp);
			}
		} catch (IOException e) {
			Logger.error(e);
		} finally {
			closeFileSystem(fs);
		}
	}

	@Override
	public void clearStorage() {
		// Checks isEnabled itself because this method deletes the file directly without going
		// through openFileSystem.
		if (!isEnabled()) {
			Logger.debug("application state storage is disabled, requires exclusive access");
			return;
		}
		Logger.debug("removing application state file");
		try {
			Files.delete(getStateFile());
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private FileSystem openFileSystem() {
		if (!isEnabled()) {
			Logger.debug("application state storage is disabled, requires exclusive access");
			return null;
		}
		URI uri = URI.create("jar:" + getStateFile().toFile().toURI().toString());

		try
		{
			// The "create" option makes the provider start an empty zip when the file is missing.
			return FileSystems.newFileSystem(uri, ImmutableMap.of("create", "true"));
		} catch (IOException e) {
			Logger.error(e, "unable to open application state file");
			// a damaged file is replaced by a fresh one
			if (Files.exists(getStateFile())) {
				try
				{
					Files.delete(getStateFile());
					return FileSystems.newFileSystem(uri, ImmutableMap.of("create", "true"));
				} catch (IOException ex) {
					Logger.error(ex, "unable to create application state file");
				}
			}
		}
		return null;
	}

	private void closeFileSystem(FileSystem fs) {
		try {
			fs.close();
		} catch (IOException e) {
			// Close errors are only logged. Writes that fail at this point are not reported to the
			// caller.
			Logger.error(e, "unable to close application state file");
		}
	}
}
