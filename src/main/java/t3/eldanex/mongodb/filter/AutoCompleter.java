package t3.eldanex.mongodb.filter;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.swt.widgets.Combo;

/**
 * Proposes the given words while the user types in a combo; a chosen proposal replaces its text.
 */
public class AutoCompleter {

    public AutoCompleter(Combo combo, String[] proposals) {
        SimpleContentProposalProvider provider = new SimpleContentProposalProvider(proposals);
        provider.setFiltering(true);
        ContentProposalAdapter adapter = new ContentProposalAdapter(combo, new ComboContentAdapter(), provider, null, null);
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
        adapter.setAutoActivationDelay(0);
    }
}
