/*
 * Stores named SSH credentials as an XStream XML list of maps in ssh-credentials.xml in the
 * settings folder. load parses the file again on each call and turns each map into an
 * SshCredential. put loads the current list, drops the entry with the same name, appends the new
 * one and rewrites the whole file. When a read fails, the failure is logged and load returns the
 * credentials converted before it, which put then writes back.
 */
package t3.eldanex.gui.credential;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;
import t3.utils.ssh.SshCredentialContainer;

/**
 * The named SSH credentials, kept as their maps in {@code ssh-credentials.xml} of the settings
 * folder.
 */
public final class SshCredentials {

    private SshCredentials() {
    }

    public static List<SshCredential> load() {
        List<SshCredential> credentials = new ArrayList<>();
        if (Files.isRegularFile(file())) {
            try {
                // If the file holds something other than a list of maps, the casts throw
                // ClassCastException, which is a RuntimeException and is caught below.
                for (Object map : (List<?>) xstream().fromXML(Files.readString(file()))) {
                    credentials.add(SshCredential.fromMap((Map) map));
                }
            } catch (IOException | RuntimeException e) {
                Logger.error(e, "cannot read {}", file());
            }
        }
        return credentials;
    }

    /** Adds the credential, or replaces the one of the same name. */
    public static void put(SshCredential credential) {
        List<Map> maps = new ArrayList<>();
        for (SshCredential other : load()) {
            if (!other.getName().equals(credential.getName())) {
                maps.add(SshCredential.toMap(other));
            }
        }
        // The new or replacing credential always goes last, so putting an existing name moves it
        // to the end of the list.
        maps.add(SshCredential.toMap(credential));
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), xstream().toXML(maps));
        } catch (IOException e) {
            Logger.error(e, "cannot write {}", file());
        }
    }

    private static Path file() {
        return AppSettings.getInstance().getFolder().resolve("ssh-credentials.xml");
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        // Allows these types so that load can rebuild maps that hold them.
        xstream.allowTypes(new Class[] { SecureString.class, SshCredentialContainer.AUTH_MODE.class });
        return xstream;
    }
}
