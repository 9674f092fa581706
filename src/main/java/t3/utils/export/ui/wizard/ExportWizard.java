/*
 * Runs the export dialog and hands its result to a background task. The pages are format, then
 * masking if the settings show it, then target, then SQL mapping; the SQL page can be reached only
 * when the format page picks an SQL format. performFinish builds the output from the target page
 * and lets the SQL and masking pages add to it. It then checks existing target files against the
 * update mode and fixes the sources and output, so open can read them after the dialog closes.
 */
package t3.utils.export.ui.wizard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.DataManager;
import app.eldanex.gui.ExportTask;
import app.eldanex.gui.TaskRunner;
import app.utils.export.ExportScope;
import app.utils.export.UpdateMode;
import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.export.ui.wizard.options.ExportOptions;
import t3.utils.export.ui.wizard.options.ExportOptionsFactory;
import t3.utils.gui.wizard.AppWizardDialog;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.operations.OperationItem;

/**
 * Exports collections or the documents of a view: the format, then its target, then for SQL the
 * mapping of the fields to tables. The caller runs the export with the sources and output options
 * it ends with.
 */
public class ExportWizard extends BaseWizard {
    /** The settings section where the wizard remembers the last format. */
    static final String SETTINGS_SECTION = "T3WizardDialog";

    /**
     * Holds the collections, the optional view sources and the settings that the pages read.
     */
    final ExportOptions options;
    FormatPage formatPage;
    TargetPage targetPage;
    SqlMappingPage sqlPage;
    MaskingPage maskingPage;
    /**
     * Set only by a performFinish that succeeds; null before that.
     */
    private ExportFormat outputOptions;
    /**
     * Null until finish; while it is null, getSelectedItems works the sources out from the format
     * page's radio buttons.
     */
    private List<ExportSource> selectedItems;

    public ExportWizard(ExportOptions options) {
        this.options = options;
        setWindowTitle("Export");
    }

    /**
     * Asks how to export the collections and starts the export; null when the user cancels.
     */
    public static OperationItem open(Shell shell, List<ExportSource> collections) {
        ExportOptions options = ExportOptionsFactory.create();
        options.sources.addAll(collections);
        ExportWizard wizard = new ExportWizard(options);
        // Any result but OK, such as cancel or closing the window, starts no task.
        if (new AppWizardDialog(shell, wizard).open() != Window.OK) {
            return null;
        }
        DataManager manager = DataManager.getInstance();
        return TaskRunner.submit(new ExportTask(manager, wizard.getSelectedItems(), wizard.getOutputOptions(), SETTINGS_SECTION, manager.getSettings().getName()));
    }

    @Override
    public void addPages() {
        addPage(formatPage = new FormatPage(this));
        // When the settings hide masking, this page is not added, maskingPage stays null, and
        // performFinish skips it.
        if (options.settings.showDataMasking) {
            addPage(maskingPage = new MaskingPage(this));
        }
        addPage(targetPage = new TargetPage(this));
        addPage(sqlPage = new SqlMappingPage(this));
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // Returning null after the target page for a non-SQL format ends the sequence there, so
        // the SQL mapping page is not shown.
        return page == targetPage && !isSql() ? null : super.getNextPage(page);
    }

    @Override
    public boolean canFinish() {
        IWizardPage page = getContainer().getCurrentPage();
        // Finish needs a complete target page and the last page that applies: the target page for
        // non-SQL formats, the SQL page for SQL ones.
        return targetPage.isPageComplete() && (page == targetPage && !isSql() || page == sqlPage);
    }

    boolean isSql() {
        return formatPage.getFormat() == app.utils.export.ExportFormat.SQL || formatPage.getFormat() == app.utils.export.ExportFormat.SQL_LIVE_TABLE;
    }

    @Override
    public boolean performFinish() {
        ExportFormat output = targetPage.createOptions();
        if (isSql()) {
            sqlPage.apply(output);
        }
        if (maskingPage != null) {
            maskingPage.apply(output);
        }
        if (output.folder != null) {
            // Several sources can share a target file, so paths are deduplicated before counting;
            // two collections written to one file count once.
            List<Path> existing = getSelectedItems().stream().map(output::targetFile).distinct().filter(Files::exists).toList();
            UpdateMode mode = options.settings.updateMode;
            // With NEVER_UPDATE any existing file blocks finish; with ASK_NEXT_TIME a No answer
            // blocks it; other modes overwrite without asking.
            if (!existing.isEmpty() && (mode == UpdateMode.NEVER_UPDATE || mode == UpdateMode.ASK_NEXT_TIME
                    && !MessageDialog.openQuestion(getShell(), "Export", "Overwrite " + existing.size() + " existing file(s), e.g. " + existing.get(0) + "?"))) {
                targetPage.setErrorMessage(existing.get(0) + " exists");
                return false;
            }
        }
        // Stored only after the checks pass, so a blocked finish leaves both fields null.
        outputOptions = output;
        selectedItems = getSelectedItems();
        return true;
    }

    /**
     * The sources to export: the collections, or the selected or all documents of the view (as
     * chosen when the wizard finished).
     */
    public List<ExportSource> getSelectedItems() {
        // After finish the stored list is returned; without a view document source the collections
        // are returned as given.
        if (selectedItems != null || options.documentSource == null) {
            return selectedItems != null ? selectedItems : options.sources;
        }
        // Before the format page builds its buttons, this falls back to the selected documents
        // when there are any, the same default the buttons get.
        boolean selected = formatPage.selectedButton != null ? formatPage.selectedButton.getSelection() : options.documentSource.count() > 0;
        return List.of(selected ? options.documentSource : options.itemsSource);
    }

    ExportScope getScope() {
        if (options.documentSource != null) {
            // Compared by identity with the document source, so the scope follows the radio
            // choice.
            return getSelectedItems().get(0) == options.documentSource ? ExportScope.SELECTED_DOCUMENTS : ExportScope.CURRENT_QUERY_RESULT;
        }
        if (options.sources.size() == 1) {
            return ExportScope.SINGLE_COLLECTION;
        }
        // Sources a.x and a.y share one database and give MULTIPLE_COLLECTIONS_FROM_ONE_DATABASE,
        // while a.x and b.y give COLLECTIONS_FROM_DIFFERENT_DATABASES.
        return options.sources.stream().map(ExportSource::getDatabaseName).distinct().count() == 1
                ? ExportScope.MULTIPLE_COLLECTIONS_FROM_ONE_DATABASE : ExportScope.COLLECTIONS_FROM_DIFFERENT_DATABASES;
    }

    /**
     * The output the user chose, after the wizard finished.
     */
    public ExportFormat getOutputOptions() {
        return outputOptions;
    }
}
