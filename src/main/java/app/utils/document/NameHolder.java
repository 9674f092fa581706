package app.utils.document;

import java.util.Optional;

/**
 * Something that may have a name, such as the source a view's state is kept under.
 */
public interface NameHolder {
	Optional<String> getName();
}
