/*
 * Sets up data masking for the export. Each time the page is shown it rebuilds its content from up
 * to SAMPLES documents of each chosen source. It makes masking services and one unit per field
 * from those documents, and shows the masking tab with a text preview below it. The units are kept
 * in a file named after the first source, in the masking settings folder. apply turns the enabled
 * units into a masking function on the output.
 */
package t3.utils.export.ui.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

import com.google.common.collect.Iterables;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTabBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingUnit;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.settings.MaskingSettings;
import t3.utils.export.source.ExportSource;
import t3.utils.export.ui.wizard.options.ExportFormat;
import t3.utils.masking.services.api.DataMaskingServices;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.text.TextRenderer;

/**
 * The data masking tab over the fields of the first documents of each source, and the first
 * documents as a run masks them. The units are kept per first source in the settings folder.
 * Made anew each time it is shown.
 */
class MaskingPage extends WizardPage {
    /**
     * Documents read from each source for the fields and the preview; two sources give up to 200
     * samples.
     */
    static final int SAMPLES = 100;
    private final ExportWizard wizard;
    private Composite panel;
    DataMaskingTab tab;
    private DataMaskingServices services;
    private Text preview;

    MaskingPage(ExportWizard wizard) {
        super("masking", "Data Masking", null);
        setDescription("Check the units that mask the exported values; Run shows the first documents masked.");
        this.wizard = wizard;
    }

    @Override
    public void createControl(Composite parent) {
        panel = new Composite(parent, SWT.NONE);
        panel.setLayout(GridLayoutBuilder.create().build());
        setControl(panel);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Rebuilt before each showing, so a change of documents or format on earlier pages is
            // picked up.
            build();
        }
        super.setVisible(visible);
    }

    private void build() {
        // The old controls are disposed first, so repeated visits don't stack tabs.
        for (Control control : panel.getChildren()) {
            control.dispose();
        }
        List<ExportSource> sources = wizard.getSelectedItems();
        List<Document> samples = new ArrayList<>();
        sources.forEach(source -> Iterables.addAll(samples, Iterables.limit(source.documents(), SAMPLES)));
        services = new DataMaskingServices(samples);
        // Characters such as slashes, colons and quotes become underscores, so a source db.a/b is
        // kept in db.a_b.xml.
        File file = AppSettings.getInstance().getFolder().resolve("masking").resolve(sources.get(0).toString().replaceAll("[\\\\/:*?\"<>|]", "_") + ".xml").toFile();
        // The callback shows at most 20 masked documents, one rendered document per line.
        tab = DataMaskingTabBuilder.create(services, MaskingUnit.forFields(services.getFields()), null)
                .withCallback(documents -> preview.setText(documents.stream().limit(20).map(new TextRenderer()::render).collect(Collectors.joining("\n"))))
                .withFile(file).build();
        tab.createControl(panel).setLayoutData(GridDataBuilder.createFill().build());
        preview = new Text(panel, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        preview.setLayoutData(GridDataBuilder.createFill().hint(SWT.DEFAULT, 80).build());
        panel.layout(true, true);
        // The dialog took its size before the tab was there.
        Point size = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The shell only grows: each side takes the larger of the needed size and the current
        // size.
        getShell().setSize(Math.max(size.x, getShell().getSize().x), Math.max(size.y, getShell().getSize().y));
    }

    /**
     * The writers get the documents masked by the units enabled now.
     */
    void apply(ExportFormat output) {
        // Without a built tab, as when the page was never shown, no units apply. The list is
        // copied, so units added to or removed from the tab later don't reach the export.
        List<MaskingUnit> units = tab == null ? List.of() : List.copyOf(tab.getUnits());
        if (units.stream().anyMatch(MaskingUnit::isEnabled)) {
            // Set only when at least one unit is enabled; otherwise output.masking is left as it
            // was. Each call masks with the copied units and new default settings.
            output.masking = documents -> services.mask(documents, units, new MaskingSettings());
        }
    }
}
