/*
 * Exports several sources and reports progress and output on the given operation, then saves the
 * format and folder in the settings. SQL output gives each source its own writer, which runs with
 * the operation. Any other format shares one writer across all sources: each source's documents go
 * between begin and end, and progress is a percentage of the summed document counts. Cancelling
 * the writer path returns before the settings are saved.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;

import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.export.writers.ExportWriter;
import t3.utils.operations.OperationItem;
import t3.utils.settings.SettingsStore;

/**
 * Exports the sources as the wizard's output options say, as a background task. Afterwards the
 * format is remembered in the wizard's settings section and the folder as the default path of the
 * export settings section (the manager's, named by settingsSection).
 */
public class ExportTask implements TaskRunner.Task {
    private final List<ExportSource> sources;
    private final ExportFormat options;
    private final String wizardSection;
    private final String settingsSection;

    public ExportTask(DataManager manager, List sources, ExportFormat options, String wizardSection, String settingsSection) {
        this.sources = sources;
        this.options = options;
        this.wizardSection = wizardSection;
        this.settingsSection = settingsSection;
    }

    @Override
    public String getName() {
        return "Export of " + sources.stream().map(ExportSource::toString).collect(Collectors.joining(", ")) + " to " + options;
    }

    @Override
    public void run(OperationItem operation) throws Exception {
        if (options.isSql()) {
            for (ExportSource source : sources) {
                options.createSqlWriter(source).run(operation);
            }
        } else {
            // The counts are taken once, before writing starts. For example, with total 200, the
            // 50th document sets 50 * 100 / 200 = 25. Math.min keeps the value at 100 if a source
            // yields more documents than it counted. A total of 0 reports -1 instead of dividing
            // by zero.
            long total = sources.stream().mapToLong(ExportSource::count).sum();
            long done = 0;
            try (ExportWriter writer = options.createWriter()) {
                for (ExportSource source : sources) {
                    writer.begin(source);
                    try {
                        for (Document document : options.documents(source)) {
                            if (operation.isCancelled()) {
                                // Returning here skips the "Exported" log and the settings writes.
                                // The finally block still ends the current source, and the
                                // try-with-resources still closes the writer.
                                return;
                            }
                            writer.write(document);
                            operation.setProgress(total > 0 ? (int) (Math.min(++done, total) * 100 / total) : -1);
                        }
                    } finally {
                        // The source is ended even when a write throws or the loop returns on
                        // cancel, so every begin is paired with an end.
                        writer.end();
                    }
                    operation.log("Exported " + source);
                }
            }
        }
        // This is reached only when no source threw and, on the writer path, the operation was not
        // cancelled.
        SettingsStore.getInstance().getSection(wizardSection).set("format", options.format.name());
        if (options.folder != null) {
            operation.setOutputFolder(options.folder);
            SettingsStore.getInstance().getSection(settingsSection).set("defaultPath", options.folder.toString());
        }
    }
}
