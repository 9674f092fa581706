/*
 * Stores each state as its own file, named by the state id, inside a state directory, and holds a
 * FileLocker on that directory for exclusive access. tryLock creates the directory if needed and
 * locks it, and stop releases the lock. getStates loads every file whose name is a valid id and
 * deletes any file that fails to load. getStates, persist, remove and clearStorage all reach the
 * directory through getStateDir, so they do nothing while storage is disabled.
 */
package t3.utils.state;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.pmw.tinylog.Logger;

import t3.utils.FileLocker;
import t3.utils.IdValidator;

class DirectoryStateStore extends FileStateStore {
	private FileLocker lock;

	public DirectoryStateStore(Path stateFile, StateManager sm) {
		super(stateFile, sm);
	}

	@Override
	protected boolean tryLock() {
		// Uses ensureStateDir directly, so the isEnabled check that getStateDir applies is not
		// made here.
		File f = ensureStateDir();
		if (f == null)
		{
			return false;
		}
		try
		{
			this.lock = FileLocker.lock(f, 0L);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
		return this.lock != null;
	}

	/** A stopped store gives up its lock, so the folder can be opened again */
	@Override
	public void stop() {
		super.stop();
		try {
			if (this.lock != null) {
				this.lock.release();
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	@Override
	public Map getStates() {
		// Resets the flag and sets it again only when some file fails to load. This tells the
		// caller that the disk no longer matches what was read.
		setModified(false);

		Map states = new HashMap();
		listStateFiles().forEach(fp -> {
			State s = loadState(fp);
			if (s != null) {
				states.put(s.getId(), s);
				Logger.debug("loaded state {0} from disk", s);
			} else {
				setModified(true);
				if (Files.exists(fp))
				{
					try {
						Files.delete(fp);
					} catch (IOException e) {
						Logger.error(e);
					}
				}
			}
		});

		return states;
	}

	private Stream<Path> listStateFiles() {
		File dir = getStateDir();
		if (dir == null) {
			return Stream.empty();
		}
		// The listing is non-recursive and keeps only regular files whose name passes IdValidator,
		// so other entries in the directory are ignored and never deleted.
		return FileUtils.listFiles(dir, null, false).stream().filter(f -> {
			return f.isFile() && IdValidator.isValidId(f.getName());
		}).map(File::toPath);
	}

	@Override
	public void persist(State state) {
		File dir = getStateDir();
		if (dir == null) {
			return;
		}
		// The file name is the state id, so persisting the same id again overwrites the earlier
		// file.
		saveState(Paths.get(dir.getAbsolutePath(), state.getId()), state);
	}

	@Override
	public void remove(String id) {
		File dir = getStateDir();
		if (dir == null) {
			return;
		}
		Logger.debug("removing state {0} from disk", id);
		Path fp = Paths.get(dir.getAbsolutePath(), id);
		try
		{
			if (Files.exists(fp))
			{
				Files.delete(fp);
			}
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	@Override
	protected void clearStorage() {
		Logger.debug("deleting all state files from disk");
		listStateFiles().forEach(fp -> {
			try {
				Files.delete(fp);
			} catch (IOException e) {
				// A failed delete is logged only at debug level, and the remaining files are still
				// attempted.
				Logger.debug(e);
			}
		});
	}

	private File getStateDir() {
		if (!isEnabled()) {
			Logger.debug("application state storage is disabled, requires exclusive access");
			return null;
		}
		return ensureStateDir();
	}

	private File ensureStateDir() {
		File dir = getStateFile().toFile();

		// Returns the existing directory, or creates it together with its parents. Returns null if
		// the path exists as a non-directory or if creation fails.
		if (dir.isDirectory())
		{
			return dir;
		}
		if (dir.exists()) {
			Logger.error("{0} already exists and is not a directory", dir);
			return null;
		}
		try
		{
			return Files.createDirectories(getStateFile()).toFile();
		} catch (IOException e) {
			Logger.error(e);
		}
		return null;
	}
}
