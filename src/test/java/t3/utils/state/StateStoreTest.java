/*
 * Tests the persistence of UI state. Form binds three SWT controls to a FormState, and
 * StateManager keeps the states and writes them to a folder under the settings home.
 * Stateful.instantiate rebuilds a Form from a stored state, using the parent passed in Options.
 * The tests cover encrypted files, skipping unreadable files, copying with new ids, snapshots that
 * follow references, and saving when the main window closes. Each test gets a new home folder and
 * a new shell.
 */
package t3.utils.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.MainWindow;
import stubs.MongoStandIn;
import t3.utils.settings.AppSettings;

class StateStoreTest {

	@TempDir
	Path home;
	Shell shell;

	/** A root object with three bound controls, as a view restored across runs would be */
	static class Form implements Stateful {
		final Text text;
		final Combo combo;
		final Button check;

		Form(Composite parent) {
			text = new Text(parent, SWT.BORDER);
			combo = new Combo(parent, SWT.READ_ONLY);
			combo.setItems("a", "b", "c");
			combo.select(0);
			check = new Button(parent, SWT.CHECK);
			bindControl(text, "text");
			bindControl(combo, "combo");
			bindControl(check, "check");
			captureControls();
		}

		@Override
		public boolean isIdEmbedded() {
			return true;
		}

		@Override
		public State createState() {
			FormState state = new FormState();
			restoreControls(state);
			return state;
		}
	}

	/**
	 * getType's "TestForm" is the key findStatesByType looks up, and createBinding builds the Form
	 * under the "parent" option that restore supplies as the shell.
	 */
	public static class FormState extends State {
		public FormState() {
		}

		public FormState(Map data) {
			super(data);
		}

		@Override
		public int getSchemaVersion() {
			return 1;
		}

		@Override
		public String getType() {
			return "TestForm";
		}

		@Override
		public Stateful createBinding(Options options) {
			return new Form((Composite) options.getOption("parent"));
		}
	}

	@BeforeEach
	void setUp() {
		// The home property is set before reload so that the settings and state files go to the
		// temporary folder.
		System.setProperty(AppSettings.HOME_PROPERTY, home.toString());
		AppSettings.reload();
		shell = new Shell(Display.getDefault());
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	private Form restore(State state) {
		// Rebuilds a Form from a state, with the test shell as its parent.
		return (Form) Stateful.instantiate(Form.class, state, new Options("parent", shell));
	}

	@Test
	void controlsAreRestoredFromTheEncryptedStoreAndUnreadableFilesAreSkipped() throws Exception {
		Path dir = home.resolve("state");
		StateManager.initializeAt(dir);
		StateManager.getInstance().start();
		Form form = new Form(shell);
		form.init();
		form.text.setText("hello");
		form.combo.select(2);
		// In SWT, select and setSelection do not send Selection events, so the test fires them
		// itself so the bindings see the changes.
		form.combo.notifyListeners(SWT.Selection, new Event());
		form.check.setSelection(true);
		form.check.notifyListeners(SWT.Selection, new Event());
		// Pending state is flushed before stop so the files are written before the folder is read.
		StateManager.getInstance().flush();
		StateManager.getInstance().stop();

		try (var files = Files.list(dir)) {
			// Four files are expected besides the lock file, one per state that the form and its
			// three controls save.
			List<Path> saved = files.filter(p -> !p.endsWith(".lock")).toList();
			assertEquals(4, saved.size());
			for (Path file : saved) {
				// ISO_8859_1 maps each byte to one character, so any file content decodes, and the
				// typed text must not appear in plain form.
				assertFalse(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("hello"));
			}
		}
		// A file named like a state id but holding unreadable content; the restarted manager must
		// delete it and carry on.
		Path broken = dir.resolve(UUID.randomUUID().toString());
		Files.writeString(broken, "not a state");

		// Initializing again at the same folder stands in for a new run of the application.
		StateManager.initializeAt(dir);
		StateManager manager = StateManager.getInstance();
		manager.start();
		try {
			assertFalse(Files.exists(broken));
			List<State> roots = manager.findStatesByType("TestForm");
			assertEquals(1, roots.size());
			Form restored = restore(roots.get(0));
			assertEquals("hello", restored.text.getText());
			assertEquals("c", restored.combo.getText());
			assertTrue(restored.check.getSelection());
			assertEquals(form.getSavedId(), restored.getSavedId());
		} finally {
			manager.stop();
		}
	}

	@Test
	void copyRenewsTheIdsOfTheStateAndOfTheStatesItReferences() {
		StateManager.initialize();
		Form form = new Form(shell);
		form.init();
		form.text.setText("copied");
		State original = form.getSavedState();

		State copy = original.copy();

		// The copy gets new ids for the root state and for the text state it references.
		assertNotEquals(original.getId(), copy.getId());
		String textId = (String) ((Map) original.getValue("text")).get("id");
		String copiedTextId = (String) ((Map) copy.getValue("text")).get("id");
		assertNotEquals(textId, copiedTextId);
		// The copied text state is registered with the manager, and both the copy and the original
		// still restore "copied".
		assertTrue(StateManager.getInstance().hasState(copiedTextId));
		assertEquals("copied", restore(copy).text.getText());
		assertEquals("copied", restore(original).text.getText());
	}

	@Test
	void snapshotTakesInStatesThatReferenceEachOther() {
		StateManager.initialize();
		Form form = new Form(shell);
		form.init();
		State original = form.getSavedState();
		String textId = (String) ((Map) original.getValue("text")).get("id");
		// The text state now references the form in turn, which forms a cycle; the snapshot must
		// still end and list three referenced states.
		StateManager.getInstance().getState(textId).addReference(original.getId());

		Map referenced = (Map) original.snapshot().get("referenced-states");

		assertEquals(3, referenced.size());
	}

	@Test
	void theMainWindowRunsDeferredInitAndSavesTheStatesWhenClosed() throws Exception {
		MongoStandIn server = new MongoStandIn(0);
		AppSettings.getInstance().setProperty(AppSettings.MONGODB_URI, server.getUri());
		try {
			MainWindow.start();
			Form form = new Form(MainWindow.getShell());
			// Registered before init; the text is expected once the form reports itself
			// initialized.
			form.runDeferred(() -> form.text.setText("deferred"));
			form.init();
			Display display = Display.getDefault();
			long end = System.currentTimeMillis() + 10_000;
			// Init finishes through the event loop, so events are pumped for up to 10 seconds,
			// sleeping only when none is pending.
			while (!form.isInitialized() && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			assertTrue(form.isInitialized());
			// Disposing the main shell saves the states, so four state files must be in the folder
			// afterwards.
			MainWindow.getShell().dispose();
			try (var files = Files.list(home.resolve("state"))) {
				assertEquals(4, files.filter(p -> !p.endsWith(".lock")).count());
			}
		} finally {
			server.stop();
		}
	}
}
