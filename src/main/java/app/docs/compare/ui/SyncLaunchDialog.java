/*
 * Collects the settings of a two-collection comparison, validates them into a
 * ComparisonConfigData, stores them as XML in the settings folder and opens a SyncMainWindow with
 * them. The last stored settings are read once when the dialog object is created and seed the
 * controls; the static open method can preset the source side with a collection and its
 * connection. Each Side builds one group of combos and texts and turns them back into a
 * CollectionConfig. On Compare, readConfig validates everything, and the first
 * IllegalArgumentException it meets is shown as an error while the dialog stays open.
 */
package app.docs.compare.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import app.compare.CollectionConfig;
import app.compare.CompareMode;
import app.compare.ComparisonConfigData;
import app.compare.FieldMatch;
import app.compare.FieldMatchList;
import app.compare.MatchType;
import t3.utils.bson.ShellJsonParser;
import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.gui.dialogs.TitledDialog;
import t3.utils.parsing.JsonParseException;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.LayoutHelper;

/**
 * Sets up a comparison of two collections: each side's connection, database, collection, filter
 * and projection; matching on _id or on fields; the fields compared; batch size and the numeric
 * and null options. The last settings are kept in the settings folder. On Compare the comparison
 * window opens and runs.
 */
public class SyncLaunchDialog extends TitledDialog {
  /**
   * One XStream serves both load and okPressed; the static block registers the converters and
   * allows the java.util and app.compare types, since XStream's fromXML refuses types that are not
   * allowed.
   */
  private static final XStream XSTREAM = new XStream();
  static {
    CollectionConfig.registerConverters(XSTREAM);
    ComparisonConfigData.registerConverters(XSTREAM);
    FieldMatch.registerConverters(XSTREAM);
    FieldMatchList.registerConverters(XSTREAM);
    XSTREAM.allowTypesByWildcard(new String[] { "java.util.**", "app.compare.**" });
  }

  /**
   * Read once as the dialog object is built; null when there is no stored file or it cannot be
   * read, and the defaults below check for that null.
   */
  final ComparisonConfigData saved = load();
  /**
   * Set by the static open before the dialog area is created; null when the dialog is opened
   * through its constructor alone.
   */
  private Connection presetConnection;
  private CollectionConfig presetSource;
  Side source;
  Side target;
  private Button matchOnId;
  private Text matchFields;
  private Button[] compareModes;
  private Text compareFields;
  private Text batchSize;
  private Button numbersEqual;
  private Button tolerance;
  private Text toleranceValue;
  private Button nullAsMissing;

  public SyncLaunchDialog(Shell shell) {
    super(shell);
    setTitle("Compare Collections");
  }

  /** Opens the dialog with the collection as the source. */
  public static void open(Shell shell, Connection connection, String database, String collection) {
    SyncLaunchDialog dialog = new SyncLaunchDialog(shell);
    dialog.presetConnection = connection;
    // The preset side compares the whole collection with the default filter and projection.
    dialog.presetSource = new CollectionConfig(connection.getId(), database, collection, CollectionConfig.DEFAULT_FILTER_QUERY, CollectionConfig.DEFAULT_PROJECTION_FIELDS);
    dialog.open();
  }

  private static Path file() {
    // The one file read by load and written by okPressed.
    return AppSettings.getInstance().getFolder().resolve("compare.xml");
  }

  private static ComparisonConfigData load() {
    try {
      // The XML holds a Map turned back into settings by fromMap; any failure, whether in reading,
      // parsing or the cast, is logged and leads to the defaults.
      return Files.exists(file()) ? ComparisonConfigData.fromMap((Map) XSTREAM.fromXML(Files.readString(file()))) : null;
    } catch (Exception e) {
      Logger.warn(e, "Could not read the last comparison settings");
      return null;
    }
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    area.setLayout(LayoutHelper.gridLayout(2));
    List<Connection> connections = new ArrayList<>(ConnectionManager.getInstance().getConnections());
    // A preset connection that the manager does not list is put first, so the combo can still
    // offer and select it.
    if (presetConnection != null && !connections.contains(presetConnection)) {
      connections.add(0, presetConnection);
    }
    // Source order of preference: the preset collection, then the stored source, else no preset.
    source = new Side(area, "Source", connections, presetSource != null ? presetSource : saved == null ? null : saved.getSourceConfig());
    // The target prefers the stored target; with nothing stored it falls back to the preset, so
    // opening from a collection without stored settings fills both sides with that same
    // collection.
    target = new Side(area, "Target", connections, saved != null ? saved.getTargetConfig() : presetSource);

    Group match = group(area, "Match Documents On", 3);
    matchOnId = new Button(match, SWT.RADIO);
    matchOnId.setText("_id");
    Button onFields = new Button(match, SWT.RADIO);
    onFields.setText("Fields:");
    matchFields = new Text(match, SWT.BORDER);
    matchFields.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    matchFields.setToolTipText("Field paths, separated by commas");
    // Matching on _id is the default when nothing is stored.
    matchOnId.setSelection(saved == null || saved.isMatchOnId());
    onFields.setSelection(!matchOnId.getSelection());
    matchFields.setText(saved == null ? "" : text(saved.getMatchFields()));

    Group compare = group(area, "Compare", 4);
    String[] modes = { "All fields", "Only:", "All except:" };
    compareModes = new Button[modes.length];
    for (int i = 0; i < modes.length; i++) {
      compareModes[i] = new Button(compare, SWT.RADIO);
      compareModes[i].setText(modes[i]);
      // The stored mode's ordinal picks the radio button, and readConfig maps the buttons back
      // through CompareMode.values(), so the labels keep their meaning only while the constants at
      // ordinals 1 and 2 are SPECIFIC_FIELDS and IGNORE_FIELDS.
      compareModes[i].setSelection(i == (saved == null ? 0 : saved.getCompareMode().ordinal()));
    }
    compareFields = new Text(compare, SWT.BORDER);
    compareFields.setLayoutData(GridDataBuilder.create().grab(true, false).build());
    compareFields.setToolTipText("Field paths, separated by commas; a name followed by (any) matches it at any depth");
    // In ignore mode the text shows the ignored fields; in the other two modes it shows the
    // comparison fields.
    compareFields.setText(saved == null ? "" : text(saved.getCompareMode() == CompareMode.IGNORE_FIELDS ? saved.getIgnoredFields()
        : saved.getComparisonFields()));

    Group options = group(area, "Options", 2);
    new Label(options, SWT.NONE).setText("Batch size:");
    batchSize = new Text(options, SWT.BORDER);
    batchSize.setText(Integer.toString(saved == null ? ComparisonConfigData.DEFAULT_BATCH_SIZE : saved.getBatchSize()));
    numbersEqual = check(options, "Numbers of different types are equal when their values are", saved != null && saved.isNumbersEqual());
    tolerance = new Button(options, SWT.CHECK);
    tolerance.setText("Floating point numbers are equal within:");
    tolerance.setSelection(saved != null && saved.isCompareFloatsWithTolerance());
    toleranceValue = new Text(options, SWT.BORDER);
    // A stored tolerance of 0 counts as unset, and the default tolerance is shown instead.
    toleranceValue.setText(Double.toString(saved == null || saved.getFloatComparisonTolerance() == 0 ? ComparisonConfigData.DEFAULT_FLOAT_TOLERANCE
        : saved.getFloatComparisonTolerance()));
    // Null as missing starts checked when nothing is stored, while the two number options start
    // unchecked.
    nullAsMissing = check(options, "A field set to null is the same as a missing field", saved == null || saved.isTreatNullAsMissing());
    return area;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {
    createButton(parent, IDialogConstants.OK_ID, "&Compare", true);
    createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
  }

  private static Group group(Composite parent, String title, int columns) {
    Group group = new Group(parent, SWT.NONE);
    group.setText(title);
    group.setLayout(LayoutHelper.gridLayout(columns));
    // Spans both columns of the area, so each group takes a full row below the two Side groups.
    group.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
    return group;
  }

  private static Button check(Composite parent, String text, boolean selected) {
    Button button = new Button(parent, SWT.CHECK);
    button.setText(text);
    button.setSelection(selected);
    // Spans both columns of the options grid, so a check box takes a row to itself while the label
    // and text pairs share rows.
    button.setLayoutData(GridDataBuilder.create().span(2, 1).build());
    return button;
  }

  /** Field paths separated by commas; " (any)" after a name matches it at any depth. */
  static FieldMatchList fields(String text) {
    FieldMatchList list = new FieldMatchList();
    // Each comma-separated part is trimmed, and a trailing (any), five characters cut off, marks
    // an any-depth match; "a.b, c (any), ,d(any)" yields a.b as an absolute path and c and d at
    // any depth, while the empty part, or a bare "(any)", is skipped.
    for (String name : text.split(",")) {
      boolean any = name.trim().endsWith("(any)");
      name = any ? name.trim().substring(0, name.trim().length() - 5).trim() : name.trim();
      if (!name.isEmpty()) {
        list.addMatch(new FieldMatch(name, any ? MatchType.ANY_OCCURRENCE : MatchType.ABSOLUTE_PATH));
      }
    }
    return list;
  }

  private static String text(FieldMatchList list) {
    List<String> names = new ArrayList<>();
    for (FieldMatch match : list) {
      // Writes the form that fields parses: " (any)" after any-depth names, with the names joined
      // by a comma and a space.
      names.add(match.fieldName + (match.matchType == MatchType.ANY_OCCURRENCE ? " (any)" : ""));
    }
    return String.join(", ", names);
  }

  ComparisonConfigData readConfig() {
    FieldMatchList compared = fields(compareFields.getText());
    // Button 1 maps to the constant at ordinal 1 and button 2 to ordinal 2; any other state,
    // including the first button, maps to ordinal 0.
    CompareMode mode = CompareMode.values()[compareModes[1].getSelection() ? 1 : compareModes[2].getSelection() ? 2 : 0];
    // Field matching needs at least one named field; text holding only commas or blanks parses to
    // an empty list and is refused.
    if (!matchOnId.getSelection() && fields(matchFields.getText()).isEmpty()) {
      throw new IllegalArgumentException("Name the fields to match documents on.");
    }
    // parseInt throws NumberFormatException, a subclass of IllegalArgumentException, so okPressed
    // reports it like the other checks; the same holds for the tolerance parsed below.
    int batch = Integer.parseInt(batchSize.getText().trim());
    if (batch < 1) {
      throw new IllegalArgumentException("The batch size must be at least 1.");
    }
    // source.read() and target.read() run while the arguments are evaluated, so their errors come
    // after the batch check and before the tolerance parse; only the list for the chosen mode is
    // kept and the other stays empty.
    return new ComparisonConfigData(source.read(), target.read(), matchOnId.getSelection(), fields(matchFields.getText()), mode,
        mode == CompareMode.SPECIFIC_FIELDS ? compared : new FieldMatchList(), mode == CompareMode.IGNORE_FIELDS ? compared
            : new FieldMatchList(), batch, numbersEqual.getSelection(), tolerance.getSelection(),
        Double.parseDouble(toleranceValue.getText().trim()), nullAsMissing.getSelection());
  }

  /** Keeps the settings and opens the comparison window, or tells what is wrong. */
  @Override
  protected void okPressed() {
    ComparisonConfigData config;
    try {
      config = readConfig();
    } catch (IllegalArgumentException e) {
      // Number errors get a prefix; for the batch size "ten" the message reads Not a number: For
      // input string: "ten".
      Dialogs.showError(getShell(), "Compare Collections", e instanceof NumberFormatException ? "Not a number: " + e.getMessage()
          : e.getMessage());
      return;
    }
    try {
      // Settings are stored before the window opens; a failed write is only logged, and the
      // comparison still goes ahead.
      Files.writeString(file(), XSTREAM.toXML(config.toMap()));
    } catch (Exception e) {
      Logger.warn(e, "Could not keep the comparison settings");
    }
    SyncMainWindow window = new SyncMainWindow(getParentShell());
    window.setSourceConnection(source.selected());
    window.setTargetConnection(target.selected());
    window.setCompareSpec(config);
    // Closes the dialog first; the window does not block on open, so okPressed returns once the
    // window is shown.
    super.okPressed();
    window.open();
  }

  /** One side's collection: connection, database, collection, filter and projection. */
  static final class Side {
    final List<Connection> connections;
    final Combo connection;
    final Combo database;
    final Combo collection;
    final Text filter;
    final Text projection;

    Side(Composite parent, String title, List<Connection> connections, CollectionConfig preset) {
      Group group = new Group(parent, SWT.NONE);
      group.setText(title);
      group.setLayout(LayoutHelper.gridLayout(2));
      group.setLayoutData(GridDataBuilder.create().grab(true, false).hint(320, SWT.DEFAULT).build());
      this.connections = connections;
      connection = combo(group, "Connection:", SWT.READ_ONLY);
      connections.forEach(c -> connection.add(c.getDisplayName()));
      database = combo(group, "Database:", SWT.DROP_DOWN);
      collection = combo(group, "Collection:", SWT.DROP_DOWN);
      filter = text(group, "Filter:", preset == null ? CollectionConfig.DEFAULT_FILTER_QUERY : preset.getFilterQuery());
      projection = text(group, "Projection:", preset == null ? CollectionConfig.DEFAULT_PROJECTION_FIELDS : preset.getProjectionFields());
      // Choosing a connection lists its databases; choosing a database lists its collections on
      // the selected connection.
      connection.addListener(SWT.Selection, e -> fill(database, () -> selected().getDatabases()));
      database.addListener(SWT.Selection, e -> fill(collection, () -> selected().getCollectionNames(database.getText())));
      // The preset's connection is found by id; a missing preset or id gives -1, and Math.max then
      // selects the first connection.
      int index = preset == null ? -1 : connections.stream().map(Connection::getId).toList().indexOf(preset.getConnectionId());
      connection.select(Math.max(0, index));
      // The guard keeps selected() from being asked for a connection when the list has none.
      if (!connections.isEmpty()) {
        fill(database, () -> selected().getDatabases());
      }
      if (preset != null) {
        // The preset names are set as text, so they show even when the server's lists are empty or
        // could not be read.
        database.setText(preset.getDatabaseName());
        fill(collection, () -> selected().getCollectionNames(preset.getDatabaseName()));
        collection.setText(preset.getCollectionName());
      }
    }

    private static Combo combo(Composite parent, String label, int style) {
      new Label(parent, SWT.NONE).setText(label);
      Combo combo = new Combo(parent, style | SWT.BORDER);
      combo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
      return combo;
    }

    private static Text text(Composite parent, String label, String value) {
      new Label(parent, SWT.NONE).setText(label);
      Text text = new Text(parent, SWT.BORDER);
      text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
      text.setText(value);
      return text;
    }

    /** Offers the server's names; a server that cannot be reached leaves the names to be typed. */
    private static void fill(Combo combo, java.util.function.Supplier<List<String>> names) {
      // setItems replaces the entries; the text is saved before and set again after, so a name
      // that was typed or preset stays in place.
      String text = combo.getText();
      try {
        combo.setItems(names.get().toArray(new String[0]));
      } catch (RuntimeException e) {
        Logger.warn(e, "Could not list the names for " + combo.getText());
      }
      combo.setText(text);
    }

    Connection selected() {
      // Throws IndexOutOfBoundsException when no connection is selected; read checks the index
      // before calling it.
      return connections.get(connection.getSelectionIndex());
    }

    CollectionConfig read() {
      // Blank database or collection names, or no chosen connection, are refused first.
      if (connection.getSelectionIndex() < 0 || database.getText().isBlank() || collection.getText().isBlank()) {
        throw new IllegalArgumentException("Choose the connection, database and collection of both sides.");
      }
      for (Text json : List.of(filter, projection)) {
        try {
          // The filter and the projection must each parse as a JSON document; the parsed result is
          // discarded and the text itself is stored.
          new ShellJsonParser().parseDocumentSimple(json.getText(), false);
        } catch (JsonParseException e) {
          throw new IllegalArgumentException("Not valid JSON: " + json.getText() + "\n" + e.getMessage());
        }
      }
      // Database and collection names are stored trimmed, and the filter and projection exactly as
      // typed.
      return new CollectionConfig(selected().getId(), database.getText().trim(), collection.getText().trim(), filter.getText(),
          projection.getText());
    }
  }
}
