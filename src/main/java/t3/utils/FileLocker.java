package t3.utils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * An exclusive lock on a file, held until released, so that a second running copy of the program
 * leaves the file alone. A folder is locked through its file ".lock".
 */
public final class FileLocker {

    private final FileChannel channel;

    private FileLocker(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Tries for up to timeout milliseconds; null if another holder keeps the lock.
     */
    public static FileLocker lock(File file, long timeout, OpenOption... options) throws IOException, InterruptedException {
        Path path = file.isDirectory() ? file.toPath().resolve(".lock") : file.toPath();
        FileChannel channel = FileChannel.open(path, options.length > 0 ? options
                : new OpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.WRITE });
        long end = System.currentTimeMillis() + timeout;
        boolean locked = false;
        try {
            while (true) {
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    locked = true;
                    return new FileLocker(channel);
                }
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                Thread.sleep(100);
            }
        } catch (OverlappingFileLockException e) {
            // held by this program already
        } finally {
            if (!locked) {
                channel.close();
            }
        }
        return null;
    }

    public void release() throws IOException {
        channel.close();
    }
}
