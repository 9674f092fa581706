package t3.utils.state;

import java.nio.file.Path;

import org.pmw.tinylog.Logger;

/**
 * Persistent state store base, locked against multiple instances
 */
abstract class FileStateStore extends StateStore {

	private final Path stateFile;
	private final boolean enabled;

	public FileStateStore(Path stateFile, StateManager stateSource) {
		super(stateSource);
		this.stateFile = stateFile;
		// tryLock runs inside this constructor, before a subclass's own fields are initialised, so
		// it can rely only on what is already set here.
		this.enabled = tryLock();
		if (!enabled) {
			Logger.error("application state storage is disabled, another instance of application is already running");
		}
	}

	protected Path getStateFile() {
		return stateFile;
	}

	protected boolean isEnabled() {
		return enabled;
	}

	/** Disallows multiple instances running at the same time
	 * 
	 * @return true if have successfully acquired the lock
	 */
	protected abstract boolean tryLock();

}
